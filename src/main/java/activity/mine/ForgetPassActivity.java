/*
 * Handles the first step of resetting a forgotten password. The user enters a phone number, and a
 * POST with type forget asks the server to send a verification code. After a successful send, a
 * 60-second countdown on the code button blocks repeat requests. Once a code is typed, the next
 * button forwards the code and mobile to ForgetSetPassActivity without checking the code here.
 * Pressing down outside the focused text field hides the soft keyboard.
 */
package activity.mine;

import Utils.DensityUtil;
import Utils.ToastUtil;

import activity.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import widght.GifView;

public class ForgetPassActivity extends BaseActivity {
    @ViewInject(R.id.etPhone)
    private EditText etPhone;
    @ViewInject(R.id.etCode)
    private EditText etCode;
    /**
     * A new countdown is created on each successful code request and drives btnCode's text and
     * enabled state.
     */
    private MyCount myCount;
    @ViewInject(R.id.btnCode)
    private TextView btnCode;
    @ViewInject(R.id.gif)
    private GifView gif;
    @ViewInject(R.id.llImage)
    private LinearLayout llImage;
    @ViewInject(R.id.photo)
    private RelativeLayout photo;
    private int code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpass);
        // Adds this screen to an application-wide list kept on KShireApplication.
        KShireApplication.setPasswordList.add(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewUtils.inject(this);
        initViewWidth();
        gif.setMovieResource(R.raw.gif);
    }
    private void initViewWidth() {
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) photo.getLayoutParams(); //取控件当前的布局参数
        // The photo is the screen width minus 100 dp and keeps a 380:295 ratio. For example, at
        // 1080 px wide and density 3 the width is 780, and 780 * 295 / 380 gives a height of 605
        // after integer division.
        linearParams.width = DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 100);
        linearParams.height = linearParams.width * 295 / 380;
        photo.setLayoutParams(linearParams); //使设置好的布局参数应用到控件
    }

    @OnClick({R.id.ivBack, R.id.btnCode, R.id.btnNext})
    private void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.ivBack:    //返回
                this.finish();

                break;
            case R.id.btnCode:    //验证码
                // A request is sent only while the button shows its idle label; during the
                // countdown the label differs, so taps are ignored.
                if (btnCode.getText().toString().equals("获取验证码"))
                    checkCode();
                break;
            case R.id.btnNext:    //提交
                checkData();

                break;
            default:
                break;
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, and the event always goes on to super, so the tap still
        // reaches its target.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // The comparisons are strict, so a touch exactly on the field's edge counts as outside
            // and hides the keyboard. The event's x and y are compared against window coordinates
            // from getLocationInWindow.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        // If nothing has focus or the focus is not an EditText, the keyboard is left alone.
        return false;
    }

    /**
     * 多种隐藏软件盘方法的其中一种
     */
    private void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    private boolean checkCode() {
        boolean isAlright = true;
        // The phone number is trimmed only for this emptiness check; sendCode sends it untrimmed.
        if (etPhone.getText().toString().trim().length() == 0) {    //电话为空

            ToastUtil.showToast(this, R.string.phone_not_null);
            isAlright = false;
        } else {
            sendCode();
        }
        return isAlright;
    }

    private boolean checkData() {
        boolean isAlright = true;

        // Only an empty code is rejected, and whitespace counts as input. The phone is not checked
        // again at this step.
        if (etCode.getText().toString().length() == 0) {    //验证码为空
            ToastUtil.showToast(this, R.string.code_not_null);
            isAlright = false;
        } else {

            Intent intent = new Intent(this, ForgetSetPassActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("code", etCode.getText().toString());
            bundle.putString("mobile", etPhone.getText().toString());
            intent.putExtras(bundle);
            startActivity(intent);
        }
        return isAlright;

    }


    /**
     * 发送验证码
     */
    private void sendCode() {
        RequestParams _params = new RequestParams();
        _params.addBodyParameter("mobile", etPhone.getText().toString());
        _params.addBodyParameter("type", "forget");
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        // Unlike the authenticated requests, this one sets no cookie store.
        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/verifycodes/getcode", _params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // The countdown starts only when the server reports success. A false success
                    // shows nothing and leaves the button ready for another tap.
                    if (jsonObject.getString("success").equals("true")) {
                        myCount = new MyCount(60000, 1000);
                        myCount.start();
                        // The text colour changes to rule_color for the countdown, and onFinish
                        // restores red.
                        btnCode.setTextColor(getResources().getColor(R.color.rule_color));
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.i("sa", msg);
                // A network failure toasts a message and leaves the button idle.
                ToastUtil.showToast(ForgetPassActivity.this, R.string.no_network);
            }
        });

    }

    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The button is disabled in the constructor, so it stops responding as soon as the
            // countdown object exists, even before start.
            btnCode.setEnabled(false);
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            btnCode.setEnabled(true);
            btnCode.setText("获取验证码");
            btnCode.setTextColor(getResources().getColor(R.color.red));
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Integer division turns 59 400 ms left into "59s后再次获取". That text no longer equals
            // the label checked in clickEvent.
            btnCode.setText(millisUntilFinished / 1000 + "s后再次获取");
        }
    }
}
