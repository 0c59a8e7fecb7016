/*
 * Phone-number login screen: it checks that both fields are filled, posts the credentials together
 * with the push registration ID and the last known location, and on success fetches the user
 * profile and copies it into PreferenceUtil. A new BasicCookieStore is put into
 * HttpUrl.sCookieStore before each login request. The profile request reuses that store, so the
 * login session carries over to it, and any failed login sets the shared store back to null. After
 * the profile is saved, the string "login" is posted on EventBus, and every activity in
 * KShireApplication.activityList, this one included, is finished 500 ms later.
 */
package activity.mine;

import Utils.DensityUtil;
import Utils.PreferenceUtil;
import Utils.ToastUtil;

import activity.BaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import application.KShireApplication;

import cn.jpush.android.api.JPushInterface;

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

import de.greenrobot.event.EventBus;

import entity.UserBean;

import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONException;
import org.json.JSONObject;

import widght.GifView;
import widght.button.MorphingButton;

//手机号登录
public class LoginActivity extends BaseActivity {
	@ViewInject(R.id.ivEye)
	private ImageView ivEye; //点击出现输入的图标

	@ViewInject(R.id.etPassword)
	private EditText etPassword; //输入的密码

	@ViewInject(R.id.etPhone)
	private EditText etPhone; //输入的手机号码
	@ViewInject(R.id.gif)
	private GifView gif;
	@ViewInject(R.id.llImage)
	private LinearLayout llImage;
	@ViewInject(R.id.photo)
	private RelativeLayout photo;

	@ViewInject(R.id.btnMorph1)
	private MorphingButton btnMorph1;
	/**
	 * Chooses the next shape in onMorphButton1Clicked. The start value 1 morphs to the success
	 * circle and resets to 0, and 0 morphs back to the bar and becomes 1 again.
	 */
	private int mMorphCounter1 = 1;
	private int mMorphCounter2 = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Adding itself to the shared list lets the delayed task in setSharePrefenerce finish this
		// screen along with the other listed ones.
		KShireApplication.activityList.add(this);
		// Injection must come after setContentView so the @ViewInject fields and the @OnClick
		// handler bind to views of this layout. The calls below need those fields to be non-null.
		ViewUtils.inject(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams. FLAG_FULLSCREEN);


		// A duration of 0 applies the starting bar shape at once, with no animation.
		morphToSquare(btnMorph1, 0);
		initViewWidth();
		gif.setMovieResource(R.raw.gif);
		// Registering needs the onEventMainThread method below. The matching unregister is in
		// onDestroy.
		EventBus.getDefault().register(this);  //注册事件

		// Pre-fills the mobile number saved by setSharePrefenerce after the last successful login.
		etPhone.setText(PreferenceUtil.getInstance(this).getMobile());
	}

	/**
	 * 设置photo的宽度和高度
	 */
	private void initViewWidth() {
		// The cast requires photo's parent in the layout to be a RelativeLayout.
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) photo
				.getLayoutParams(); // 取控件photo当前的布局参数
		linearParams.width = DensityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 100); // 宽度为屏幕宽度减去100dp

		// Keeps a 380:295 width-to-height ratio. For example, a 1080 px screen where dip2px gives
		// 300 px for 100 dp yields width 780 and height 780*295/380 = 605, since integer division
		// drops the .5.
		linearParams.height = linearParams.width * 295 / 380;
		photo.setLayoutParams(linearParams); // 使设置好的布局参数应用到控件photo

	}
	@OnClick({R.id.ivBack, R.id.ivEye, R.id.btnMorph1,
			R.id.tvRegist, R.id.tvForgetPassword})
	private void clickEvent(View v) {
		switch (v.getId()) {
			case R.id.ivBack: //返回键
				finish();
				break;
			case R.id.ivEye: //显示密码图标
				// A selected icon means the password is currently shown as plain text, so this
				// branch masks it again.
				if(ivEye.isSelected()) {
					ivEye.setSelected(false);

					etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
					// Moves the cursor back to the end of the text after the transformation method
					// changes.
					etPassword.setSelection(etPassword.getText().length());

				}
				else{
					ivEye.setSelected(true);

					etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					etPassword.setSelection(etPassword.getText().length());

				}
				break;
			case R.id.tvForgetPassword:  //忘记密码
				startActivity(new Intent(this, ForgetPassActivity.class));
				break;
			case R.id.btnMorph1:
				// The boolean result is ignored here. A toast already explains any empty field.
				checkData();
				break;
			case R.id.tvRegist:
				startActivity(new Intent(LoginActivity.this, RegistActivity.class));
				break;

		}
	}

	/**
	 * Returns true only when both fields are non-empty and a login request has been sent. Input
	 * made only of spaces passes this check, but login() trims it to an empty string before
	 * sending.
	 */
	private boolean checkData() {
		boolean flag = false;
		if(etPhone.getText().toString().length() == 0) {
			ToastUtil.showToast(this, R.string.phone_not_null);
		}
		else if(etPassword.getText().toString().length() == 0) {
			ToastUtil.showToast(this, R.string.pass_not_null);
		} else {
			login();
			flag = true;
		}
		return flag;
	}

	private void login() {
		RequestParams _params = new RequestParams();
		_params.addBodyParameter("mobile", etPhone.getText().toString().trim());
		_params.addBodyParameter("password", etPassword.getText().toString().trim() );
		_params.addBodyParameter("device_token", JPushInterface.getRegistrationID(getApplicationContext()));
		_params.addBodyParameter("latitude", "" + KShireApplication.mLat);
		_params.addBodyParameter("longitude", "" + KShireApplication.mLng);
		_params.addBodyParameter("device_type", "2");
		HttpUtils _http = new HttpUtils();
		// A cache expiry of 0 sends every login to the server instead of returning a cached
		// response.
		_http.configCurrentHttpCacheExpiry(0);
		_http.configDefaultHttpCacheExpiry(0);
		//每次登录使用新的CookieStore
		HttpUrl.sCookieStore = new BasicCookieStore();
		// getUserInfo uses this same store, which is how the cookies from this response reach the
		// profile request.
		_http.configCookieStore(HttpUrl.sCookieStore);
		_http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/user/login", _params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					// getString turns a boolean true into "true", so a JSON boolean and a string
					// "true" both count as success.
					if (jsonObject.getString("success").equals("true")) {
						// mMorphCounter1 starts at 1, so the first success shows the done icon.
						onMorphButton1Clicked(btnMorph1);
						ToastUtil.showToast(LoginActivity.this, R.string.login_ok);

						// The login flag is set before the profile arrives. A failed profile
						// request still leaves it true.
						KShireApplication.isLogin = true;
                        getUserInfo();
					}
					else {
						// A null store stands for "no session". MessageActivity checks for null
						// and starts AutoLogin when it finds one.
						HttpUrl.sCookieStore = null;
						ToastUtil.showToast(LoginActivity.this, jsonObject.getString("details"));
					}
				} catch (JSONException e) {
					// Covers a non-JSON body or a missing "success" or "details" key. No toast is
					// shown in that case.
					HttpUrl.sCookieStore = null;
				}
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				Log.i("sa", msg);
				HttpUrl.sCookieStore = null;
				ToastUtil.showToast(getApplicationContext(), "当前网络不稳定！");
			}
		});
	}


	//获取用户信息
	private void getUserInfo() {
		RequestParams _params = new RequestParams();
		HttpUtils _http = new HttpUtils();
		_http.configCurrentHttpCacheExpiry(0);
		_http.configDefaultHttpCacheExpiry(0);
		// Must run only after a successful login, because it relies on the store filled by that
		// request.
		_http.configCookieStore(HttpUrl.sCookieStore);
		_http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/user/manage", _params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);

					if (jsonObject.getString("success").equals("true")) {
						// Only the "data" object is mapped to UserBean. A parse error or a false
						// "success" leaves the preferences untouched.
						UserBean userBean = new Gson().fromJson(jsonObject.getJSONObject("data").toString(), UserBean.class);
                        setSharePrefenerce(userBean);
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				Log.i("sa", msg);
			}
		});
	}

	/**
	 * Steps the button through its shapes according to mMorphCounter1. Each call starts one morph
	 * animation.
	 */
	private void onMorphButton1Clicked(final MorphingButton btnMorph) {
		if (mMorphCounter1 == 0) {
			mMorphCounter1++;
			morphToSquare(btnMorph, integer(R.integer.mb_animation));
		} else if (mMorphCounter1 == 1) {
			mMorphCounter1 = 0;
			morphToSuccess(btnMorph);
		}else if (mMorphCounter1 == 2){
			morphToFailed(btnMorph);

		}
	}

	private void morphToSquare(final MorphingButton btnMorph, int duration) {
		// Takes the same width as photo (screen width minus 100 dp), but reads the cached
		// KShireApplication.screenWidth instead of DensityUtil.
		int width = KShireApplication.screenWidth - DensityUtil.dip2px(this,100);
		int height = dimen(R.dimen.mb_height);
		int height_56 = dimen(R.dimen.mb_height_56);
		int color = color(R.color.red);
		int colorPressed = color(R.color.red);
		// A corner radius of mb_height_56 rounds the bar's ends, and the login text is put back in
		// place of any icon.
		MorphingButton.Params square = MorphingButton.Params.create()
				.duration(duration)
				.cornerRadius(height_56)
				.width(width)
				.height(height)
				.color(color)
				.colorPressed(colorPressed)
				.text(getString(R.string.login));
		btnMorph.morph(square);
	}

	private void morphToSuccess(final MorphingButton btnMorph) {
		// Equal width and height, together with the corner radius, shrink the button to a round
		// badge that shows the done icon.
		int width = dimen(R.dimen.mb_height);
		int height = dimen(R.dimen.mb_height);
		int height_56 = dimen(R.dimen.mb_height_56);
		int color = color(R.color.red);
		int colorPressed = color(R.color.red);
		MorphingButton.Params circle = MorphingButton.Params.create()
				.duration(integer(R.integer.mb_animation))
				.cornerRadius(height_56)
				.width(width)
				.height(height)
				.color(color)
				.colorPressed(colorPressed)
				.icon(R.mipmap.ic_done)
				;
		btnMorph.morph(circle);
	}

	private void morphToFailed(final MorphingButton btnMorph) {
		int width = dimen(R.dimen.mb_height);
		int height = dimen(R.dimen.mb_height);
		int height_56 = dimen(R.dimen.mb_height_56);
		int color = color(R.color.red);
		int colorPressed = color(R.color.red);
		MorphingButton.Params circle = MorphingButton.Params.create()
				.duration(integer(R.integer.mb_animation))
				.cornerRadius(height_56)
				.width(width)
				.height(height)
				.color(color)
				.colorPressed(colorPressed)
				.icon(R.mipmap.ic_error)
				;
		btnMorph.morph(circle);
		// The bar morph is started right after the error morph, so the button returns to the login
		// bar.
		morphToSquare(btnMorph, integer(R.integer.mb_animation));
	}
	/**
	 * 点击其他地方，键盘消失
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the first touch of a gesture is checked, so moves and lifts do not hide the
		// keyboard again.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				// v is non-null here because isShouldHideInput returns true only for a non-null
				// EditText.
				hideSoftInput(v.getWindowToken());
			}
		}
		// The event is always passed on, so the touched view still receives the tap after the
		// keyboard hides.
		return super.dispatchTouchEvent(ev);
	}

	private boolean isShouldHideInput(View v, MotionEvent event) {
		// Returns true only when the focused view is an EditText and the touch lies strictly
		// outside its bounds. For example, with a field at (40,200) of size 600x120, a touch at
		// (300,250) returns false and one at (300,400) returns true. A touch exactly on an edge
		// counts as outside.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = {0, 0};
			//获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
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

	private void hideSoftInput(IBinder token) {
		// A view that is not attached has no window token, so the call is skipped.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

    private void setSharePrefenerce(UserBean userBean) {
        PreferenceUtil _pref = PreferenceUtil.getInstance(this);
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
		_pref.setUpdateAt(userBean.getUpdated_at());
		_pref.setIp("" + userBean.getLogin_ip());
		_pref.setCity(userBean.getCity());
		_pref.setStatus(userBean.getStatus());
        // The mobile number and password are taken from the input fields, replacing the mobile
        // value set from the profile above.
        _pref.setMobile(etPhone.getText().toString());
        _pref.setCover(userBean.getCover());
        _pref.setPassword(etPassword.getText().toString());
		_pref.setLoginStatus(true);
        _pref.setUserid(userBean.getId());
        // When a gallery exists, the flag, name and id come from it. Otherwise the flag is false
        // and the name and id are empty strings.
        if (userBean.getGallery() != null) {
            _pref.setHasGallery(userBean.getGallery() != null? true : false);
            _pref.setGalleryName(userBean.getGallery() == null? "" : userBean.getGallery().getName());
            _pref.setGalleryId(userBean.getGallery() == null ? "" : userBean.getGallery().getId());
        } else {
            _pref.setHasGallery(false);
            _pref.setGalleryName("");
            _pref.setGalleryId("");
        }
        // Delivered to every registered subscriber that has a String event method, including
        // MessageActivity.
        EventBus.getDefault().post("login");
        // The 500 ms delay keeps the success morph and toast visible before every listed activity,
        // this one included, is closed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Activity _activity : KShireApplication.activityList) {
                    _activity.finish();
                }
            }
        },500);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Receives String events such as the "login" post above, and ignores them.
	 */
	public void onEventMainThread(String str) {
    }

}
