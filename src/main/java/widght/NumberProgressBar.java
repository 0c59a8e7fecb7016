/*
 * Draws a progress line split by a percentage label. Progress is kept between 0 and 60 steps. The
 * label slides along so the red part ends just before it and the gray part starts just after it.
 */
package widght;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jz.shire.R;

/**
 * 录音进度条: 已完成部分、百分比数字、未完成部分
 */
public class NumberProgressBar extends View {
    /**
     * Number of progress steps; the label shows the percentage of this.
     */
    private static final int MAX = 60;
    private int mProgress;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mReachedColor;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mReachedColor = getResources().getColor(R.color.red);
    }

    public void incrementProgressBy(int by) {
        // Clamped at both ends: 58 plus 5 gives 60, and 0 minus 1 stays 0.
        mProgress = Math.max(0, Math.min(MAX, mProgress + by));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is one and a half times the text size plus the vertical padding.
        int height = (int) (mPaint.getTextSize() * 1.5f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer math, so 30 of 60 shows 50% and 1 of 60 shows 1%.
        String text = mProgress * 100 / MAX + "%";
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float textWidth = mPaint.measureText(text);
        float gap = textWidth / 4;
        float centerY = getHeight() / 2f;
        float lineHeight = getResources().getDisplayMetrics().density * 2;
        // The label travels across the width minus its own width and two gaps. At 0 it starts one
        // gap from the left, and at 60 it ends one gap before the right edge.
        float textStart = left + (right - left - textWidth - gap * 2) * mProgress / MAX + gap;
        mPaint.setColor(mReachedColor);
        if (mProgress > 0)
            canvas.drawRect(left, centerY - lineHeight / 2, textStart - gap, centerY + lineHeight / 2, mPaint);
        // Offsetting the baseline by half of descent plus ascent centers the text vertically on
        // centerY.
        canvas.drawText(text, textStart, centerY - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        mPaint.setColor(0xFFCCCCCC);
        // The gray remainder is skipped when full, just as the red part is skipped at 0.
        if (mProgress < MAX)
            canvas.drawRect(textStart + textWidth + gap, centerY - lineHeight / 2, right, centerY + lineHeight / 2, mPaint);
    }
}
