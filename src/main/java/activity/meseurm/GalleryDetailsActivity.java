/*
 * Shows one artwork passed as the "model" intent extra: its name, story text, first image,
 * creation date and address, plus an optional voice recording. The recording is cached as a file
 * named after the last path segment under a "shire" folder on external storage. A tap plays the
 * cached file. If the file is not there, the tap creates an empty file, downloads into it, and on
 * success clicks the voice icon again so the normal path plays it. mPlayer is replaced on every
 * tap, and the animation on ivVoice runs while audio plays until onCompletion swaps in a static
 * icon.
 */
package activity.meseurm;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jz.shire.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import entity.WorksBean;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 美术馆互动页面
 */
public class GalleryDetailsActivity extends Activity implements MediaPlayer.OnCompletionListener {
    @ViewInject(R.id.ivVoice)
    private ImageView ivVoice;
    PhotoViewAttacher mAttacher;
    @ViewInject(R.id.image)
    private PhotoView image;
    private BitmapUtils bitmapUtils;
    WorksBean mWorkBean;
    @ViewInject(R.id.tvName)
    private TextView mTvName;
    @ViewInject(R.id.tvTime)
    private TextView mTvTime;
    @ViewInject(R.id.tvContent)
    private TextView mTvContent;
    @ViewInject(R.id.tvAddress)
    private TextView mTvAddress;
    @ViewInject(R.id.ivBack)
    private ImageView ivBack;
    /**
     * Null until the first tap on the voice icon. Each tap releases the current player and creates
     * a new one.
     */
    private MediaPlayer mPlayer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_details);
        ViewUtils.inject(this);
        // The extra must be a WorksBean. The code below reads index 0 of getImages and calls
        // methods on getRecord, so the model needs at least one image and a non-null record.
        mWorkBean = (WorksBean) getIntent().getSerializableExtra("model");
        mTvName.setText(mWorkBean.getName());
        mTvContent.setText("#创作故事#" + mWorkBean.getDescription());

        bitmapUtils = new BitmapUtils(this);
        // The image URL is the image host followed by the image's full path, a slash and its file
        // name.
        bitmapUtils.display(image, "http://img3.example/" + mWorkBean.getImages()[0].getFull_path() + "/" + mWorkBean.getImages()[0].getName());
        Date date = null;
        try {
            // Parsing reads only the leading yyyy-MM-dd and ignores any text after it, so the
            // label shows the date part alone.
            date = new SimpleDateFormat("yyyy-MM-dd").parse(mWorkBean.getCreated_at());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String mTime = new SimpleDateFormat("yyyy-MM-dd").format(date);
        mTvTime.setText(mTime);
        mTvAddress.setText(mWorkBean.getAddress() == null ? "" : mWorkBean.getAddress());
        String filePath = Environment.getExternalStorageDirectory() + "/shire/";
        // Takes the text after the last "/" of the record path, e.g. "rec/v1.mp3" gives "v1.mp3".
        // With no slash, lastIndexOf returns -1 and the whole string is used.
        String fileName = mWorkBean.getRecord().substring(mWorkBean.getRecord().lastIndexOf("/") + 1, mWorkBean.getRecord().length());
        File file = new File(filePath + fileName);
        // An empty record hides the icon. The download callback checks isShown, so a hidden icon
        // never auto-plays.
        if (mWorkBean.getRecord().length() == 0)
            ivVoice.setVisibility(View.GONE);
        ivVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap during playback restarts the audio from the start. The drawable is not
                // reset here because a playing state can only follow the other branch, which
                // already set the animation.
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = new MediaPlayer();
                    mPlayer.setOnCompletionListener(GalleryDetailsActivity.this);
                    animationDrawable = (AnimationDrawable) ivVoice.getDrawable();
                    String filePath = Environment.getExternalStorageDirectory() + "/shire/";
                    String fileName = mWorkBean.getRecord().substring(mWorkBean.getRecord().lastIndexOf("/") + 1, mWorkBean.getRecord().length());
                    File file = new File(filePath + fileName);
                    // When the file is missing, an empty file is created and the download targets
                    // that path. The tap returns without playing and leaves playback to the
                    // download callback.
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        download(filePath + fileName);
                        return;
                    }
                    try {
                        animationDrawable.start();
                        mPlayer.setDataSource(filePath + fileName);
                        mPlayer.prepare();
                        mPlayer.start();
                    } catch (IOException e) {
                        Log.e("dd", "播放失败");
                    }
                } else {
                    // Releases the idle previous player. It restores the animated drawable because
                    // onCompletion replaced it with a static image.
                    if (mPlayer != null) mPlayer.release();
                    mPlayer = new MediaPlayer();
                    mPlayer.setOnCompletionListener(GalleryDetailsActivity.this);
                    ivVoice.setImageResource(R.drawable.flame_anim);
                    animationDrawable = (AnimationDrawable) ivVoice.getDrawable();
                    String filePath = Environment.getExternalStorageDirectory() + "/shire/";
                    String fileName = mWorkBean.getRecord().substring(mWorkBean.getRecord().lastIndexOf("/") + 1, mWorkBean.getRecord().length());
                    File file = new File(filePath + fileName);
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        download(filePath + fileName);
                        return;
                    }
                    try {
                        // The animation starts before prepare, so if setDataSource or prepare
                        // throws, the failure is only logged.
                        animationDrawable.start();
                        mPlayer.setDataSource(filePath + fileName);
                        mPlayer.prepare();
                        mPlayer.start();
                    } catch (IOException e) {
                        Log.e("dd", "播放失败");
                    }
                }
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the last player created by a tap, if there was one.
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
        }
    }

    private void download(String file) {
        HttpUtils http = new HttpUtils();
        // The download URL is the same host as the images, followed by the record path.
        http.download("http://img3.example/" + mWorkBean.getRecord(),
                file,
                true, // 如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时将从新下载。
                true, // 如果从请求返回信息中获取到文件名，下载完成后自动重命名。
                new RequestCallBack<File>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        // Re-clicking runs the normal play path, which now finds the file. If the
                        // icon is not shown, for example when the record is empty, auto-play is
                        // skipped.
                        if (ivVoice.isShown()) ivVoice.performClick();// 下载完成后播放
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Deleting the file makes the next tap start a fresh download rather than
                        // try to play an empty or partial file.
                        new File(file).delete();
                    }
                });
    }

    /**
     * Taken from ivVoice in the click handler before playback starts, and stopped in onCompletion.
     */
    private AnimationDrawable animationDrawable;

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Completion can only follow a start made in the click handler, which assigns
        // animationDrawable first. Swapping in the static image here is why the next idle tap sets
        // the animation resource again.
        if (mPlayer != null) {
            animationDrawable.stop();
            ivVoice.setImageResource(R.mipmap.v_3);
        }
    }
}
