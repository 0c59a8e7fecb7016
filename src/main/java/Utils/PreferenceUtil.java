/*
 * Keeps the logged-in user's profile, login state and a few flags in one private SharedPreferences
 * file, behind a shared instance. Each getter reads one key and falls back to "" or false when the
 * key is absent. Each setter writes its key with apply, so later reads see the value at once while
 * the disk write happens in the background. createAt, loginTime, updateAt, ip and status have
 * setters only, so their values are stored but never read back here.
 */
package Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存登录用户信息的SharedPreferences
 */
public class PreferenceUtil {
    /**
     * A single shared instance, rebuilt only when getInstance is given a different application
     * context.
     */
    private static PreferenceUtil sInstance;
    /**
     * Always an application context, because getInstance passes getApplicationContext rather than
     * the caller's Activity, so the instance holds no Activity.
     */
    private final Context mContext;
    private final SharedPreferences sp;

    private PreferenceUtil(Context context) {
        mContext = context;
        // Every key below lives in this one file, so changing the file name would hide everything
        // stored before.
        sp = context.getSharedPreferences("shire_user", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so concurrent callers cannot each build a separate instance. Calls from any
     * Activity of the same application share one object.
     */
    public static synchronized PreferenceUtil getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app)
            sInstance = new PreferenceUtil(app);
        return sInstance;
    }

    public String getMobile() {
        // An empty string, not null, comes back when nothing has been saved, so callers can test
        // for emptiness without a null check.
        return sp.getString("mobile", "");
    }

    public void setMobile(String value) {
        sp.edit().putString("mobile", value).apply();
    }

    public String getPassword() {
        return sp.getString("password", "");
    }

    public void setPassword(String value) {
        sp.edit().putString("password", value).apply();
    }

    public String getUserName() {
        return sp.getString("userName", "");
    }

    public void setUserName(String value) {
        sp.edit().putString("userName", value).apply();
    }

    public String getAvatar() {
        return sp.getString("avatar", "");
    }

    public void setAvatar(String value) {
        sp.edit().putString("avatar", value).apply();
    }

    public String getBirthday() {
        return sp.getString("birthday", "");
    }

    public void setBirthday(String value) {
        sp.edit().putString("birthday", value).apply();
    }

    public String getGender() {
        return sp.getString("gender", "");
    }

    public void setGender(String value) {
        sp.edit().putString("gender", value).apply();
    }

    /**
     * "id" and "userid" are separate keys and are stored independently of each other.
     */
    public String getId() {
        return sp.getString("id", "");
    }

    public void setId(String value) {
        sp.edit().putString("id", value).apply();
    }

    public String getIntegration() {
        return sp.getString("integration", "");
    }

    public void setIntegration(String value) {
        sp.edit().putString("integration", value).apply();
    }

    public String getFans() {
        return sp.getString("fans", "");
    }

    public void setFans(String value) {
        sp.edit().putString("fans", value).apply();
    }

    public String getFollow() {
        return sp.getString("follow", "");
    }

    public void setFollow(String value) {
        sp.edit().putString("follow", value).apply();
    }

    public String getCity() {
        return sp.getString("city", "");
    }

    public void setCity(String value) {
        sp.edit().putString("city", value).apply();
    }

    public String getUserid() {
        return sp.getString("userid", "");
    }

    public void setUserid(String value) {
        sp.edit().putString("userid", value).apply();
    }

    public String getCover() {
        return sp.getString("cover", "");
    }

    public void setCover(String value) {
        sp.edit().putString("cover", value).apply();
    }

    public String getGalleryName() {
        return sp.getString("galleryName", "");
    }

    public void setGalleryName(String value) {
        sp.edit().putString("galleryName", value).apply();
    }

    public String getGalleryId() {
        return sp.getString("galleryId", "");
    }

    public void setGalleryId(String value) {
        sp.edit().putString("galleryId", value).apply();
    }

    /**
     * Stored for completeness; no getter exists for this key or the four keys that follow.
     */
    public void setCreateAt(String value) {
        sp.edit().putString("createAt", value).apply();
    }

    public void setLoginTime(String value) {
        sp.edit().putString("loginTime", value).apply();
    }

    public void setUpdateAt(String value) {
        sp.edit().putString("updateAt", value).apply();
    }

    public void setIp(String value) {
        sp.edit().putString("ip", value).apply();
    }

    public void setStatus(String value) {
        sp.edit().putString("status", value).apply();
    }

    public boolean getLoginStatus() {
        // Defaults to false, so a fresh install reads as logged out until setLoginStatus(true) is
        // called.
        return sp.getBoolean("loginStatus", false);
    }

    public void setLoginStatus(boolean value) {
        sp.edit().putBoolean("loginStatus", value).apply();
    }

    public boolean getHasGallery() {
        // This flag and the two below also default to false when never written.
        return sp.getBoolean("hasGallery", false);
    }

    public void setHasGallery(boolean value) {
        sp.edit().putBoolean("hasGallery", value).apply();
    }

    public boolean getPush() {
        return sp.getBoolean("push", false);
    }

    public void setPush(boolean value) {
        sp.edit().putBoolean("push", value).apply();
    }

    public boolean getSign() {
        return sp.getBoolean("sign", false);
    }

    public void setSign(boolean value) {
        sp.edit().putBoolean("sign", value).apply();
    }
}
