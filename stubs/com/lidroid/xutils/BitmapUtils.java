// Stand-in for xUtils 2's BitmapUtils: downloads a picture off the main thread, decodes it with
// BitmapFactory and shows it in an ImageView on the main thread.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.net.URL;

public class BitmapUtils {
    public BitmapUtils(Context context) {
    }

    public void display(final ImageView view, final String url) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                byte[] data = HttpUtils.readAll(new URL(url).openStream());
                final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) main.post(() -> view.setImageBitmap(bitmap));
            } catch (Exception e) {
                // the view keeps what it shows
            }
        }).start();
    }
}
