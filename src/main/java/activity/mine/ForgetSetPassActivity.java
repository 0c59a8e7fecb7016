/*
 * Final step of password recovery: the user types a new password twice, and once both entries
 * match and are non-empty it is posted together with the phone number and verification code
 * carried in the launching intent. When the server answers with "success" equal to "true", every
 * activity registered in KShireApplication.setPasswordList is finished, the list is cleared and
 * this screen closes as well. Any other answer shows the server's "details" text. A network
 * failure shows the generic no-network message.
 */
package activity.mine;

import Utils.ToastUtil;

import activity.BaseActivity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import application.KShireApplication;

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

public class ForgetSetPassActivity extends BaseActivity {
    @ViewInject(R.id.etPassword)
    private EditText etPassword;
    @ViewInject(R.id.etPassword2)
    private EditText etPassword2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_set_pass);
        // Injection must come after setContentView, because the annotated EditText fields are
        // looked up in the inflated layout and stay null before it.
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", v -> finish());
        getTitleActionBar().setTitle("设置新密码");
    }

    /**
     * Checks run in order. An empty first field stops with the "password must not be empty"
     * string, then a mismatch between the two fields stops with its own message, and only input
     * that passes both checks is sent. Example: "abc" and "abd" gives the mismatch toast, while
     * "abc" and "abc" calls setPassword.
     */
    @OnClick(R.id.btnSubmit)
    private void clickEvent(View v) {
        if (etPassword.getText().toString().length() == 0) {
            ToastUtil.showToast(this, R.string.pass_not_null);
        } else if (!etPassword.getText().toString().equals(etPassword2.getText().toString())) {
            ToastUtil.showToast(this, "两次输入的密码不一致");
        } else {
            setPassword();
        }
    }

    private void setPassword() {
        RequestParams _params = new RequestParams();
        // The "mobile" and "code" extras are read from the intent that started this screen, so the
        // previous step must put both there.
        _params.addBodyParameter("mobile", getIntent().getStringExtra("mobile"));
        _params.addBodyParameter("verifycode", getIntent().getStringExtra("code"));
        _params.addBodyParameter("password", etPassword.getText().toString());
        HttpUtils _http = new HttpUtils();
        // Setting both the current and default cache expiry to zero keeps the HTTP layer from
        // answering with a cached response.
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/user/forgetpassword", _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("success").equals("true")) {
                        ToastUtil.showToast(ForgetSetPassActivity.this, "密码已重置，请重新登录");
                        // Finishing the registered recovery screens and then clearing the list
                        // drops their static references, so the next recovery run starts with an
                        // empty list.
                        for (Activity _activity : KShireApplication.setPasswordList)
                            _activity.finish();
                        KShireApplication.setPasswordList.clear();
                        finish();
                    } else {
                        ToastUtil.showToast(ForgetSetPassActivity.this, jsonObject.getString("details"));
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa", s);
                ToastUtil.showToast(ForgetSetPassActivity.this, R.string.no_network);
            }
        });
    }
}
