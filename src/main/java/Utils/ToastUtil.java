/*
 * Shows a short toast from either a text string or a string resource, and does nothing when the
 * context is null.
 */
package Utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showToast(Context context, String text) {
        //页面已关闭时不再提示
        if (context != null)
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the same null guard as the text overload.
     */
    public static void showToast(Context context, int resId) {
        if (context != null)
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
