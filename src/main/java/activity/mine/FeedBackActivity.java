/*
 * Collects feedback text and POSTs it as the "content" body field, using the shared cookie store
 * and no caching. A success response thanks the user and closes the screen. A server error shows
 * its details text, and a network failure shows the generic no-network message.
 */
package activity.mine;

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

public class FeedBackActivity extends BaseActivity {
    @ViewInject(R.id.etContent)
    private EditText etContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", v -> finish());
        getTitleActionBar().setTitle("意见反馈");
    }

    @OnClick(R.id.btnSubmit)
    private void clickEvent(View v) {
        // Text made only of whitespace counts as empty, but the untrimmed text is what gets sent.
        if (etContent.getText().toString().trim().length() == 0) {
            ToastUtil.showToast(this, "请输入反馈内容");
            return;
        }
        RequestParams _params = new RequestParams();
        _params.addBodyParameter("content", etContent.getText().toString());
        HttpUtils _http = new HttpUtils();
        // Cache expiry 0 makes the request go to the server instead of reusing a cached response.
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/feedbacks/add", _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("success").equals("true")) {
                        ToastUtil.showToast(FeedBackActivity.this, "感谢您的反馈");
                        finish();
                    } else {
                        ToastUtil.showToast(FeedBackActivity.this, jsonObject.getString("details"));
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa", s);
                ToastUtil.showToast(FeedBackActivity.this, R.string.no_network);
            }
        });
    }
}
