/*
 * Logs the user in again in the background with the mobile number and password saved in
 * preferences, and sends the current coordinates and device type along with them. Before sending,
 * it puts a new cookie store into HttpUrl.sCookieStore, so the session cookie from the response
 * lands where later requests that reuse that store can find it. When "success" reads "true", it
 * sets KShireApplication.isLogin, copies the returned user data into preferences through
 * setSharePrefenerce, and posts "login" on EventBus. A refusal, an unparsable body or a transport
 * failure instead sets the shared store to null and saves the login status as false.
 * setSharePrefenerce is public and static, so it can be called without this request.
 */
package Utils;

import android.content.Context;
import android.util.Log;

import application.KShireApplication;

import com.google.gson.Gson;
import com.jz.shire.HttpUrl;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import de.greenrobot.event.EventBus;

import entity.UserBean;

import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoLogin {

    /**
     * Returns as soon as the request is queued; the outcome arrives only through the callback
     * below, so callers cannot read the login result right after this call.
     */
    public static  void autoLogin(final Context context){

        final PreferenceUtil _pref=PreferenceUtil.getInstance(context);
        RequestParams _params = new RequestParams();
        _params.addBodyParameter("mobile",_pref.getMobile());//手机号
        _params.addBodyParameter("password",_pref.getPassword());//密码
        // String concatenation turns the static coordinates into text as they are at call time;
        // whatever KShireApplication holds at that moment is what gets sent.
        _params.addBodyParameter("latitude",""+ KShireApplication.mLat);//纬度
        _params.addBodyParameter("longitude",""+KShireApplication.mLng);//经度
        _params.addBodyParameter("device_type","2");//2=android


        HttpUtils _http = new HttpUtils();
        // Both the current and default cache expiry are zero so the login POST is never answered
        // from xUtils' HTTP cache.
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);

        //创建一个CookieStore对象
        HttpUrl.sCookieStore  = new BasicCookieStore();
        //设置cookie
        _http.configCookieStore(HttpUrl.sCookieStore);
        //存储cookie
        _http.send(HttpRequest.HttpMethod.POST,
                "http://203.0.113.1/api/user/login",
                _params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject=new JSONObject(responseInfo.result);
                            // Android's org.json getString turns non-string values into text, so a
                            // boolean true and the string "true" both pass this check; a missing
                            // key throws into the catch below.
                            String status=jsonObject.getString("success");
                            if (status.equals("true")) {
                                KShireApplication.isLogin=true;

                                JSONObject resultObject=jsonObject.getJSONObject("data");
                                UserBean userBean =new Gson().fromJson(resultObject.toString(), UserBean.class);
                                // Preferences are written before the "login" event goes out, so
                                // subscribers that read preferences on that event see the new
                                // user.
                                setSharePrefenerce(userBean, context);
                                // The event is a plain String, so it reaches subscriber methods
                                // that take a String.
                                EventBus.getDefault().post("login");
                            } else {
                                // Later requests that configure HttpUrl.sCookieStore get null
                                // rather than the store from this failed session.
                                HttpUrl.sCookieStore =null;

                                //将登陆标志设置为假
                                PreferenceUtil.getInstance(context).setLoginStatus(false);

                            }
                        } catch (JSONException e) {
                            // Same reset as a refusal, here for a body that is not JSON or lacks
                            // "success" or "data".
                            HttpUrl.sCookieStore =null;
                            PreferenceUtil.getInstance(context).setLoginStatus(false);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Log.i("sa",s);
                        //将登陆标志设置为假
                        PreferenceUtil.getInstance(context).setLoginStatus(false);

                        HttpUrl.sCookieStore =null;
                    }
                });

    }

    /**
     * 将登录用户信息保存到sharedPrefenerce
     */
      public  static void setSharePrefenerce(UserBean userBean, Context context){
        // The login status is set to true both at the start and again near the end of the copy.
        PreferenceUtil _pref=PreferenceUtil.getInstance(context);
        _pref.setLoginStatus(true);//设置登陆标志
        _pref.setUserName(userBean.getChildren_name());//设置用户姓名
        _pref.setAvatar("");//设置用户头像
        _pref.setAvatar(userBean.getAvatar());//设置用户头像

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
        // The empty-string prefix turns login_ip into text whatever its type; a null value would
        // be stored as the text "null".
        _pref.setIp(""+userBean.getLogin_ip());
        _pref.setStatus(userBean.getStatus());
        _pref.setLoginStatus(true);//表示已经登陆
        // The same getId() value is stored twice, once through setId and once through setUserid.
        _pref.setUserid(userBean.getId());
        _pref.setCover(userBean.getCover());
        //如果用户有图库,画廊,则保存
        if(userBean.getGallery()!=null){
            _pref.setHasGallery(userBean.getGallery()==null?false:true);
            _pref.setGalleryName(userBean.getGallery()==null?"":userBean.getGallery().getName());
            _pref.setGalleryId(userBean.getGallery()==null?"":userBean.getGallery().getId());

        }else{
            // When there is no gallery, the flag is set to false and the name and id are set to
            // empty strings, so no gallery values from an earlier user remain.
            _pref.setHasGallery(false);
            _pref.setGalleryName("");
            _pref.setGalleryId("");

        }
    }


}
