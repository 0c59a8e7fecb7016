/*
 * Base for screens that places a shared title bar above each screen's content. Both setContentView
 * overloads build a vertical LinearLayout, add the 48 dp bar first and the content second with
 * weight 1, and then pass that wrapper to the platform. The bar and its three text slots start
 * hidden. Calling setTitle, setLeftImages or setRightTvCkick fills a slot and shows both that slot
 * and the bar, so a screen that calls none of them shows no bar.
 */
package activity;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jz.shire.R;

public class BaseActivity extends FragmentActivity {
    /**
     * Created on the first getTitleActionBar call and reused afterwards, so calls made before or
     * after setContentView configure the same bar.
     */
    private TitleActionBar mTitleActionBar;

    /**
     * 页面顶部的标题栏, 调用其方法后才显示
     */
    public TitleActionBar getTitleActionBar() {
        if (mTitleActionBar == null)
            mTitleActionBar = new TitleActionBar(this);
        return mTitleActionBar;
    }

    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = createRoot();
        // Inflating with attachToRoot true appends the layout after the bar at index 0, so
        // getChildAt(1) is the screen's content view.
        getLayoutInflater().inflate(layoutResID, root, true);
        fillRest(root.getChildAt(1));
        super.setContentView(root);
    }

    @Override
    public void setContentView(View view) {
        LinearLayout root = createRoot();
        root.addView(view);
        fillRest(view);
        super.setContentView(root);
    }

    //标题栏在上, 页面内容在下
    private LinearLayout createRoot() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        View bar = getTitleActionBar().mBar;
        // A view can have only one parent. When setContentView runs again, the bar is detached
        // from the old wrapper before addView, which would otherwise throw.
        if (bar.getParent() != null)
            ((ViewGroup) bar.getParent()).removeView(bar);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        return root;
    }

    //页面内容占满标题栏以下的空间
    private void fillRest(View content) {
        if (content != null)
            content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private int dp(int value) {
        // applyDimension returns a float, and the cast truncates it.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    protected int integer(int resId) {
        return getResources().getInteger(resId);
    }

    protected int dimen(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    protected int color(int resId) {
        return getResources().getColor(resId);
    }

    /**
     * A white RelativeLayout holding a left slot, a centred title slot and a right slot, each a
     * TextView.
     */
    public static class TitleActionBar {
        private final RelativeLayout mBar;
        private final TextView mLeft;
        private final TextView mTitle;
        private final TextView mRight;

        TitleActionBar(Context context) {
            mBar = new RelativeLayout(context);
            mBar.setBackgroundColor(Color.WHITE);
            mBar.setVisibility(View.GONE);
            mLeft = addText(context, R.id.titleBarLeft, RelativeLayout.ALIGN_PARENT_LEFT, context.getResources().getColor(R.color.dark_black));
            mTitle = addText(context, R.id.titleBarTitle, RelativeLayout.CENTER_IN_PARENT, context.getResources().getColor(R.color.dark_black));
            // These sizes override the 16 sp default from addText: the left slot gets 22 sp and
            // the title 18 sp, while the right slot keeps 16 sp.
            mLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mRight = addText(context, R.id.titleBarRight, RelativeLayout.ALIGN_PARENT_RIGHT, context.getResources().getColor(R.color.red));
        }

        private TextView addText(Context context, int id, int rule, int color) {
            TextView tv = new TextView(context);
            tv.setId(id);
            tv.setTextColor(color);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            // Turns 12 dp into pixels, for example 36 px at density 3.
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            tv.setPadding(padding, 0, padding, 0);
            tv.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(rule);
            mBar.addView(tv, lp);
            return tv;
        }

        /**
         * A null listener leaves any earlier listener on that slot in place. Nothing here hides
         * the bar again once it has been shown.
         */
        private void show(TextView tv, String text, View.OnClickListener listener) {
            tv.setText(text);
            if (listener != null)
                tv.setOnClickListener(listener);
            tv.setVisibility(View.VISIBLE);
            mBar.setVisibility(View.VISIBLE);
        }

        public void setTitle(String title) {
            show(mTitle, title, null);
        }

        /**
         * 左边的返回箭头, text可为空
         */
        public void setLeftImages(String text, View.OnClickListener listener) {
            // Null or empty text shows only the arrow "‹", while "返回" shows "‹ 返回".
            show(mLeft, text == null || text.length() == 0 ? "‹" : "‹ " + text, listener);
        }

        /**
         * 右边的文字按钮
         */
        public void setRightTvCkick(String text, View.OnClickListener listener) {
            show(mRight, text, listener);
        }
    }
}
