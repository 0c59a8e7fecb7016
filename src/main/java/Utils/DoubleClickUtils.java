/*
 * Debounces clicks app-wide through one static timestamp that every caller shares.
 */
package Utils;

//防止按钮快速点击
public class DoubleClickUtils {
    private static long mLastClickTime;

    public static boolean isFastClick(){
        long currentTime = System.currentTimeMillis();
        long time = currentTime -mLastClickTime;
        // A fast click does not move the timestamp: clicks at t, t+600 and t+1100 ms return false,
        // true, false.
        if (0 < time && time < 1000) {
            return true;
        }else{
            mLastClickTime = currentTime;
            return false;
        }
    }
}
