// Stand-in for the loadingballs BallView: three balls bouncing in turn, shown while a list loads.
package com.github.glomadrian.loadingballs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class BallView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BallView(Context context) {
        this(context, null);
    }

    public BallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colour, ball count and cycle are fixed here; the library's view reads them from styled
        // attributes such as app:balls.
        paint.setColor(0xFFE8505B);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth() / 8f, getHeight() / 4f);
        double t = (SystemClock.uptimeMillis() % 900) / 900.0;
        for (int i = 0; i < 3; i++) {
            double lift = Math.abs(Math.sin((t + i / 3.0) * Math.PI));
            canvas.drawCircle(getWidth() / 2f + (i - 1) * 2.5f * r, getHeight() - r - (float) lift * 2 * r, r, paint);
        }
        if (isShown()) postInvalidateOnAnimation();
    }
}
