// Stand-in for the Umeng share SDK's UMImage: the picture of a share (not sent anywhere).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public UMImage(Context context, int resId) {
    }
}
