// Stand-in for the Umeng share SDK's ShareAction (a share service, not rebuilt): open() lists the
// platforms; picking one shows a toast with what would be shared (title and link).
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA[] platforms = new SHARE_MEDIA[0];
    private String title = "";
    private String url = "";

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        platforms = list;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withText(String text) {
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        this.url = url;
        return this;
    }

    public void open() {
        String[] names = new String[platforms.length];
        for (int i = 0; i < names.length; i++) names[i] = platforms[i].label;
        new AlertDialog.Builder(activity).setTitle("分享到").setItems(names, (dialog, which) ->
                Toast.makeText(activity, "分享到" + names[which] + "：" + title + " " + url, Toast.LENGTH_LONG).show())
                .show();
    }
}
