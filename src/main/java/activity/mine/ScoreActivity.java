/*
 * Shows the user's points. The value cached in PreferenceUtil appears at once, then the user
 * record is fetched with the session cookies, and its total_integration replaces both the cached
 * value and the label. A rejected request or a network failure leaves the cached value on screen
 * and shows a toast.
 */
package activity.mine;

import Utils.PreferenceUtil;
import Utils.ToastUtil;

import activity.BaseActivity;

import android.os.Bundle;
import android.util.Log;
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

import entity.UserBean;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreActivity extends BaseActivity {
    @ViewInject(R.id.tvScore)
    private TextView tvScore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", v -> finish());
        getTitleActionBar().setTitle("我的积分");
        // Showing the cached value first keeps the label filled while the request is still
        // running.
        tvScore.setText(PreferenceUtil.getInstance(this).getIntegration());
        getScore();
    }

    private void getScore() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        // The session cookies tie the request to the logged-in user, whose record the endpoint
        // returns.
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/user/manage", _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("success").equals("true")) {
                        // Only total_integration is used from the parsed user record. It is
                        // written to the cache before the label, so the next visit starts from the
                        // new value.
                        UserBean userBean = new Gson().fromJson(jsonObject.getJSONObject("data").toString(), UserBean.class);
                        PreferenceUtil.getInstance(ScoreActivity.this).setIntegration(userBean.getTotal_integration());
                        tvScore.setText(userBean.getTotal_integration());
                    } else {
                        ToastUtil.showToast(ScoreActivity.this, jsonObject.getString("details"));
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa", s);
                ToastUtil.showToast(ScoreActivity.this, R.string.no_network);
            }
        });
    }
}
