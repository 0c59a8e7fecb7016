/*
 * Holds app-wide static state: the last known location, the login flag, the screen width, the
 * current user, and two activity lists that screens fill and finish as groups. onCreate
 * initialises Fresco, records the screen width in pixels and starts location tracking.
 */
package application;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.facebook.drawee.backends.pipeline.Fresco;

import entity.UserBean;

import java.util.ArrayList;
import java.util.List;

public class KShireApplication extends Application {
    //当前位置
    public static double mLat;
    public static double mLng;
    public static boolean isLogin = false;
    public static int screenWidth;
    //登录、注册页面,登录成功后一起关闭
    public static List<Activity> activityList = new ArrayList<>();
    //找回密码页面,设置新密码后一起关闭
    public static List<Activity> setPasswordList = new ArrayList<>();
    public static UserBean userBean;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        initLocation();
    }

    /**
     * 取最后已知的位置,并监听之后的定位; 没有定位权限时什么也不做
     */
    public void initLocation() {
        // Listener for location fixes; every fix it receives overwrites mLat and mLng.
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mLat = location.getLatitude();
                mLng = location.getLongitude();
            }
        };
        try {
            Location last = null;
            // Among the enabled providers, the last-known fix with the largest getTime is kept,
            // and each provider also asks for updates at most every 60000 ms or every 100 m.
            // Example: a GPS fix at time 5000 and a network fix at time 8000 gives the network
            // fix.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime()))
                    last = location;
                manager.requestLocationUpdates(provider, 60000, 100, listener);
            }
            // Seeds the coordinates at once from the newest fix. When no provider has a fix, both
            // stay at 0.0 until the first update arrives.
            if (last != null)
                listener.onLocationChanged(last);
        } catch (SecurityException e) {
            //没有定位权限
        }
    }
}
