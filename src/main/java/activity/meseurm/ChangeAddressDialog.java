/*
 * A dialog built entirely in code: province and city NumberPickers side by side, a title above,
 * and cancel and confirm buttons below. Province names come from provinceList in order. The cities
 * for the selected province are looked up in the map by province name and reloaded into the city
 * picker whenever the province changes. Confirm passes the province name, city name and city id to
 * the listener and then dismisses. The constructor calls showCities(0), so provinceList must be
 * non-empty and every province name must map to a non-empty array.
 */
package activity.meseurm;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jz.shire.R;

import entity.CityBean;
import entity.ProvinceBean;

import java.util.ArrayList;
import java.util.Map;

/**
 * 选择省份和城市的对话框, 城市表以省份名为键
 */
public class ChangeAddressDialog extends Dialog {
    /**
     * A province picker value is an index into this list.
     */
    private final ArrayList<ProvinceBean> mProvinceList;
    private final Map<String, CityBean[]> mCitisDatasMap;
    private final NumberPicker npProvince;
    private final NumberPicker npCity;
    /**
     * May be null, in which case confirm only dismisses the dialog.
     */
    private OnAddressCListener mListener;

    public interface OnAddressCListener {
        void onClick(String province, String city, String cityId);
    }

    public ChangeAddressDialog(Context context, ArrayList<ProvinceBean> provinceList, Map<String, CityBean[]> citisDatasMap) {
        super(context);
        mProvinceList = provinceList;
        mCitisDatasMap = citisDatasMap;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        npProvince = new NumberPicker(context);
        npCity = new NumberPicker(context);
        // Blocking descendant focus keeps the pickers' inner text field from taking focus and
        // opening the keyboard.
        npProvince.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npCity.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        String[] provinces = new String[provinceList.size()];
        for (int i = 0; i < provinces.length; i++)
            provinces[i] = provinceList.get(i).getProvince();
        npProvince.setMinValue(0);
        npProvince.setMaxValue(provinces.length - 1);
        npProvince.setDisplayedValues(provinces);
        // Without wrapping, scrolling stops at the first and last province.
        npProvince.setWrapSelectorWheel(false);
        npProvince.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                showCities(newVal);
            }
        });
        // Fills the city picker for the first province, since no change event fires for the
        // initial value.
        showCities(0);

        LinearLayout pickers = new LinearLayout(context);
        pickers.addView(npProvince, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        pickers.addView(npCity, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout buttons = new LinearLayout(context);
        addButton(context, buttons, "取消", 0xFF999999).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        addButton(context, buttons, "确定", context.getResources().getColor(R.color.red)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Both pickers are read at click time, and their values index back into
                    // mProvinceList and the city array for that province.
                    CityBean city = cities(npProvince.getValue())[npCity.getValue()];
                    mListener.onClick(mProvinceList.get(npProvince.getValue()).getProvince(), city.getCity(), city.getCityid());
                }
                dismiss();
            }
        });
        TextView title = new TextView(context);
        title.setText("选择城市");
        title.setTextSize(18);
        title.setTextColor(context.getResources().getColor(R.color.dark_black));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 30, 0, 10);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(title);
        layout.addView(pickers);
        layout.addView(buttons);
        setContentView(layout);
    }

    private TextView addButton(Context context, LinearLayout parent, String text, int color) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(16);
        button.setTextColor(color);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, 30, 0, 30);
        parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private CityBean[] cities(int province) {
        return mCitisDatasMap.get(mProvinceList.get(province).getProvince());
    }

    private void showCities(int province) {
        CityBean[] cities = cities(province);
        String[] names = new String[cities.length];
        for (int i = 0; i < names.length; i++)
            names[i] = cities[i].getCity();
        // Clearing the names first keeps the picker from pairing the old names array with a new
        // range. Going from 10 cities to 20 would otherwise index past the old 10 names.
        npCity.setDisplayedValues(null);
        npCity.setMinValue(0);
        npCity.setMaxValue(names.length - 1);
        npCity.setDisplayedValues(names);
        // Each province change selects the first city again.
        npCity.setValue(0);
        npCity.setWrapSelectorWheel(false);
    }

    /**
     * 预先选中的省份和城市
     */
    public void setAddress(String province, String city, String cityId) {
        for (int i = 0; i < mProvinceList.size(); i++) {
            if (mProvinceList.get(i).getProvince().equals(province)) {
                npProvince.setValue(i);
                showCities(i);
                CityBean[] cities = cities(i);
                for (int j = 0; j < cities.length; j++) {
                    // A match on either city id or city name is enough, and the first match wins.
                    if (cities[j].getCityid().equals(cityId) || cities[j].getCity().equals(city)) {
                        npCity.setValue(j);
                        break;
                    }
                }
                // Stops at the first matching province. If no province matches, the current
                // selection stays as it is.
                return;
            }
        }
    }

    public void setAddresskListener(OnAddressCListener listener) {
        mListener = listener;
    }
}
