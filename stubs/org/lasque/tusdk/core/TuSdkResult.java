// Stand-in for TuSDK's TuSdkResult: the picture a component produced.
package org.lasque.tusdk.core;

import android.graphics.Bitmap;

import java.io.File;

public class TuSdkResult {
    public static class ImageSqlInfo {
        public String path;
    }

    public ImageSqlInfo imageSqlInfo;
    public Bitmap image;
    public File imageFile;
}
