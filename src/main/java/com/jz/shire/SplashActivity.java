/*
 * Shows a full-screen splash image, attempts a background login with stored credentials, and after
 * a three-second delay opens either the guide screen on first launch or the main screen
 * afterwards. onCreate injects the views, loads the image and calls autoLogin. autoLogin sends the
 * login POST and then calls init at once, without waiting for the reply. init reads the first-run
 * flag, hides the account controls and queues a delayed message on mhandler, whose handler starts
 * the next activity and finishes this one. The login callback writes its outcome into
 * PreferenceUtil and the shared cookie store in HttpUrl, whichever screen the timer opens.
 */
package com.jz.shire;

import Utils.PreferenceUtil;
import Utils.Tools;

import activity.BaseActivity;
import activity.mine.LoginActivity;
import activity.mine.RegistActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import application.KShireApplication;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import entity.UserBean;

import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    @ViewInject(R.id.btnLogin)
    private Button btnLogin;
    @ViewInject(R.id.btnRegist)
    private Button btnRegist;
    @ViewInject(R.id.tvNoAccount)
    private TextView tvNoAccount;
    @ViewInject(R.id.ivSplash)
    private ImageView mIvSplash;
    private Bitmap bitmap;

    /**
     * Preference singleton, assigned in onCreate before autoLogin reads the stored mobile and
     * password from it; init also sets the push flag through it on first run.
     */
    PreferenceUtil _pref;

    // 延迟3秒
    private static final long SPLASH_DELAY_MILLIS = 3000;

    /**
     * Private SharedPreferences file that holds only the isFirstIn flag, which init reads and
     * writes.
     */
    private static final String SHAREDPREFERENCES_NAME = "first_pref";

    /**
     * 跳到主页面
     */
    private static final int GO_HOME = 1000;
    /**
     * 跳转到引导页面
     */
    private static final int GO_GUIDE = 1001;


    /**
     * 是否第一次进入
     */
    boolean isFirstIn = false;

    /**
     * Handler:跳转到不同界面
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what picks the destination, and both cases finish this activity; any other code
            // causes no navigation.
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_GUIDE:
                    goGuide();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        ViewUtils.inject(this);
        // Swipe-back is turned off for this page, so a gesture cannot dismiss the splash before
        // the timer navigates.
        SwipeBackHelper.getCurrentPage(this)
                .setSwipeBackEnable(false);

        _pref = PreferenceUtil.getInstance(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        bitmap = Tools.readBitMap(this, R.mipmap.splash);
        mIvSplash.setImageBitmap(bitmap);
        // autoLogin must run after _pref is assigned above because it reads credentials from it;
        // it ends by calling init, so the navigation timer is started from here.
        autoLogin();

    }

    /**
     * 初始化
     */
    private void init() {
        // 读取SharedPreferences中需要的数据
        SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
        // The flag defaults to true, so a fresh install or cleared app data takes the guide
        // branch.
        isFirstIn = preferences.getBoolean("isFirstIn", true);
        // 判断程序与第几次运行，如果是第一次运行则跳转到引导界面，否则跳转到主界面
        if (!isFirstIn) {
            // Returning user: all three account controls are hidden and the main screen is
            // scheduled after SPLASH_DELAY_MILLIS.
            btnLogin.setVisibility(View.GONE);
            btnRegist.setVisibility(View.GONE);
            tvNoAccount.setVisibility(View.GONE);
            // 3秒后跳转到MainActivity
            mhandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
            // 保存数据
            SharedPreferences p = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = p.edit();
            editor.putBoolean("isFirstIn", false);
            editor.commit();
        } else {
            // First run: push is switched on in preferences before the guide is scheduled.
            _pref.setPush(true);
            btnRegist.setVisibility(View.GONE);
            btnLogin.setVisibility(View.GONE);
            tvNoAccount.setVisibility(View.GONE);
            mhandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
            isFirstIn = preferences.getBoolean("isFirstIn", true);
            SharedPreferences p = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = p.edit();
            editor.putBoolean("isFirstIn", false);
            // Storing false makes every later launch take the home branch, so the guide appears
            // only until this flag has been saved once.
            editor.commit();
        }
    }

    /**
     * 跳转到主界面
     */
    private void goHome() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        // finish removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    /**
     * 跳转到教程
     */
    private void goGuide() {
        Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 跳到登录界面
     */
    private void goLogin() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        // Unlike goHome, the splash is not finished, so it stays in the back stack behind the
        // login screen.
        startActivity(intent);
    }

    /**
     * 跳到注册界面
     */
    private void goRegist() {
        Intent intent = new Intent(SplashActivity.this, RegistActivity.class);
        startActivity(intent);
    }

    @OnClick({R.id.tvNoAccount, R.id.btnLogin, R.id.btnLogin, R.id.btnRegist})
    private void clickEvent(View v) {
        // Dispatch by view id; tvNoAccount skips account setup and goes straight to the main
        // screen.
        switch (v.getId()) {
            case R.id.tvNoAccount:
                goHome();
                break;
            case R.id.btnLogin:
                goLogin();
                break;
            case R.id.btnRegist:
                goRegist();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // JPush is told of this activity's pause and resume so it can track the lifecycle.
        JPushInterface.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping all queued messages stops a pending GO_HOME or GO_GUIDE from starting an
        // activity after this one is destroyed, for example when Back is pressed during the delay.
        mhandler.removeCallbacksAndMessages(null);
    }


    /***
     * 自动登录
     */
    private void autoLogin() {

        RequestParams _params = new RequestParams();
        // Credentials are the ones saved by an earlier successful login; the JPush registration id
        // links this device to push delivery.
        _params.addBodyParameter("mobile", _pref.getMobile());
        _params.addBodyParameter("password", _pref.getPassword());
        _params.addBodyParameter("device_token", JPushInterface.getRegistrationID(getApplicationContext()));
        // Coordinates are sent only when the integer part of the latitude is non-zero: 31.2
        // passes, but 0.7 casts to 0 and both values are left out.
        if ((int) KShireApplication.mLat != 0) {
            _params.addBodyParameter("latitude", "" + KShireApplication.mLat);
            _params.addBodyParameter("longitude", "" + KShireApplication.mLng);
        }
        _params.addBodyParameter("device_type", "2");
        HttpUtils _http = new HttpUtils();
        // Zero expiry turns off xUtils response caching for this client, so the login reply is
        // never reused from a cache.
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        // A fresh static cookie store replaces any earlier one. Session cookies from the login
        // reply are captured there and reused by other requests that configure
        // HttpUrl.sCookieStore, such as the attention list.
        HttpUrl.sCookieStore = new BasicCookieStore();
        _http.configCookieStore(HttpUrl.sCookieStore);

        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/user/login", _params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(
                                    responseInfo.result);
                            // Only the exact value "true" counts as success; the user object under
                            // data is then parsed and persisted.
                            if (jsonObject.getString("success").equals("true")) {
                                KShireApplication.isLogin = true;
                                JSONObject resultObject = jsonObject
                                        .getJSONObject("data");
                                UserBean userBean = new Gson().fromJson(
                                        resultObject.toString(), UserBean.class);
                                setSharePrefenerce(userBean);
                                PreferenceUtil.getInstance(SplashActivity.this).
                                        setLoginStatus(true);
                            } else {
                                // A rejected login clears the shared cookie store and marks the
                                // user logged out. Malformed JSON and network failure below lead
                                // to the same state.
                                HttpUrl.sCookieStore = null;
                                PreferenceUtil.getInstance(SplashActivity.this).
                                        setLoginStatus(false);
                            }
                        } catch (JSONException e) {
                            HttpUrl.sCookieStore = null;
                            PreferenceUtil.getInstance(SplashActivity.this).
                                    setLoginStatus(false);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Log.i("sa", s);
                        PreferenceUtil.getInstance(SplashActivity.this).
                                setLoginStatus(false);
                        HttpUrl.sCookieStore = null;
                    }
                });
        // init runs right after the request is queued, not inside the callback, so the
        // three-second timer and the login run side by side and navigation does not wait for the
        // login result.
        init();
    }

    /**
     * login后设置preference
     *
     * @param userBean
     */
    private void setSharePrefenerce(UserBean userBean) {
        // Copies the server's user fields into the preference singleton for later screens to read;
        // login_ip is turned into text by string concatenation.
        PreferenceUtil _pref = PreferenceUtil.getInstance(SplashActivity.this);
        _pref.setLoginStatus(true);
        _pref.setUserName(userBean.getChildren_name());
        _pref.setAvatar("");
        _pref.setAvatar(userBean.getAvatar());
        _pref.setBirthday(userBean.getBirthday());
        _pref.setCreateAt(userBean.getCreated_at());
        _pref.setGender(userBean.getGender());
        _pref.setId(userBean.getId());
        _pref.setIntegration(userBean.getTotal_integration());
        _pref.setFans(userBean.getTotal_fans());
        _pref.setLoginTime(userBean.getLogin_time());
        _pref.setMobile(userBean.getMobile());
        _pref.setCity(userBean.getCity());
        _pref.setUpdateAt(userBean.getUpdated_at());
        _pref.setIp(userBean.getLogin_ip() + "");
        _pref.setStatus(userBean.getStatus());
        _pref.setLoginStatus(true);
        _pref.setUserid(userBean.getId());
        _pref.setCover(userBean.getCover());
        // Gallery name and id come from the nested gallery when there is one; otherwise the flag
        // is false and both are set to empty strings, so an earlier account's values do not
        // remain.
        if (userBean.getGallery() != null) {
            _pref.setHasGallery(userBean.getGallery() != null);
            _pref.setGalleryName(userBean.getGallery() == null ? "" : userBean.getGallery().getName());
            _pref.setGalleryId(userBean.getGallery() == null ? "" : userBean.getGallery().getId());
        } else {
            _pref.setHasGallery(false);
            _pref.setGalleryName("");
            _pref.setGalleryId("");
        }

    }
}
