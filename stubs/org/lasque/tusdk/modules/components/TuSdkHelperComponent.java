// Stand-in for TuSDK's TuSdkHelperComponent: presenting the camera "captures" at once, writing a
// solid-colour placeholder JPEG to external storage and handing it to the camera's delegate.
package org.lasque.tusdk.modules.components;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.components.camera.TuCameraFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TuSdkHelperComponent {
    private final Activity activity;

    public TuSdkHelperComponent(Activity activity) {
        this.activity = activity;
    }

    public Activity activity() {
        return activity;
    }

    /**
     * Ignores animated and opens no activity, unlike TuSDK, which shows the camera fragment
     * modally and calls the delegate only after the user shoots.
     */
    public void presentModalNavigationActivity(TuCameraFragment fragment, boolean animated) {
        File file = new File(Environment.getExternalStorageDirectory(), "camera_" + System.currentTimeMillis() + ".jpg");
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF5B8DD6);
        try {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException e) {
            fragment.getDelegate().onComponentError(fragment, null, new Error(e));
            return;
        }
        TuSdkResult result = new TuSdkResult();
        result.imageSqlInfo = new TuSdkResult.ImageSqlInfo();
        result.imageSqlInfo.path = file.getPath();
        result.imageFile = file;
        result.image = picture;
        fragment.getDelegate().onTuCameraFragmentCaptured(fragment, result);
    }
}
