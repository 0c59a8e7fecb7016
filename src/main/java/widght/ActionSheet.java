/*
 * Builds a dialog of plain TextView buttons pinned to the bottom of the screen. Builder fills a
 * Bundle with the titles, the cancel text and the outside-touch flag. show() then creates the
 * fragment, hands it the listener and adds it to the FragmentManager. onCreateDialog reads those
 * arguments to lay out one button per title and a separated cancel button. Every dismissal reaches
 * onDismiss, which reports to the listener whether the sheet was cancelled.
 */
package widght;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jz.shire.R;

/**
 * 从底部弹出的一组按钮, 最下面是取消按钮
 */
public class ActionSheet extends DialogFragment {
    /**
     * Set only by Builder.show and not kept in the arguments. A fragment recreated by the
     * framework has it null, so no callbacks fire.
     */
    private ActionSheetListener mListener;
    /**
     * Stays true unless a title button is tapped, so the cancel button, Back and an outside touch
     * all report a cancel.
     */
    private boolean isCancel = true;

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    /**
     * context is not used; only the FragmentManager is passed on.
     */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        float density = getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFFEEEEEE);
        // Builder always puts a titles array, empty by default. With no titles, only the cancel
        // button appears.
        String[] titles = args.getStringArray("titles");
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            // Title buttons are spaced by density truncated to whole pixels, for example 1 px at
            // 1.5 or 2 px at 2. The gray layout background shows through as thin dividers.
            addButton(layout, titles[i], getResources().getColor(R.color.dark_black), (int) density).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cleared before dismiss so the onDismiss callback that follows reports a
                    // choice rather than a cancel.
                    isCancel = false;
                    dismiss();
                    if (mListener != null)
                        mListener.onOtherButtonClick(ActionSheet.this, index);
                }
            });
        }
        // The cancel button gets red text and an 8 dp gap above it. It only dismisses, so isCancel
        // stays true.
        addButton(layout, args.getString("cancel"), getResources().getColor(R.color.red), (int) (8 * density)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // getBoolean gives false for a key that was never put, so outside touches close the sheet
        // only if the builder enabled it.
        dialog.setCanceledOnTouchOutside(args.getBoolean("outside"));
        Window window = dialog.getWindow();
        // A transparent window at full width and bottom gravity leaves only the gray layout and
        // white buttons visible along the bottom edge.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Returns the added view so the caller can attach a click listener. marginTop is in pixels.
     */
    private TextView addButton(LinearLayout layout, String text, int color, int marginTop) {
        TextView button = new TextView(getActivity());
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(17);
        button.setGravity(Gravity.CENTER);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFFDDDDDD));
        background.addState(new int[]{}, new ColorDrawable(Color.WHITE));
        button.setBackground(background);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (48 * getResources().getDisplayMetrics().density));
        lp.topMargin = marginTop;
        layout.addView(button, lp);
        return button;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every way the dialog closes, including Back and outside touch.
        if (mListener != null)
            mListener.onDismiss(this, isCancel);
    }

    public static class Builder {
        private final FragmentManager mFragmentManager;
        private final Bundle mArgs = new Bundle();
        private ActionSheetListener mListener;

        Builder(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
            // These defaults let onCreateDialog find a titles array and a cancel text even if the
            // setters are never called.
            mArgs.putStringArray("titles", new String[0]);
            mArgs.putString("cancel", "取消");
        }

        public Builder setCancelButtonTitle(String title) {
            mArgs.putString("cancel", title);
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            mArgs.putStringArray("titles", titles);
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mArgs.putBoolean("outside", cancelable);
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mListener = listener;
            return this;
        }

        public ActionSheet show() {
            ActionSheet sheet = new ActionSheet();
            sheet.setArguments(mArgs);
            sheet.mListener = mListener;
            // Every sheet uses the same fixed fragment tag.
            sheet.show(mFragmentManager, "actionSheet");
            return sheet;
        }
    }
}
