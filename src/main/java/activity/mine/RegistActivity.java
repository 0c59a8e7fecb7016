/*
 * Registration screen where the user enters a phone number, password and verification code.
 * Requesting a code posts the phone number. On success it starts a 60-second countdown that
 * disables and relabels the code button until the countdown restores it. The register button
 * checks that password and code are not empty, posts all three fields, and on success turns the
 * morphing button into a done icon. It also stores the returned user in application-wide state,
 * marks the user logged in, and 500 ms later finishes every activity in the shared activity list.
 * Touching outside a focused EditText hides the soft keyboard.
 */
package activity.mine;

import Utils.DensityUtil;
import Utils.ToastUtil;

import activity.BaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.KShireApplication;

import com.google.gson.Gson;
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

import entity.UserBean;

import org.json.JSONException;
import org.json.JSONObject;

import widght.GifView;
import widght.button.MorphingButton;

public class RegistActivity extends BaseActivity {

    @ViewInject(R.id.ivEye)
    private ImageView ivEye;

    @ViewInject(R.id.btnCode)
    private TextView btnCode;

    @ViewInject(R.id.etPhone)
    private EditText etPhone;

    @ViewInject(R.id.etPassword)
    private EditText etPassword;

    @ViewInject(R.id.etCode)
    private EditText etCode;

    /**
     * Replaced by a fresh 60 s timer on each successful code request; its callbacks change btnCode
     * directly.
     */
    private MyCount myCount;
    @ViewInject(R.id.btnMorph1)
    private MorphingButton btnMorph1;
    /**
     * Starts at 1, so the first successful registration sends onMorphButton1Clicked into its
     * success branch.
     */
    private int mMorphCounter1 = 1;
    private int mMorphCounter2 = 1;
    @ViewInject(R.id.gif)
    private GifView gif;
    @ViewInject(R.id.llImage)
    private LinearLayout llImage;
    @ViewInject(R.id.photo)
    private RelativeLayout photo;
    @ViewInject(R.id.tvRule)
    private TextView tvRule;

    int code;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        // Adding this activity to the shared list lets the registration success callback finish it
        // together with every other listed activity.
        KShireApplication.activityList.add(this);
        // Binds the @ViewInject fields and @OnClick handler to the views of the layout just set,
        // so it must run after setContentView and before any field such as tvRule is used.
        ViewUtils.inject(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        tvRule.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // A duration of 0 shows the wide labelled button at once, with no animation.
        morphToSquare(btnMorph1, 0);
        gif.setMovieResource(R.raw.gif);
        initViewWidth();

    }

    /**
     * Sizes the photo area to the screen width minus 100 dp and keeps a 380:295 width-to-height
     * ratio. For example, width 980 px gives 980 * 295 / 380 = 760 px after integer division.
     */
    private void initViewWidth() {
        RelativeLayout.LayoutParams linearParams1 = (RelativeLayout.LayoutParams) photo.getLayoutParams();

        linearParams1.width = DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this,100);
        linearParams1.height = linearParams1.width * 295 / 380;
        photo.setLayoutParams(linearParams1);
    }

    @OnClick({R.id.ivBack, R.id.btnCode, R.id.ivEye,
            R.id.btnMorph1, R.id.tvRule})
    private void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.btnCode:
                // During the countdown the label shows the remaining seconds, so this equality
                // check ignores taps until MyCount.onFinish writes the idle label back.
                if (btnCode.getText().toString().equals("获取验证码"))
                    checkCode();
                break;
            case R.id.ivEye:
                if (ivEye.isSelected()) {
                    ivEye.setSelected(false);
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // Puts the cursor back at the end of the text after the transformation
                    // changes.
                    etPassword.setSelection(etPassword.getText().length());
                } else {
                    ivEye.setSelected(true);
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    etPassword.setSelection(etPassword.getText().length());
                }
                break;
            case R.id.btnMorph1:
                checkReg();
                break;
            case R.id.tvRule:
                startActivity(new Intent(this,RuleActivity.class));
                break;
            default:
                break;

        }
    }




    /**
     * Uses mMorphCounter1 as a small state switch. At 0 it increments to 1 and animates back to
     * the wide button. At 1 it resets to 0 and shows the success circle. At 2 it shows the failure
     * circle without changing the counter.
     */
    private void onMorphButton1Clicked(MorphingButton btnMorph) {
        if (mMorphCounter1 == 0) {
            mMorphCounter1++;
            morphToSquare(btnMorph, integer(R.integer.mb_animation));
        } else if (mMorphCounter1 == 1) {
            mMorphCounter1 = 0;
            morphToSuccess(btnMorph);
        } else if (mMorphCounter1 == 2) {
            morphToFailed(btnMorph);
        }
    }

    /**
     * The width uses the same screen-width-minus-100 dp rule as initViewWidth, but takes the
     * screen width from KShireApplication instead of DensityUtil.
     */
    private void morphToSquare(MorphingButton btnMorph, int duration) {
        MorphingButton.Params square = MorphingButton.Params.create()
                .duration(duration)
                .cornerRadius(dimen(R.dimen.mb_height_56))
                .width(KShireApplication.screenWidth - DensityUtil.dip2px(this,100))
                .height(dimen(R.dimen.mb_height))
                .color(color(R.color.red))
                .colorPressed(color(R.color.red))
                .text("立即注册");
        btnMorph.morph(square);
    }

    /**
     * Shrinks the button to a square of mb_height on each side, with the done icon in place of
     * text.
     */
    private void morphToSuccess(MorphingButton btnMorph) {
        MorphingButton.Params circle = MorphingButton.Params.create()
                .duration(integer(R.integer.mb_animation))
                .cornerRadius(dimen(R.dimen.mb_height_56))
                .width(dimen(R.dimen.mb_height))
                .height(dimen(R.dimen.mb_height))
                .color(color(R.color.red))
                .colorPressed(color(R.color.red))
                .icon(R.mipmap.ic_done);
        btnMorph.morph(circle);
    }

    /**
     * Same circle shape as morphToSuccess, but with the error icon.
     */
    private void morphToFailed(MorphingButton btnMorph) {
        MorphingButton.Params circle = MorphingButton.Params.create()
                .duration(integer(R.integer.mb_animation))
                .cornerRadius(dimen(R.dimen.mb_height_56))
                .width(dimen(R.dimen.mb_height))
                .height(dimen(R.dimen.mb_height))
                .color(color(R.color.red))
                .colorPressed(color(R.color.red))
                .icon(R.mipmap.ic_error);
        btnMorph.morph(circle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked. The event is always passed on to super, so the touched view
        // still receives it after the keyboard is hidden.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) { //把操作放在用户点击的时候
            View v = getCurrentFocus();      //得到当前页面的焦点,ps:有输入框的页面焦点一般会被输入框占据
            if (isShouldHideInput(v, ev)) { //判断用户点击的是否是输入框以外的区域
                hideSoftInput(v.getWindowToken());   //收起键盘
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断用户是否点击了输入框以外的区域
     *
     * @param v     输入框
     * @param event 触摸事件
     * @return true:需要隐藏键盘
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Returns true only when the focused view is an EditText and the touch lies outside its
        // window bounds. The comparison is strict, so a touch exactly on an edge counts as
        // outside: with left 40 and width 200, x = 240 hides the keyboard.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0],
                    top = leftTop[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取InputMethodManager，隐藏软键盘
     */
    private void hideSoftInput(IBinder token) {
        // A detached view has no window token, and in that case nothing is done.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The phone number is checked only for emptiness after trimming. The button is disabled before
     * the request goes out so a second tap cannot send another one; sendCode enables it again when
     * the request fails.
     */
    private boolean checkCode() {
        boolean flag = true;
        String phone = etPhone.getText().toString().trim();

        if (phone.length() == 0) {
            ToastUtil.showToast(RegistActivity.this, R.string.phone_not_null);
            flag = false;
        } else {
            btnCode.setEnabled(false);
            sendCode();
        }
        return flag;
    }

    /**
     * Only the first empty field is reported, password before code. The local code variable is the
     * field text and hides the int field of the same name.
     */
    private boolean checkReg() {
        boolean flag = true;

        String password = etPassword.getText().toString();
        String code = etCode.getText().toString();

        if (password.length() == 0) {
            ToastUtil.showToast(RegistActivity.this, R.string.pass_not_null);
            flag = false;
        } else if (code.length() == 0) {
            ToastUtil.showToast(RegistActivity.this, R.string.code_not_null);
            flag = false;
        } else {
            reg();
        }

        return flag;
    }

    private void reg() {
        RequestParams _params = new RequestParams();
        // Phone and password are trimmed before sending, but the verification code is sent as
        // typed.
        _params.addBodyParameter("mobile", etPhone.getText().toString().trim());
        _params.addBodyParameter("password", etPassword.getText().toString().trim());
        _params.addBodyParameter("verifycode", etCode.getText().toString());
        HttpUtils _http = new HttpUtils();
        // An expiry of zero means the response is not reused from the HttpUtils cache.
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/user/register", _params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Log.i("sa", msg);
                        ToastUtil.showToast(RegistActivity.this, R.string.no_network);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            // The server's success flag is read as a string and compared with
                            // "true".
                            if (jsonObject.getString("success").equals("true")) {
                                // The counter is 1 on the first success, so this shows the done
                                // icon and resets the counter to 0.
                                onMorphButton1Clicked(btnMorph1);
                                JSONObject resultObject = jsonObject.getJSONObject("data");
                                // The "data" object is mapped by Gson onto UserBean and kept in
                                // application-wide state along with the login flag.
                                KShireApplication.userBean = new Gson().fromJson(resultObject.toString(), UserBean.class);
                                KShireApplication.isLogin = true;
                                ToastUtil.showToast(RegistActivity.this, R.string.regist_ok);
                                // The 500 ms delay lets the toast and button animation start
                                // before the activities close.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This finishes every activity in the list, including this
                                        // one.
                                        for (Activity activity : KShireApplication.activityList)
                                            activity.finish();
                                    }
                                }, 500);
                            } else {
                                // When success is not "true", the server's "details" text is shown
                                // as the toast.
                                ToastUtil.showToast(RegistActivity.this, jsonObject.getString("details"));
                            }
                        } catch (JSONException e) {

                        }
                    }

                });
    }


    /**
     * 发送验证码
     */
    private void sendCode() {
        RequestParams _params = new RequestParams();
        _params.addBodyParameter("mobile", etPhone.getText().toString());
        _params.addBodyParameter("type", "register");
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/verifycodes/getcode", _params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Log.i("sa", msg);
                        btnCode.setEnabled(true);
                        ToastUtil.showToast(RegistActivity.this, R.string.no_network);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (jsonObject.getString("success").equals("true"))  {
                                // 60000 ms total with a tick every 1000 ms. The constructor
                                // disables the button.
                                myCount = new MyCount(60000, 1000);
                                myCount.start();
                                btnCode.setTextColor(getResources().getColor(R.color.rule_color));
                            } else {
                                // Both this branch and the parse-error branch enable the button
                                // again so the user can retry.
                                btnCode.setEnabled(true);
                                ToastUtil.showToast(RegistActivity.this, jsonObject.getString("details"));
                            }
                        } catch (JSONException e) {
                            btnCode.setEnabled(true);
                        }
                    }

                });

    }

    /**
     * Countdown that keeps the code button disabled and shows the remaining seconds. onFinish must
     * restore the exact idle label, because clickEvent compares against it before calling
     * checkCode.
     */
    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            btnCode.setEnabled(false);
        }

        @Override
        public void onFinish() {
            btnCode.setEnabled(true);
            btnCode.setText("获取验证码");
            btnCode.setTextColor(getResources().getColor(R.color.red));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so a tick at 58999 ms shows 58.
            btnCode.setText(millisUntilFinished / 1000 + "s后再次获取");
        }
    }


}
