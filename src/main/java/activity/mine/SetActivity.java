/*
 * Settings screen with a push-notification toggle, a cache-size readout with confirmed clearing, a
 * link to password change, and confirmed logout. Turning the toggle saves the choice in
 * PreferenceUtil, resumes or stops JPush, then posts the new value to the server. Logout posts the
 * JPush registration ID. On success it clears the stored login data and the shared cookie store,
 * posts a "logout" event on EventBus, and closes the screen. The activity registers with EventBus
 * in onCreate and unregisters in onDestroy.
 */
package activity.mine;

import Utils.DataCleanManager;
import Utils.PreferenceUtil;
import Utils.ToastUtil;

import activity.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
import com.zcw.togglebutton.ToggleButton;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends BaseActivity {

    @ViewInject(R.id.toggleButton)
    private ToggleButton toggleButton;

    @ViewInject(R.id.tvCash)
    private TextView tvCash;
    /**
     * Holds "1" or "0". The toggle listener sets it just before calling pushSet, which sends it.
     */
    private String push;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getTitleActionBar().setTitle("系统设置");

        // The toggle setup below and the logout callback use _pref, so it is assigned first.
        _pref = PreferenceUtil.getInstance(this);


        // The initial state is set before the listener is attached, so opening the screen does not
        // send a push request.
        if (_pref.getPush())
            toggleButton.setToggleOn();
        else
            toggleButton.setToggleOff();
        toggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                // The preference and JPush are updated locally before the server call. If pushSet
                // fails, the failure toast is the only effect.
                if (on) {
                    _pref.setPush(true);
                    JPushInterface.resumePush(getApplicationContext());
                    push = "1";
                } else {
                    _pref.setPush(false);
                    JPushInterface.stopPush(getApplicationContext());
                    push = "0";
                }
                pushSet();
            }
        });
        try {
            // Errors while measuring the cache are only printed, so the text keeps its layout
            // value.
            tvCash.setText(DataCleanManager.getTotalCacheSize(this)+"");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registration needs a handler method such as onEventMainThread to exist; it is paired
        // with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @OnClick({R.id.btnLogout, R.id.llModifyPassword,R.id.llClear})
    private void clickEvent(View v) {
        if (v.getId() == R.id.btnLogout) {
            new MaterialDialog.Builder(this)
                    .positiveText("退出")
                    .content("退出登录后您将不能对艺术馆进行操作！")
                    .negativeText("取消")
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Only the positive button starts logout; any other button just closes
                            // the dialog.
                            if (which.name().equals("POSITIVE"))
                                logout();
                        }
                    }).show();
        } else if (v.getId() == R.id.llModifyPassword) {
            startActivity(new Intent(this,ModifyPasswordActivity.class));
        }else if (v.getId() == R.id.llClear) {
            new MaterialDialog.Builder(this)
                    .positiveText("清除")
                    .content("是否清除缓存")
                    .negativeText("取消")
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (which.name().equals("POSITIVE")) {
                                DataCleanManager.clearAllCache(SetActivity.this);
                                ToastUtil.showToast(SetActivity.this,"清除缓存成功");
                                // The label is set to the fixed value instead of measuring the
                                // cache again.
                                tvCash.setText("0KB");
                            }
                        }
                    }).show();
        }
    }

    private void logout() {
        RequestParams _params = new RequestParams();
        // Sends the JPush registration ID as device_token along with the session cookies from
        // HttpUrl.sCookieStore.
        _params.addBodyParameter("device_token", JPushInterface.getRegistrationID(getApplicationContext()));
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/user/logout", _params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Log.i("sa", msg);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (jsonObject.getString("success").equals("true"))  {
                                // Clears the login flag and the stored profile values, and drops
                                // the shared cookie store before telling subscribers and closing.
                                PreferenceUtil.getInstance(SetActivity.this).setLoginStatus(false);
                                HttpUrl.sCookieStore = null;
                                _pref.setHasGallery(false);
                                _pref.setAvatar("");
                                _pref.setGalleryName("");
                                _pref.setPassword("");
                                _pref.setCover("");
                                EventBus.getDefault().post("logout");
                                finish();
                            } else {
                                ToastUtil.showToast(SetActivity.this, jsonObject.getString("details"));
                            }
                        } catch (JSONException e) {

                        }
                    }
                });
    }

    /**
     * The preferences helper, assigned in onCreate and also used inside the logout callback.
     */
    PreferenceUtil _pref;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Receives String events on the main thread, including the "logout" this activity posts, and
     * does nothing with them.
     */
    public void onEventMainThread(String str) {

    }

    /**
     * Posts the current push value with the shared cookie store. A failure only shows a toast, and
     * a server refusal shows the server's "details" text.
     */
    private void pushSet() {
        RequestParams _params = new RequestParams();
        _params.addBodyParameter("push",push);
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/user/pushset", _params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Log.i("sa", msg);
                        ToastUtil.showToast(SetActivity.this,"网络连接不稳定");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (!(jsonObject.getString("success").equals("true")))
                                ToastUtil.showToast(SetActivity.this, jsonObject.getString("details"));
                        } catch (JSONException e) {

                        }
                    }
                });
    }
}
