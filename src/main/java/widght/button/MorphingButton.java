/*
 * Animates a button between shapes. morph takes a Params target, clears the text and icon, and
 * tweens color, corner radius and layout size from the previous target. Only when the tween ends
 * does it show the target's text or centered icon. mCurrent holds the start point for the next
 * morph. The pressed drawable switches at once while the normal one tweens. A new morph cancels a
 * running one.
 */
package widght.button;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * 可以变形的按钮: 宽高、圆角、颜色渐变到新的值, 然后显示文字或图标
 */
public class MorphingButton extends Button {
    /**
     * Normal and pressed backgrounds, changed in place by morph and apply.
     */
    private final GradientDrawable mNormal = new GradientDrawable();
    private final GradientDrawable mPressed = new GradientDrawable();
    private Params mCurrent;
    private Drawable mIcon;
    private ValueAnimator mAnimator;

    public MorphingButton(Context context) {
        this(context, null);
    }

    public MorphingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, mPressed);
        background.addState(new int[]{}, mNormal);
        setBackground(background);
        // Padding and minimum sizes are zeroed so the Params width and height become the real
        // size, even when they are small.
        setPadding(0, 0, 0, 0);
        setMinWidth(0);
        setMinimumWidth(0);
        setMinHeight(0);
        setMinimumHeight(0);
    }

    public void morph(final Params params) {
        // The next tween starts from the old target stored in mCurrent, not from the midway shape.
        if (mAnimator != null)
            mAnimator.cancel();
        // On the first call there is no previous shape, so from equals the target and the button
        // simply snaps to it.
        final Params from = mCurrent == null ? params : mCurrent;
        mCurrent = params;
        mPressed.setColor(params.colorPressed);
        mPressed.setCornerRadius(params.cornerRadius);
        setText("");
        mIcon = null;
        // A zero or negative duration applies the end state at once, with no animator.
        if (params.duration <= 0) {
            apply(from, params, 1);
            showContent(params);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0, 1).setDuration(params.duration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                apply(from, params, f);
                // A cancelled morph never reaches f = 1, so its content is not shown.
                if (f >= 1)
                    showContent(params);
            }
        });
        mAnimator.start();
    }

    private void apply(Params from, Params to, float f) {
        mNormal.setColor((Integer) new ArgbEvaluator().evaluate(f, from.color, to.color));
        // Radius and size move linearly. For example, width 400 to 100 at f = 0.5 gives 250.
        mNormal.setCornerRadius(from.cornerRadius + (to.cornerRadius - from.cornerRadius) * f);
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Before the view has layout params, a new 0x0 one is made so the size can still be set.
        if (lp == null)
            lp = new ViewGroup.LayoutParams(0, 0);
        lp.width = (int) (from.width + (to.width - from.width) * f);
        lp.height = (int) (from.height + (to.height - from.height) * f);
        setLayoutParams(lp);
    }

    private void showContent(Params params) {
        // An icon of 0 means none, so the text is shown instead.
        if (params.icon != 0) {
            mIcon = getResources().getDrawable(params.icon);
            invalidate();
        } else {
            setText(params.text);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIcon != null) {
            // The icon is clamped to the button and centered over the text. For example, a 64 px
            // icon in a 48 px tall button is drawn 48 px high.
            int w = Math.min(mIcon.getIntrinsicWidth(), getWidth());
            int h = Math.min(mIcon.getIntrinsicHeight(), getHeight());
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            mIcon.setBounds(left, top, left + w, top + h);
            mIcon.draw(canvas);
        }
    }

    /**
     * Fluent setters. Unset fields stay 0 or null, so a Params with no duration morphs instantly,
     * and one with no icon shows its text.
     */
    public static class Params {
        private int duration;
        private int cornerRadius;
        private int width;
        private int height;
        private int color;
        private int colorPressed;
        private String text;
        private int icon;

        public static Params create() {
            return new Params();
        }

        public Params duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Params cornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Params width(int width) {
            this.width = width;
            return this;
        }

        public Params height(int height) {
            this.height = height;
            return this;
        }

        public Params color(int color) {
            this.color = color;
            return this;
        }

        public Params colorPressed(int colorPressed) {
            this.colorPressed = colorPressed;
            return this;
        }

        public Params text(String text) {
            this.text = text;
            return this;
        }

        public Params icon(int icon) {
            this.icon = icon;
            return this;
        }
    }
}
