/*
 * Collects the details of a new child gallery (gallery name, child name, gender, birthday and
 * city) and posts them to the server. On creation it loads provinces, and only after that request
 * succeeds does it load cities, filling mProvinceList and mCitisDatasMap, which the city picker
 * needs. The birthday and city pickers write their choice into the views and into sCityId/sCity,
 * and the create button reads these back into the request. On success the values go into
 * preferences, a "createMeseurm" string is posted over EventBus and the screen closes. Touch
 * dispatch hides the soft keyboard when a tap lands outside the focused EditText.
 */
package activity.meseurm;

import Utils.PreferenceUtil;
import Utils.ToastUtil;

import activity.BaseActivity;

import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jz.shire.HttpUrl;
import com.jz.shire.R;
import com.lidroid.xutils.DbUtils;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMeseurmActivity extends BaseActivity {
    @ViewInject(R.id.etMeseurmName)
    private EditText etMeseurmName;
    @ViewInject(R.id.etChildName)
    private EditText etChildName;
    @ViewInject(R.id.tvIntroduce)
    private TextView tvIntroduce;
    @ViewInject(R.id.tvBirthday)
    private TextView tvBirthday;
    @ViewInject(R.id.ivMale)
    private ImageView ivMale;
    @ViewInject(R.id.tvMale)
    private TextView tvMale;
    @ViewInject(R.id.tvFemale)
    private TextView tvFemale;
    @ViewInject(R.id.ivFemale)
    private ImageView ivFemale;
    /**
     * Province display names, index-aligned with mProvinceList and sized from each province
     * response.
     */
    private String[] mProvinceDatas;
    /**
     * Provinces in response order. getCityList walks this list to build the city map, so it must
     * be filled before cities are requested. It is appended to and never cleared.
     */
    private ArrayList<ProvinceBean> mProvinceList = new ArrayList<>();
    /**
     * Cities per province, keyed by province name rather than id. While it is empty the city row
     * ignores taps.
     */
    private Map<String, CityBean[]> mCitisDatasMap = new HashMap<>();
    @ViewInject(R.id.tvAddress)
    private TextView tvAddress;
    @ViewInject(R.id.ivCheckMale)
    private ImageView ivCheckMale;
    @ViewInject(R.id.ivFemaleCheck)
    private ImageView ivFemaleCheck;
    @ViewInject(R.id.llFemale)
    private LinearLayout llFemale;
    @ViewInject(R.id.llMale)
    private LinearLayout llMale;
    //选择城市的id
    private String sCityId;
    //选择城市的name
    private String sCity;
    /**
     * "1" means male and "0" means female, sent as a string. The default matches the maleSelect
     * call in onCreate.
     */
    private String gender = "1";
    DbUtils db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_meseurm_bak);
        // Must follow setContentView so the @ViewInject fields resolve, and must precede any view
        // use below. It also binds the @OnClick handler.
        ViewUtils.inject(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Starts the asynchronous province request, which in turn triggers the city request.
        // Neither blocks onCreate.
        getProvinceList();
        maleSelect();
        tvIntroduce.setText(Html.fromHtml("        彩虹屋打造孩子的私人<font color='#ff5b42'>3D</font>艺术馆，您可以从孩子的作品中选取得意之作，放入艺术馆，展示给更多的人，收获点赞和评论。"));
        // Paired with unregister in onDestroy. This instance also receives the "createMeseurm"
        // string it posts itself.
        EventBus.getDefault().register(this);
    }

    /**
     * Sets gender and all six selection views together so only one option appears checked.
     * femalSelect is the exact mirror.
     */
    private void maleSelect() {
        gender = "1";
        tvMale.setSelected(true);
        tvFemale.setSelected(false);
        ivCheckMale.setVisibility(View.VISIBLE);
        ivFemaleCheck.setVisibility(View.INVISIBLE);
        ivMale.setSelected(true);
        ivFemale.setSelected(false);
    }

    private void femalSelect() {
        gender = "0";
        tvMale.setSelected(false);
        tvFemale.setSelected(true);
        ivCheckMale.setVisibility(View.INVISIBLE);
        ivFemaleCheck.setVisibility(View.VISIBLE);
        ivMale.setSelected(false);
        ivFemale.setSelected(true);
    }

    /**
     * A single handler serves all six clickable views. A city tap before getCityList has filled
     * the map does nothing.
     */
    @OnClick({R.id.llBirthday, R.id.llCity, R.id.btnCreate, R.id.llMale, R.id.llFemale, R.id.ivBack})
    private void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.llBirthday:
                showBirthdayDialog();
                break;
            case R.id.llCity:
                if (mCitisDatasMap.size() != 0)
                    showCityDialog();
                break;
            case R.id.btnCreate:
                addMeseurm();
                break;
            case R.id.llMale:
                maleSelect();
                break;
            case R.id.llFemale:
                femalSelect();
                break;
            case R.id.ivBack:
                finish();
                break;
        }
    }

    private void showBirthdayDialog() {
        ChangeBirthDialog mChangeBirthDialog = new ChangeBirthDialog(this);
        // The dialog opens on a fixed preset date each time, not on the value already shown in
        // tvBirthday.
        mChangeBirthDialog.setDate(2015, 3, 29);
        mChangeBirthDialog.show();
        mChangeBirthDialog.setBirthdayListener(new ChangeBirthDialog.OnBirthListener() {
            @Override
            public void onClick(String year, String month, String day) {
                Date date = null;
                try {
                    // Parsing and re-formatting with the same pattern normalises padding. For
                    // example, year "2015", month "3", day "9" becomes "2015-3-9", which is parsed
                    // and then shown as "2015-03-09".
                    date = new SimpleDateFormat("yyyy-MM-dd").parse(year + "-" + month + "-" + day);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String mTime = new SimpleDateFormat("yyyy-MM-dd").format(date);
                tvBirthday.setText(mTime);
            }
        });
    }

    private void showCityDialog() {
        // Passes the shared province list and city map to the dialog and presets it to a fixed
        // default province, city and id.
        ChangeAddressDialog mChangeAddressDialog = new ChangeAddressDialog(AddMeseurmActivity.this, mProvinceList, mCitisDatasMap);
        mChangeAddressDialog.setAddress("上海市", "上海市", "310000");
        mChangeAddressDialog.show();
        mChangeAddressDialog.setAddresskListener(new ChangeAddressDialog.OnAddressCListener() {
            @Override
            public void onClick(String province, String city, String cityId) {
                // When province and city match, the name is shown once. This covers the fallback
                // entries built in getCityList, whose city name is the province name. Otherwise
                // the two names are joined with no separator.
                if (province.equals(city))
                    tvAddress.setText(city);
                else
                    tvAddress.setText(province + city);
                // sCityId becomes the address_id of the create request, and sCity is saved to
                // preferences on success. Both stay null until a city is picked.
                sCityId = cityId;
                sCity = city;
            }
        });
    }

    /**
     * 创建孩子的美术馆接口
     */
    private void addMeseurm() {
        // Field values are read at the moment of the tap. The birthday comes from the label's
        // text, so it is whatever tvBirthday shows at that point.
        final RequestParams _params = new RequestParams();
        _params.addBodyParameter("name", etMeseurmName.getText().toString());
        _params.addBodyParameter("children_name", etChildName.getText().toString());
        _params.addBodyParameter("gender", gender);
        _params.addBodyParameter("birthday", tvBirthday.getText().toString());
        _params.addBodyParameter("address_id", sCityId);
        final HttpUtils _http = new HttpUtils();
        // A zero expiry for both the current and the default cache keeps xUtils from answering
        // this request from its HTTP cache.
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        // Uses the shared HttpUrl cookie store, so the request carries the same cookies as other
        // requests that use that store.
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/galleries/add", _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // "success" is compared as a string. JSONObject.getString also turns a JSON
                    // boolean true into "true".
                    if (jsonObject.getString("success").equals("true")) {
                        // Preferences are written before the event is posted, so a subscriber that
                        // reads them on "createMeseurm" sees the new gallery values.
                        PreferenceUtil _pref = PreferenceUtil.getInstance(AddMeseurmActivity.this);
                        _pref.setHasGallery(true);
                        _pref.setUserName(etChildName.getText().toString());
                        _pref.setGalleryName(etMeseurmName.getText().toString());
                        _pref.setCity(sCity);
                        _pref.setGender(gender);
                        EventBus.getDefault().post("createMeseurm");
                        finish();
                    } else {
                        // Shows the server's "details" text, and the form stays open for another
                        // attempt.
                        ToastUtil.showToast(AddMeseurmActivity.this, jsonObject.getString("details"));
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A transport failure is only logged, and the form stays open.
                Log.i("sa", s);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Empty main-thread handler for String events. It does nothing with the "createMeseurm" post
     * it receives.
     */
    public void onEventMainThread(String msg) {
    }

    /**
     * 键盘隐藏监听
     *
     * @param ev
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The check runs only on ACTION_DOWN and before normal dispatch. The event is still passed
        // on, so the tapped view receives it whether or not the keyboard was hidden.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断点击位置是否在输入框之外
     *
     * @param v
     * @param event
     * @return
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Hides only when an EditText has focus. Its window-relative bounds are compared with the
        // touch point. For example, a field at left 40, top 200, size 300×80 gives right 340 and
        // bottom 280. A tap at (100,250) is inside and returns false; a tap at (100,300) is
        // outside and returns true. Because the comparisons are strict, a tap exactly on an edge
        // counts as outside.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * 键盘隐藏
     *
     * @param token
     */
    private void hideSoftInput(IBinder token) {
        // The token can be null if the view is no longer attached to a window, in which case
        // nothing is done.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 获取省份列表接口
     */
    private void getProvinceList() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        // Sends with the shared cookie store, like the create request.
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/area/province", _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("success").equals("true")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // The names array is sized per response, while mProvinceList keeps
                        // accumulating across calls.
                        mProvinceDatas = new String[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ProvinceBean mProvinceBean = new Gson().fromJson(jsonArray.getJSONObject(i).toString(), ProvinceBean.class);
                            mProvinceList.add(mProvinceBean);
                            mProvinceDatas[i] = mProvinceBean.getProvince();
                        }
                        // Cities are requested only after provinces are parsed, because the city
                        // map is built by walking mProvinceList. If the province call fails, the
                        // city call never runs and the city row stays inert.
                        getCityList();
                    } else {
                        ToastUtil.showToast(AddMeseurmActivity.this, jsonObject.getString("details"));
                    }
                } catch (JSONException e) {
                }
            }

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
                        // For each known province, looks up its id as a key in the "data" object
                        // of city arrays.
                        for (int i = 0; i < mProvinceList.size(); i++) {
                            if (resultObject.has(mProvinceList.get(i).getProvinceid()) && resultObject.getJSONArray(mProvinceList.get(i).getProvinceid()) != null) {
                                JSONArray resultArray = jsonObject.getJSONObject("data").getJSONArray(mProvinceList.get(i).getProvinceid());
                                CityBean[] cityBeans = new CityBean[resultArray.length()];
                                for (int j = 0; j < resultArray.length(); j++) {
                                    cityBeans[j] = new Gson().fromJson(resultArray.getJSONObject(j).toString(), CityBean.class);
                                }
                                // Stored under the province name, which is the key the address
                                // dialog receives along with the list.
                                mCitisDatasMap.put(mProvinceList.get(i).getProvince(), cityBeans);
                            } else {
                                // A province with no city array gets a single city carrying its
                                // own name and id. The picker can then still offer it, and
                                // choosing it yields province equal to city, which is shown once.
                                CityBean[] cityBeans = new CityBean[1];
                                CityBean cityBean = new CityBean();
                                cityBean.setCity(mProvinceList.get(i).getProvince());
                                cityBean.setCityid(mProvinceList.get(i).getProvinceid());
                                cityBeans[0] = cityBean;
                                mCitisDatasMap.put(mProvinceList.get(i).getProvince(), cityBeans);
                            }

                        }
                    } else {
                        ToastUtil.showToast(AddMeseurmActivity.this, jsonObject.getString("details"));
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
