/*
 * Edits the user's gallery profile. Fields start from values cached in PreferenceUtil, the
 * birthday and city are chosen in dialogs, and saving posts everything with the session cookies.
 * On load, provinces are fetched first and cities only after that succeeds, because cities are
 * grouped by province id. The city dialog stays unavailable until that map is filled. After a
 * successful save, the cache is updated, "update" and "updateName" are posted on the default
 * EventBus, and the screen closes.
 */
package activity.mine;

import Utils.PreferenceUtil;
import Utils.ToastUtil;

import activity.BaseActivity;
import activity.meseurm.ChangeAddressDialog;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jz.shire.HttpUrl;
import com.jz.shire.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.ywl5320.pickaddress.wheel.widget.views.ChangeBirthDialog;

import de.greenrobot.event.EventBus;

import entity.CityBean;
import entity.ProvinceBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoActivity extends BaseActivity {
    @ViewInject(R.id.etMeseurmName)
    private EditText etMeseurmName;
    @ViewInject(R.id.etChildName)
    private EditText etChildName;
    @ViewInject(R.id.rbMale)
    private RadioButton rbMale;
    @ViewInject(R.id.rbFemale)
    private RadioButton rbFemale;
    @ViewInject(R.id.tvBirthday)
    private TextView tvBirthday;
    @ViewInject(R.id.tvAddress)
    private TextView tvAddress;
    private ArrayList<ProvinceBean> mProvinceList = new ArrayList<>();
    /**
     * Maps each province name to its cities. It is the city dialog's data source and is filled
     * only by getCityList.
     */
    private Map<String, CityBean[]> mCitisDatasMap = new HashMap<>();
    //选择城市的id和name，未选择时不改
    private String sCityId;
    /**
     * After saving, only the city name is cached, although tvAddress may show the province and
     * city joined together.
     */
    private String sCity;
    PreferenceUtil _pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", v -> finish());
        getTitleActionBar().setTitle("个人信息");
        _pref = PreferenceUtil.getInstance(this);
        etMeseurmName.setText(_pref.getGalleryName());
        etChildName.setText(_pref.getUserName());
        // A gender of "0" checks the female button, and any other stored value checks male;
        // updateInfo sends the same encoding back.
        rbMale.setChecked(!_pref.getGender().equals("0"));
        rbFemale.setChecked(_pref.getGender().equals("0"));
        tvBirthday.setText(_pref.getBirthday());
        tvAddress.setText(_pref.getCity());
        getProvinceList();
    }

    @OnClick({R.id.llBirthday, R.id.llCity, R.id.btnSave})
    private void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.llBirthday:
                showBirthdayDialog();
                break;
            case R.id.llCity:
                // Until getCityList has filled the map, tapping the city row does nothing.
                if (mCitisDatasMap.size() != 0)
                    showCityDialog();
                break;
            case R.id.btnSave:
                updateInfo();
                break;
        }
    }

    private void showBirthdayDialog() {
        ChangeBirthDialog mChangeBirthDialog = new ChangeBirthDialog(this);
        // The picker always opens on these fixed values, whatever tvBirthday currently shows.
        mChangeBirthDialog.setDate(2015, 3, 29);
        mChangeBirthDialog.show();
        mChangeBirthDialog.setBirthdayListener(new ChangeBirthDialog.OnBirthListener() {
            @Override
            public void onClick(String year, String month, String day) {
                // Parsing and then formatting pads the chosen parts to yyyy-MM-dd; for example
                // "2015", "3" and "9" become "2015-03-09". On a ParseException the label is left
                // unchanged.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    tvBirthday.setText(sdf.format(sdf.parse(year + "-" + month + "-" + day)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showCityDialog() {
        ChangeAddressDialog mChangeAddressDialog = new ChangeAddressDialog(this, mProvinceList, mCitisDatasMap);
        // The address dialog always opens on this fixed province, city and id, not on the saved
        // city.
        mChangeAddressDialog.setAddress("上海市", "上海市", "310000");
        mChangeAddressDialog.show();
        mChangeAddressDialog.setAddresskListener(new ChangeAddressDialog.OnAddressCListener() {
            @Override
            public void onClick(String province, String city, String cityId) {
                // Equal province and city names are shown once, as with "上海市" and "上海市"; otherwise
                // the two names are joined with no separator.
                tvAddress.setText(province.equals(city) ? city : province + city);
                sCityId = cityId;
                sCity = city;
            }
        });
    }

    private void updateInfo() {
        // An unchecked female button sends "1", which matches the "0" versus non-"0" reading in
        // onCreate.
        final String gender = rbFemale.isChecked() ? "0" : "1";
        RequestParams _params = new RequestParams();
        _params.addBodyParameter("name", etMeseurmName.getText().toString());
        _params.addBodyParameter("children_name", etChildName.getText().toString());
        _params.addBodyParameter("gender", gender);
        _params.addBodyParameter("birthday", tvBirthday.getText().toString());
        // address_id is left out of the request when no city was picked on this screen.
        if (sCityId != null)
            _params.addBodyParameter("address_id", sCityId);
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/galleries/update", _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // The cached profile is rewritten from the form only after the server accepts
                    // the update, so a rejected save leaves the cache unchanged.
                    if (jsonObject.getString("success").equals("true")) {
                        _pref.setGalleryName(etMeseurmName.getText().toString());
                        _pref.setUserName(etChildName.getText().toString());
                        _pref.setGender(gender);
                        _pref.setBirthday(tvBirthday.getText().toString());
                        if (sCity != null)
                            _pref.setCity(sCity);
                        // Two plain String events go to the default EventBus for any subscribers
                        // that listen for them, before this screen finishes.
                        EventBus.getDefault().post("update");
                        EventBus.getDefault().post("updateName");
                        ToastUtil.showToast(PersonalInfoActivity.this, "修改成功");
                        finish();
                    } else {
                        ToastUtil.showToast(PersonalInfoActivity.this, jsonObject.getString("details"));
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa", s);
                ToastUtil.showToast(PersonalInfoActivity.this, R.string.no_network);
            }
        });
    }

    /**
     * 获取省份列表接口
     */
    private void getProvinceList() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        // The province request carries the session cookies and keeps the HTTP cache settings at
        // their defaults.
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/area/province", _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("success").equals("true")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++)
                            mProvinceList.add(new Gson().fromJson(jsonArray.getJSONObject(i).toString(), ProvinceBean.class));
                        // Cities are requested only after provinces are stored, because
                        // getCityList loops over mProvinceList to build the map.
                        getCityList();
                    } else {
                        ToastUtil.showToast(PersonalInfoActivity.this, jsonObject.getString("details"));
                    }
                } catch (JSONException e) {
                }
            }

            // Only logs the failure with no toast, so the city picker simply stays unavailable.
            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa", s);
            }
        });
    }

    private void getCityList() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/area/city", _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("success").equals("true")) {
                        JSONObject resultObject = jsonObject.getJSONObject("data");
                        // The city data is a JSON object keyed by province id, and each matching
                        // key holds that province's array of cities.
                        for (ProvinceBean province : mProvinceList) {
                            CityBean[] cityBeans;
                            if (resultObject.has(province.getProvinceid())) {
                                JSONArray resultArray = resultObject.getJSONArray(province.getProvinceid());
                                cityBeans = new CityBean[resultArray.length()];
                                for (int j = 0; j < resultArray.length(); j++)
                                    cityBeans[j] = new Gson().fromJson(resultArray.getJSONObject(j).toString(), CityBean.class);
                            } else {
                                // A province with no key in the response gets a single city
                                // carrying the province's own name and id, so every province has
                                // at least one entry.
                                CityBean cityBean = new CityBean();
                                cityBean.setCity(province.getProvince());
                                cityBean.setCityid(province.getProvinceid());
                                cityBeans = new CityBean[]{cityBean};
                            }
                            // Keys are province names, not ids, so two provinces with the same
                            // name would share one entry.
                            mCitisDatasMap.put(province.getProvince(), cityBeans);
                        }
                    } else {
                        ToastUtil.showToast(PersonalInfoActivity.this, jsonObject.getString("details"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa", s);
            }
        });
    }
}
