/*
 * Plays a GIF from a raw resource by decoding it into a Movie and redrawing continuously.
 * setMovieResource loads the movie and resets the start time. onMeasure sizes the view to the
 * movie within the parent's limits. onDraw picks the frame from the elapsed time and scales it to
 * fill the view.
 */
package widght;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 播放raw中的gif动画
 */
public class GifView extends View {
    private Movie mMovie;
    private long mStart;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie frames are drawn on a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int resId) {
        mMovie = Movie.decodeStream(getResources().openRawResource(resId));
        // Zero means not started yet; the first onDraw stores the real start time.
        mStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
                resolveSize(mMovie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0)
            return;
        long now = SystemClock.uptimeMillis();
        if (mStart == 0)
            mStart = now;
        // A zero-length movie falls back to 1000 ms so the modulo never divides by zero. For
        // example, 2500 ms elapsed in a 1000 ms movie shows time 500.
        int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
        mMovie.setTime((int) ((now - mStart) % duration));
        canvas.save();
        canvas.scale((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        // Invalidating inside onDraw schedules the next frame, so the animation keeps running.
        invalidate();
    }
}
