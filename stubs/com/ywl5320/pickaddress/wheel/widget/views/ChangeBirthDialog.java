// Stand-in for the pickaddress ChangeBirthDialog: a dialog with year/month/day pickers (built in code);
// 确定 reports the chosen date (month 1-12) to OnBirthListener and closes the dialog.
package com.ywl5320.pickaddress.wheel.widget.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ChangeBirthDialog extends Dialog {
    public interface OnBirthListener {
        void onClick(String year, String month, String day);
    }

    private final NumberPicker year, month, day;
    private OnBirthListener listener;

    public ChangeBirthDialog(Context context) {
        super(context);
        setTitle("选择生日");
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        year = picker(context, thisYear - 100, thisYear);
        month = picker(context, 1, 12);
        day = picker(context, 1, 31);
        year.setOnValueChangedListener((p, o, n) -> fitDays());
        month.setOnValueChangedListener((p, o, n) -> fitDays());
        LinearLayout row = new LinearLayout(context);
        row.addView(year, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(month, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(day, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button ok = new Button(context);
        ok.setText("确定");
        ok.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(String.valueOf(year.getValue()), String.valueOf(month.getValue()),
                        String.valueOf(day.getValue()));
            }
            dismiss();
        });
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(row);
        root.addView(ok);
        setContentView(root);
    }

    private static NumberPicker picker(Context context, int min, int max) {
        NumberPicker p = new NumberPicker(context);
        p.setMinValue(min);
        p.setMaxValue(max);
        p.setWrapSelectorWheel(false);
        return p;
    }

    private void fitDays() {
        day.setMaxValue(new GregorianCalendar(year.getValue(), month.getValue() - 1, 1)
                .getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void setDate(int y, int m, int d) {
        year.setValue(y);
        month.setValue(m);
        fitDays();
        day.setValue(d);
    }

    public void setBirthdayListener(OnBirthListener listener) {
        this.listener = listener;
    }
}
