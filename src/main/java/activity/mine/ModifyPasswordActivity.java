/*
 * Changes the logged-in user's password. The old and new values are posted with the shared session
 * cookie store. When the server answers with "success" equal to "true", the new password is saved
 * to PreferenceUtil and the screen closes. Otherwise the server's "details" message is shown, and
 * network failures show the generic no-network toast.
 */
package activity.mine;

import Utils.PreferenceUtil;
import Utils.ToastUtil;

import activity.BaseActivity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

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

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity {
    @ViewInject(R.id.etOldPassword)
    private EditText etOldPassword;
    @ViewInject(R.id.etPassword)
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", v -> finish());
        getTitleActionBar().setTitle("修改密码");
    }

    @OnClick(R.id.btnSubmit)
    private void clickEvent(View v) {
        // Only emptiness is checked, with one shared message for either field; any non-empty pair
        // is sent exactly as typed.
        if (etOldPassword.getText().toString().length() == 0 || etPassword.getText().toString().length() == 0) {
            ToastUtil.showToast(this, R.string.pass_not_null);
            return;
        }
        // The value is captured as final so the callback stores exactly the password that was
        // sent, even if the field changes while the request is in flight.
        final String password = etPassword.getText().toString();
        RequestParams _params = new RequestParams();
        _params.addBodyParameter("oldpassword", etOldPassword.getText().toString());
        _params.addBodyParameter("password", password);
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        // HttpUrl.sCookieStore attaches the cookies of the current login session to this request.
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/user/modifypassword", _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("success").equals("true")) {
                        // The stored password changes only after the server accepts the new one,
                        // so a rejected or failed request leaves the saved value as it was.
                        PreferenceUtil.getInstance(ModifyPasswordActivity.this).setPassword(password);
                        ToastUtil.showToast(ModifyPasswordActivity.this, "密码修改成功");
                        finish();
                    } else {
                        ToastUtil.showToast(ModifyPasswordActivity.this, jsonObject.getString("details"));
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa", s);
                ToastUtil.showToast(ModifyPasswordActivity.this, R.string.no_network);
            }
        });
    }
}
