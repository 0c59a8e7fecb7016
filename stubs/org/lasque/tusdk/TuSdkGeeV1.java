// Stand-in for TuSDK's TuSdkGeeV1 entry point: the album hands the newest picture of the device's
// pictures folder to its delegate (or an Error when there is none); the multiple editor returns its input.
package org.lasque.tusdk;

import android.app.Activity;
import android.os.Environment;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent;

import java.io.File;

public class TuSdkGeeV1 {
    public static TuSdkComponent albumCommponent(Activity activity, final TuSdkComponent.TuSdkComponentDelegate delegate) {
        return new TuSdkComponent() {
            @Override
            public void showComponent() {
                File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
                File newest = null;
                for (File f : files == null ? new File[0] : files) {
                    String name = f.getName().toLowerCase();
                    boolean picture = name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
                    if (f.isFile() && picture && (newest == null || f.lastModified() > newest.lastModified())) newest = f;
                }
                if (newest == null) {
                    delegate.onComponentFinished(null, new Error("相册中没有图片"), null);
                    return;
                }
                TuSdkResult result = new TuSdkResult();
                result.imageSqlInfo = new TuSdkResult.ImageSqlInfo();
                result.imageSqlInfo.path = newest.getPath();
                result.imageFile = newest;
                delegate.onComponentFinished(result, null, null);
            }
        };
    }

    public static TuEditMultipleComponent editMultipleCommponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate) {
        return new TuEditMultipleComponent(delegate);
    }

    public static TuEditMultipleComponent editMultipleCommponent(TuFragment fragment, TuSdkComponent.TuSdkComponentDelegate delegate) {
        return new TuEditMultipleComponent(delegate);
    }
}
