/*
 * Runs the screen for creating or editing a work entry. The user picks a cover photo with the
 * camera or from the album, enters a name and description, can record a voice clip of up to about
 * a minute, picks a location and sets whether the work is shown in the gallery. When the intent
 * carries extras, the WorksBean in the "model" extra fills the form and OK posts to the update
 * endpoint; otherwise OK posts to the add endpoint. Several fields are shared across the flow:
 * imageUrl holds the chosen photo, seconds holds the recording length and doubles as the "new clip
 * exists" flag, and isShow holds the gallery flag. A successful publish posts "uploadSuccess" on
 * EventBus and closes the screen.
 */
package activity.meseurm;

import Utils.PreferenceUtil;
import Utils.ToastUtil;

import activity.BaseActivity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jz.shire.HttpUrl;
import com.jz.shire.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zcw.togglebutton.ToggleButton;

import de.greenrobot.event.EventBus;

import entity.LocationBean;
import entity.WorksBean;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.impl.components.camera.TuCameraFragment;
import org.lasque.tusdk.impl.components.camera.TuCameraOption;
import org.lasque.tusdk.impl.components.edit.TuEditTurnAndCutFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.TuSdkHelperComponent;

import widght.ActionSheet;
import widght.NumberProgressBar;

/**
 * Acts as the listener for the photo-source sheet, the camera result and playback completion. The
 * rotate-and-cut callbacks below are empty, so any image edited there reaches this screen only
 * through the multi-edit delegate.
 */
public class PublishActivity extends BaseActivity
        implements ActionSheet.ActionSheetListener, TuCameraFragment.TuCameraFragmentDelegate,
        TuEditTurnAndCutFragment.TuEditTurnAndCutFragmentDelegate, MediaPlayer.OnCompletionListener {
    @ViewInject(R.id.rlVoice)
    private RelativeLayout rlVoice;
    @ViewInject(R.id.tvOk)
    private TextView tvOk;
    @ViewInject(R.id.ivLogo)
    private SimpleDraweeView ivLogo;
    @ViewInject(R.id.etName)
    private EditText etName;
    @ViewInject(R.id.etIntroduce)
    private EditText etIntroduce;
    @ViewInject(R.id.toggleButton)
    private ToggleButton toggleButton;
    @ViewInject(R.id.ivArrow)
    private ImageView ivArrow;
    @ViewInject(R.id.llPublish)
    private LinearLayout mLlPublish;
    @ViewInject(R.id.ivVoice)
    private ImageView ivVoice;
    /**
     * Taken from ivVoice after flame_anim is set as its image. Playback starts it, and both
     * completion and delete stop it.
     */
    private AnimationDrawable animationDrawable; // 帧动画
    /**
     * Reassigned from the recording popup each time the popup opens, so the handler only touches
     * it after showVoicePopu has run.
     */
    private NumberProgressBar tvLine;
    private TextView tvTime;
    @ViewInject(R.id.tvSeconds)
    private TextView tvSeconds;
    @ViewInject(R.id.ivDelete)
    private ImageView ivDelete;
    @ViewInject(R.id.tvLocation)
    private TextView tvLocation;
    /**
     * Local path of a newly chosen cover photo. An empty string means no new image, so add and
     * update attach "images" only when it is non-empty.
     */
    private String imageUrl = "";
    /**
     * Sent as addtoGallery, where 1 shows the work in the gallery and 0 does not.
     */
    private int isShow;
    /**
     * Counts one-second timer ticks during recording. Any nonzero value makes add and update
     * attach the clip at FileName, and delete, cancel and opening a new popup reset it to 0.
     */
    private int seconds = 0;
    /**
     * A new Timer is created for each popup, because a cancelled Timer cannot schedule again.
     */
    Timer timer;
    /**
     * True while the popup's button is in its recording state, so the second press stops the
     * recording.
     */
    boolean isClick = false;
    WorksBean mWorkBean; // 传入bean
    PreferenceUtil _pref;
    /**
     * Fixed recording path on external storage, so each new recording overwrites the previous
     * clip.
     */
    private String FileName = null;

    private MediaPlayer mPlayer = null;
    private MediaRecorder mRecorder = null;

    /**
     * Created before each camera or album flow; openEditMultiple uses its activity when there is
     * no last fragment.
     */
    TuSdkHelperComponent componentHelper;

    /**
     * Built on the activity's thread, so handleMessage runs on the UI thread, while the Timer
     * thread only bumps seconds and sends message 1.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The bar advances once per tick even on the tick where the timer is cancelled.
                tvLine.incrementProgressBy(1);
                // Tick 61 only cancels the timer; the recorder keeps running until the user
                // presses stop or cancel.
                if (seconds == 61) {
                    timer.cancel();
                } else {
                // For example, 5 gives "00:05/01:00", 42 gives "00:42/01:00" and 60 gives "01:00".
                if (seconds < 10) {
                    tvTime.setText("00:0" + seconds + "/01:00");
                } else if (seconds >= 10&&seconds<60) {
                    tvTime.setText("00:" + seconds + "/01:00");
                }else{
                    tvTime.setText("01:00");
                }
            }}
        }
    };

    /**
     * Sets up the layout, chooses edit or create mode and wires the gallery toggle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        // View fields marked with @ViewInject are null until this injection runs, so it must come
        // before initView.
        ViewUtils.inject(this);
        FileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        FileName += "/audiorecord.3gp";
        // Extras mean edit mode, and the same test later chooses update over add.
        if (getIntent() != null && getIntent().getExtras() != null) {
            initView();
        }
        // Must be set before initToggleButton and the toggle listener, which both read it.
        _pref = PreferenceUtil.getInstance(this);
        // In create mode the toggle starts from whether the user already has a gallery.
        if (mWorkBean==null){
            initToggleButton();
        }
        toggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (on) {
                    // Turning the toggle on is allowed only when a gallery exists; otherwise the
                    // dialog offers to create one and the toggle is forced back off.
                    if (_pref.getHasGallery()) {
                        isShow = 1; // 公开展示
                    } else {
                        showDialog();
                        toggleButton.setToggleOff();
                    }
                } else {
                    isShow = 0;
                }
            }
        });
        // Registers so location picks arrive in onEventMainThread; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Fills the form from the passed WorksBean. The cover URL is the image host prefix plus the
     * first image's full path and name, so the bean must carry at least one image.
     */
    private void initView() {
        mWorkBean = (WorksBean) getIntent().getSerializableExtra("model");
        ivLogo.setImageURI(Uri.parse(
                "http://img.example/" + mWorkBean.getImages()[0].getFull_path() + "/" + mWorkBean.getImages()[0].getName()));
        etName.setText(mWorkBean.getName());
        etIntroduce.setText(mWorkBean.getDescription());
        tvLocation.setText(mWorkBean.getAddress() == null ? "" : mWorkBean.getAddress());
        // A saved recording shows the voice row and hides the arrow. seconds stays 0, so tapping
        // the row plays the saved remote clip, not FileName.
        if (mWorkBean.getRecord() != null && mWorkBean.getRecord().length() != 0) {
            ivArrow.setVisibility(View.GONE);
            ivDelete.setVisibility(View.VISIBLE);
            rlVoice.setVisibility(View.VISIBLE);
        }
        // The saved gallery flag wins over the preference default, with "1" meaning on.
        if (mWorkBean.getAddtoGallery().equals("1")) {
            isShow=1;
            toggleButton.setToggleOn();
        } else {
            isShow=0;
            toggleButton.setToggleOff();
        }
    }

    private void initToggleButton() {
        if (_pref.getHasGallery()) {
            toggleButton.setToggleOn();
            isShow=1;
        } else {
            toggleButton.setToggleOff();
            isShow=0;
        }
    }

    /**
     * Only the positive button opens AddMeseurmActivity; cancel just closes the dialog.
     */
    private void showDialog() {
        new MaterialDialog.Builder(this).positiveText("前往").content("您还未创建展馆,不能加入展示,是否前往创建?")
                .negativeText("取消")
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (which.name().equals("POSITIVE")) {
                            Intent intent = new Intent(PublishActivity.this, AddMeseurmActivity.class);
                            startActivity(intent);
                        }
                    }

                }).show();
    }

    @OnClick({R.id.ivLogo, R.id.tvCancel, R.id.tvOk, R.id.llRecord, R.id.rlVoice, R.id.ivDelete, R.id.llLocation})
    private void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.ivLogo:
                // The sheet's iOS-style theme is applied to the activity before the sheet is
                // built.
                setTheme(R.style.ActionSheetStyleiOS7);
                ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("取消")
                        .setOtherButtonTitles("拍照", "从相册选择").setCancelableOnTouchOutside(true).setListener(this).show();
                break;
            case R.id.tvCancel:
                finish();
                break;
            case R.id.tvOk:
                // Disabling the button blocks a double submit. The failure and "not success" paths
                // enable it again.
                tvOk.setEnabled(false);
                tvOk.setText("发布中...");
                if (getIntent() != null && getIntent().getExtras() != null) {
                    updateProject();
                } else {
                    uploadProject();
                }
                break;
            case R.id.llRecord:
                // The recorder opens only while no clip is attached, which is what the visible
                // arrow signals.
                if (ivArrow.getVisibility() == View.VISIBLE) {
                    showVoicePopu();
                }
                break;
            case R.id.rlVoice:
                // In create mode, or after a new recording, the local clip at FileName is played.
                if (mWorkBean==null || seconds != 0){
                    mPlayer = new MediaPlayer();
                    mPlayer.setOnCompletionListener(this);
                    ivVoice.setImageResource(R.drawable.flame_anim);
                    animationDrawable = (AnimationDrawable) ivVoice.getDrawable();
                    try {
                        animationDrawable.start();
                        mPlayer.setDataSource(FileName);
                        mPlayer.prepare();
                        mPlayer.start();
                    } catch (IOException e) {
                        Log.e("dd", "播放失败");
                    }
                    return;
                }
                // In edit mode a tap during playback stops it and restarts the saved clip from its
                // cached copy.
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.stop();
                    mPlayer = new MediaPlayer();
                    mPlayer.setOnCompletionListener(this);
                    String filePath = Environment.getExternalStorageDirectory() + "/shire/";
                    // The cache name is the last path segment of the record, for example
                    // "a/b/c.amr" gives "c.amr" under the external "shire" folder.
                    String fileName = mWorkBean.getRecord().substring(mWorkBean.getRecord().lastIndexOf("/") + 1,
                            mWorkBean.getRecord().length());
                    File file = new File(filePath + fileName);
                    // A missing cache file is created empty and then downloaded. The download's
                    // success callback clicks this row again so the clip plays.
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        download(filePath + fileName, mWorkBean);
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
                    return;
                }
                // In edit mode with nothing playing, the animation drawable is set up here, and
                // the cached saved clip is played or downloaded first.
                mPlayer = new MediaPlayer();
                mPlayer.setOnCompletionListener(this);
                ivVoice.setImageResource(R.drawable.flame_anim);
                animationDrawable = (AnimationDrawable) ivVoice.getDrawable();
                String filePath = Environment.getExternalStorageDirectory() + "/shire/";
                String fileName = mWorkBean.getRecord().substring(mWorkBean.getRecord().lastIndexOf("/") + 1,
                        mWorkBean.getRecord().length());
                File file = new File(filePath + fileName);
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    download(filePath + fileName, mWorkBean);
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
                return;
            // Hides the voice row and zeroes seconds, so no new clip is attached. In edit mode the
            // hidden row makes updateProject send record_del.
            case R.id.ivDelete:
                ivArrow.setVisibility(View.VISIBLE);
                ivDelete.setVisibility(View.GONE);
                rlVoice.setVisibility(View.GONE);
                seconds = 0;
                // animationDrawable is assigned on every path that creates mPlayer, so a non-null
                // player means it can be stopped.
                if (mPlayer != null) {
                    animationDrawable.stop();
                }
                break;
            // The chosen location comes back as a LocationBean event, not as an activity result.
            case R.id.llLocation:
                Intent intent = new Intent(this, LocationActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Fetches the saved record from the image host into the given cache path.
     */
    private void download(String file, WorksBean bean) {
        HttpUtils http = new HttpUtils();
        http.download("http://img.example/" + bean.getRecord(), file, true,
                true, new RequestCallBack<File>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        // Replays only if the voice row is still visible, so a clip deleted during
                        // the download is not played.
                        if (rlVoice.isShown()) rlVoice.performClick();// 下载完成后播放
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Removing the file on failure lets the next tap see it missing and
                        // download again.
                        new File(file).delete();
                    }
                });
    }

    /**
     * Shows a full-screen recording popup. It resets seconds, the timer and isClick so each popup
     * starts a fresh recording.
     */
    private void showVoicePopu() {
        seconds = 0;
        timer = new Timer();
        isClick = false;
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.voice_popu, null);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        final ImageView ivDisk = (ImageView) view.findViewById(R.id.ivDisk);
        final Button btnBegin = (Button) view.findViewById(R.id.btnBegin);
        tvLine = (NumberProgressBar) view.findViewById(R.id.tvLine);
        tvTime = (TextView) view.findViewById(R.id.tvTime);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mLlPublish, Gravity.CENTER, 0, 0);
        View content = view.findViewById(R.id.llContent);
        content.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_in_from_top));
        // Tapping the backdrop cancels: it stops recording, discards the clip by zeroing seconds
        // and leaves the voice row hidden.
        view.findViewById(R.id.llPopu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRecord();
                seconds = 0;
                timer.cancel();
                popupWindow.dismiss();
            }
        });
        btnBegin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first press starts the spinning disk, the recorder and a timer that ticks
                // every 1000 ms after a 1000 ms delay.
                if (!isClick) {
                    isClick = true;
                    btnBegin.setText("结束录音");
                    btnBegin.setSelected(true);
                    Animation anim = AnimationUtils.loadAnimation(PublishActivity.this, R.anim.rotate_anim);
                    anim.setInterpolator(new LinearInterpolator());
                    ivDisk.startAnimation(anim);
                    startRecord();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            seconds++;
                            handler.sendEmptyMessage(1);
                        }
                    }, 1000, 1000);

                } else {
                    // The second press shows the length, for example 12＇, reveals the voice row,
                    // then stops the recorder and timer and closes the popup.
                    tvSeconds.setText(seconds + "＇");
                    ivDelete.setVisibility(View.VISIBLE);
                    rlVoice.setVisibility(View.VISIBLE);
                    ivArrow.setVisibility(View.GONE);
                    stopRecord();
                    popupWindow.dismiss();
                    timer.cancel();
                }
            }
        });
        // These flags are set after the popup is shown, and update applies them to the visible
        // window.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    /**
     * Records microphone audio as AMR-NB in 3GP at FileName, but only when external storage is
     * mounted. The setters follow MediaRecorder's required order: source, format, encoder, file,
     * prepare, then start.
     */
    private void startRecord() {
        String state = android.os.Environment.getExternalStorageState();
        if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
            if (mRecorder == null) {
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 设置音频源
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);// 设置输出格式
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);// 设置编码方式
                mRecorder.setOutputFile(FileName); // 设置输出文件的路径
                try {
                    mRecorder.prepare();// 准备
                    mRecorder.start();// 开始记录
                } catch (IllegalStateException e) {
                    System.out.print(e.getMessage());
                } catch (IOException e) {
                    System.out.print(e.getMessage());
                }
            } else {
                // Any recorder left from an earlier start is stopped and released before a new one
                // is made.
                stopRecord();
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 设置音频源
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);// 设置输出格式
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);// 设置编码方式
                mRecorder.setOutputFile(FileName); // 设置输出文件的路径
                try {
                    mRecorder.prepare();// 准备
                    mRecorder.start();// 开始记录
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Stops and releases the recorder and leaves the field null; calling it with no recorder does
     * nothing.
     */
    private void stopRecord() {
        if (mRecorder != null) {
            try {
                // stop throws IllegalStateException when the recorder never started, for example
                // after a failed prepare. A fresh recorder is then made only so that release below
                // has an object.
                mRecorder.stop();// 停止记录
            } catch (IllegalStateException e) {
                mRecorder = null;
                mRecorder = new MediaRecorder();
            }
            mRecorder.release();// 释放资源
            mRecorder = null;
        }
    }

    /**
     * Posts a multipart add request. The text fields are always sent, the cover only when imageUrl
     * is set, and the clip only when seconds is nonzero.
     */
    private void uploadProject() {
        RequestParams _params = new RequestParams();
        _params.addBodyParameter("name", etName.getText().toString());
        _params.addBodyParameter("description", etIntroduce.getText().toString());
        if (imageUrl.length() != 0) {
            _params.addBodyParameter("images", new File(imageUrl));
        }
        if (seconds != 0) {
            _params.addBodyParameter("record", new File(FileName));
        }
        _params.addBodyParameter("address", tvLocation.getText().toString());
        _params.addBodyParameter("addtoGallery", isShow + "");
        HttpUtils _http = new HttpUtils();
        // 设置缓存有效期
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/collections/add", _params,
                new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    // Success is the string "true". Any other value shows the server's "details"
                    // text and restores the button.
                    if (jsonObject.getString("success").equals("true")) {
                        EventBus.getDefault().post("uploadSuccess");
                        finish();
                    } else {
                        tvOk.setEnabled(true);
                        tvOk.setText("发布");
                        ToastUtil.showToast(PublishActivity.this, jsonObject.getString("details"));
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa", s);
                tvOk.setEnabled(true);
                tvOk.setText("发布");
                ToastUtil.showToast(PublishActivity.this, "网络不稳定");
            }
        });
    }

    /**
     * Same as uploadProject but sends the work id to the update endpoint and can ask for the saved
     * clip to be removed.
     */
    private void updateProject() {
        RequestParams _params = new RequestParams();
        _params.addBodyParameter("id", mWorkBean.getId());
        _params.addBodyParameter("name", etName.getText().toString());
        _params.addBodyParameter("description", etIntroduce.getText().toString());
        if (!imageUrl.equals("")) {
            _params.addBodyParameter("images", new File(imageUrl));
        }
        if (seconds != 0) {
            _params.addBodyParameter("record", new File(FileName));
        }
        // record_del is sent only when the work had a saved clip and the voice row is hidden. For
        // example, deleting without re-recording sends record_del=1 and no record, while deleting
        // and recording again shows the row, so only the new record is sent.
        if (getIntent() != null && getIntent().getExtras() != null && mWorkBean.getRecord() != null && mWorkBean.getRecord().length() != 0
                && rlVoice.getVisibility() == View.GONE) {
            _params.addBodyParameter("record_del", "1");
        }
        _params.addBodyParameter("address", tvLocation.getText().toString());
        _params.addBodyParameter("addtoGallery", isShow + "");
        HttpUtils _http = new HttpUtils();
        // 设置缓存有效期
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/collections/update", _params,
                new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("success").equals("true")) {
                        EventBus.getDefault().post("uploadSuccess");
                        finish();
                    } else {
                        tvOk.setEnabled(true);
                        tvOk.setText("发布");
                        ToastUtil.showToast(PublishActivity.this, jsonObject.getString("details"));
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa", s);
                tvOk.setEnabled(true);
                tvOk.setText("发布");
                ToastUtil.showToast(PublishActivity.this, "网络不稳定");
            }
        });
    }

    /**
     * On each touch-down outside the focused text field the keyboard is hidden. The event is still
     * passed on, so the tapped view also gets it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * window bounds. For a field at left 0, top 200 with size 500×100, a touch at y 350 returns
     * true and y 250 returns false; touches exactly on an edge count as outside.
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    }

    /**
     * Index 0 is "拍照" and opens the camera; any other index opens the album.
     */
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        if (index == 0) {
            showCameraOption();
        } else {
            showPhoto();
        }
    }

    /**
     * The captured file becomes the new cover; it is stored in imageUrl, previewed via a file URI,
     * and the camera is closed.
     */
    @Override
    public void onTuCameraFragmentCaptured(TuCameraFragment tuCameraFragment, TuSdkResult tuSdkResult) {
        if (tuSdkResult != null) {
            imageUrl = tuSdkResult.imageSqlInfo.path;
            ivLogo.setImageURI(Uri.parse("file://" + imageUrl));
            tuCameraFragment.hubDismissRightNow();
            tuCameraFragment.dismissActivityWithAnim();
        }
    }

    @Override
    public boolean onTuCameraFragmentCapturedAsync(TuCameraFragment tuCameraFragment, TuSdkResult tuSdkResult) {
        return false;
    }

    @Override
    public void onTuAlbumDemand(TuCameraFragment tuCameraFragment) {
    }

    @Override
    public void onTuEditTurnAndCutFragmentEdited(TuEditTurnAndCutFragment tuEditTurnAndCutFragment,
                                                 TuSdkResult tuSdkResult) {
    }

    @Override
    public boolean onTuEditTurnAndCutFragmentEditedAsync(TuEditTurnAndCutFragment tuEditTurnAndCutFragment,
                                                         TuSdkResult tuSdkResult) {
        return false;
    }

    @Override
    public void onComponentError(TuFragment tuFragment, TuSdkResult tuSdkResult, Error error) {
    }

    /**
     * The output size of 1440×1920 matches the 0.75 view ratio, since 1440/1920 = 0.75. Photos are
     * also saved to the album, and filters are on with no online, history or config options.
     */
    private void showCameraOption() {
        TuCameraOption option = new TuCameraOption();
        option.setSaveToAlbum(true);
        option.setOutputSize(new TuSdkSize(1440, 1920));
        option.setEnableFilters(true);
        option.setShowFilterDefault(true);
        option.setEnableFilterConfig(false);
        option.setSaveLastFilter(false);
        option.setAutoSelectGroupDefaultFilter(true);
        option.setEnableFiltersHistory(false);
        option.setEnableOnlineFilter(false);
        option.setDisplayFiltersSubtitles(true);
        option.setCameraViewRatio(0.75f);
        option.setEnableLongTouchCapture(true);
        TuCameraFragment fragment = option.fragment();
        fragment.setDelegate(this);
        componentHelper = new TuSdkHelperComponent(this);
        componentHelper.presentModalNavigationActivity(fragment, true);
    }

    /**
     * The helper is created first because openEditMultiple needs its activity when the album
     * returns no fragment.
     */
    private void showPhoto() {
        componentHelper = new TuSdkHelperComponent(this);
        TuSdkGeeV1.albumCommponent(this, new TuSdkComponent.TuSdkComponentDelegate() {
            public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                openEditMultiple(result, error, lastFragment);
            }
        }).showComponent();
    }

    /**
     * Opens the multi-edit component on the album result only when there is a result and no error.
     * It is hosted on the last fragment when one exists and otherwise on the helper's activity.
     */
    private void openEditMultiple(TuSdkResult result, Error error, TuFragment lastFragment) {
        if (result != null && error == null) {
            TuSdkComponent.TuSdkComponentDelegate delegate = new TuSdkComponent.TuSdkComponentDelegate() {
                @Override
                public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                    TLog.d("onEditMultipleComponentReaded: %s | %s", result, error);
                    // The edited file replaces imageUrl and the preview, so it is what add or
                    // update uploads.
                    imageUrl = result.imageSqlInfo.path;
                    ivLogo.setImageURI(Uri.parse("file://" + imageUrl));
                }
            };

            TuEditMultipleComponent component =null;
            if (lastFragment==null){
                component = TuSdkGeeV1.editMultipleCommponent(componentHelper.activity(),
                        delegate);
            }else{
                component = TuSdkGeeV1.editMultipleCommponent(lastFragment,
                        delegate);
            }
            component
                    // 组件图片输入源
                    .setImage(result.image)
                            // 组件图片输入源信息（可选）
                    .setImageSqlInfo(result.imageSqlInfo)
                            // 组件图片临时文件路径（可选）
                    .setTempFilePath(result.imageFile)
                            // 配置完成或取消操作后是否关闭组件控制器（可选）
                    .setAutoDismissWhenCompleted(true)
                            // 调用组件
                    .showComponent();
        }
    }

    /**
     * Unregisters from EventBus and releases any player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
        }
    }

    /**
     * EventBus calls methods named onEventMainThread on the UI thread for each posted
     * LocationBean, so the text can be set directly.
     */
    public void onEventMainThread(LocationBean bean) {
        tvLocation.setText(bean.getArea());
    }

    /**
     * When playback ends, the animation stops and the static v_3 icon is restored.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mPlayer != null) {
            animationDrawable.stop();
            ivVoice.setImageResource(R.mipmap.v_3);
        }
    }
}
