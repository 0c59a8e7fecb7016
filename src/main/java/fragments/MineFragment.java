/*
 * Shows the signed-in user's profile tab. Its views are filled from values cached in
 * PreferenceUtil, and that cache is refreshed from the server. The tab also lets the user sign in
 * for the day, change the avatar, or open related screens. getMyInfo fetches the profile,
 * setUserInfo writes it into _pref, and initView redraws from _pref, so the views only ever read
 * the preferences. An avatar change runs as a chain of activity results: camera or gallery, then
 * startPhotoZoom, then an optional crop, then savePicToSdcard writes tmpImage and uploadImage
 * posts that file. String events from EventBus trigger a redraw or a refetch between registration
 * in onCreateView and unregistration in onDestroy.
 */
package fragments;

import Utils.DateUtil;
import Utils.PreferenceUtil;
import Utils.ToastUtil;

import activity.BaseFragment;
import activity.meseurm.AddMeseurmActivity;
import activity.mine.AboutShireActivity;
import activity.mine.AttentionActivity;
import activity.mine.FansActivity;
import activity.mine.FeedBackActivity;
import activity.mine.MessageActivity;
import activity.mine.PersonalInfoActivity;
import activity.mine.ScoreActivity;
import activity.mine.SetActivity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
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

import de.greenrobot.event.EventBus;

import entity.UserBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import widght.ActionSheet;

/**
 * Implements ActionSheetListener so the avatar action sheet opened from ivLogo reports the chosen
 * button back to onOtherButtonClick.
 */
public class MineFragment extends BaseFragment implements ActionSheet.ActionSheetListener {

    @ViewInject(R.id.llInfo)
    private LinearLayout llInfo;
    @ViewInject(R.id.vLine)
    private View vLine;
    @ViewInject(R.id.ivLogo)
    private SimpleDraweeView ivLogo;
    @ViewInject(R.id.tvName)
    private TextView tvName;
    @ViewInject(R.id.tvAddress)
    private TextView tvAddress;
    @ViewInject(R.id.btnSign)
    private Button btnSign;
    @ViewInject(R.id.tvScore)
    private TextView tvScore;
    @ViewInject(R.id.tvInterest)
    private TextView tvInterest;
    @ViewInject(R.id.tvFans)
    private TextView tvFans;
    @ViewInject(R.id.tvMessageCount)
    private TextView tvMessageCount;


    String imgarr = "";
    /**
     * Profile cache that initView reads and setUserInfo and the network callbacks write; it is set
     * in onCreateView before any other use.
     */
    PreferenceUtil _pref;

    /**
     * NONE is compared with resultCode, not requestCode; its value 0 equals
     * Activity.RESULT_CANCELED, so a cancelled camera, picker or crop stops the flow.
     */
    public static final int NONE = 0;
    /**
     * Request codes that route onActivityResult: camera capture, gallery pick (then crop) and crop
     * result.
     */
    public static final int PHOTOHRAPH = 4;// 拍照
    public static final int PHOTOZOOM = 2; // 缩放
    public static final int PHOTORESOULT = 3;// 结果

    /**
     * One fixed file on external storage shared by the camera output, both save paths and the
     * upload, so each new avatar overwrites the previous one.
     */
    private String tmpImage = Environment.getExternalStorageDirectory() + "/te.jpg";

    public static final String IMAGE_UNSPECIFIED = "image/*";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View _view = inflater.inflate(R.layout.fragment_mine, null);
        // Injection must run before initView, because the @ViewInject fields stay null until it
        // fills them.
        ViewUtils.inject(this, _view);
        _pref = PreferenceUtil.getInstance(getActivity());
        initView();
        // Registration is what lets onEventMainThread receive messages, and it is paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
        // The request is asynchronous, so the cached values drawn by initView show first and are
        // replaced when setUserInfo redraws.
        getMyInfo();
        return _view;
    }

    private void initView() {
        // The label comes from the cached sign flag, which setUserInfo and signIn keep current.
        btnSign.setText(_pref.getSign() ? "今日已签" : "签到");
        tvScore.setText(_pref.getIntegration());
        tvInterest.setText(_pref.getFollow());
        tvFans.setText(_pref.getFans());
        // The cached avatar path is appended to the image host prefix; an empty path leaves only
        // the prefix.
        ivLogo.setImageURI(Uri.parse("http://img.app.example/" + _pref.getAvatar()));
        // The gallery flag decides between the full profile (name plus gender, age and city line)
        // and the mobile number alone.
        if (_pref.getHasGallery()) {
            // An empty user name falls back to the mobile number.
            if (_pref.getUserName().length() == 0) {
                tvName.setText(_pref.getMobile());
            } else {
                tvName.setText(_pref.getUserName());
            }
            tvAddress.setVisibility(View.VISIBLE);
            String sex;
            // A gender of "1" picks the first label, and any other value picks the second.
            if (_pref.getGender().equals("1")) {
                sex = "男";
            } else {
                sex = "女";
            }
            // The birthday must be in yyyy-MM-dd form; DateUtil.yearBetween turns it and today
            // into the age. If parsing fails, the line stays visible with its previous text.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = sdf.parse(_pref.getBirthday());
                int mAge = DateUtil.yearBetween(date, new Date());
                tvAddress.setText(sex + " · " + mAge + "岁" + " · " + _pref.getCity());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // Without a gallery, only the mobile number is shown and the detail line is removed
            // from the layout.
            tvName.setText(_pref.getMobile());
            tvAddress.setVisibility(View.GONE);
        }

    }

    /**
     * xUtils binds every listed view id to this one handler; most cases just open an activity,
     * while ivLogo, btnSign and llInfo do more.
     */
    @OnClick({R.id.llAttention, R.id.ivLogo, R.id.llScore, R.id.btnSign, R.id.llFans, R.id.llMessage, R.id.llInfo, R.id.llSet, R.id.llAbout, R.id.llFeedBack})
    private void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.llAttention:
                Intent intent = new Intent(getActivity(), AttentionActivity.class);
                startActivity(intent);
                break;
            case R.id.ivLogo:
                // The theme is set on the host activity before the sheet is built so the sheet
                // picks up that style; passing this as listener routes the choice to
                // onOtherButtonClick.
                getActivity().setTheme(R.style.ActionSheetStyleiOS7);
                ActionSheet.createBuilder(getActivity(), getChildFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("拍照", "从相册选择")
                        .setCancelableOnTouchOutside(true).setListener(this).show();
                break;
            case R.id.llScore:
                intent = new Intent(getActivity(), ScoreActivity.class);
                startActivity(intent);
                break;
            case R.id.btnSign:
                signIn();
                break;
            case R.id.llFans:
                intent = new Intent(getActivity(), FansActivity.class);
                startActivity(intent);
                break;
            case R.id.llMessage:
                intent = new Intent(getActivity(), MessageActivity.class);
                startActivity(intent);
                break;
            case R.id.llInfo:
                // Users with a gallery go to their personal info; others get a dialog offering to
                // create a gallery first.
                if (_pref.getHasGallery()) {
                    intent = new Intent(getActivity(), PersonalInfoActivity.class);
                    startActivity(intent);
                } else {
                    new MaterialDialog.Builder(getActivity())
                            .positiveText("前往")
                            .content("您还未创建展馆,是否前往创建?")
                            .negativeText("取消")
                            .backgroundColor(Color.WHITE)
                            .contentColor(getResources().getColor(R.color.rule_color))
                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // onAny fires for every button, so comparing the enum name
                                    // with "POSITIVE" keeps only the positive button.
                                    if (which.name().equals("POSITIVE")) {
                                        Intent intent = new Intent(getActivity(), AddMeseurmActivity.class);
                                        startActivity(intent);
                                    }
                                }
                            })
                            .show();
                }
                break;
            case R.id.llSet:
                intent = new Intent(getActivity(), SetActivity.class);
                startActivity(intent);
                break;
            case R.id.llAbout:
                intent = new Intent(getActivity(), AboutShireActivity.class);
                startActivity(intent);
                break;
            case R.id.llFeedBack:
                intent = new Intent(getActivity(), FeedBackActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread for posted Strings. "createMeseurm" and "update" only
     * redraw from the cache, while "login", "updateInfo" and "notify" refetch the profile. Other
     * strings are ignored.
     */
    public void onEventMainThread(String msg) {
        if (msg.equals("createMeseurm")) {
            initView();
        } else if (msg.equals("update")) {
            initView();
        } else if (msg.equals("login") || msg.equals("updateInfo") || msg.equals("notify")) {
            getMyInfo();
        }
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // Index 0 is the first other button (camera); any other index opens the gallery. The
        // camera writes its full image to te.jpg in external storage, the same path as tmpImage.
        if (index == 0) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Environment
                            .getExternalStorageDirectory(), "te.jpg")));
            startActivityForResult(intent, PHOTOHRAPH);
        } else {
            // The picker returns the chosen image's Uri in the result Intent, which PHOTOZOOM
            // handling reads.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_UNSPECIFIED);
            startActivityForResult(intent, PHOTOZOOM);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // None of the requests started here use code 1; a code 1 returning result 1 only reloads
        // the avatar from the cached path.
        if (requestCode == 1 && resultCode == 1) {
            ivLogo.setImageURI(Uri.parse("http://img.app.example/" + _pref.getAvatar()));
        }

        // Any cancelled result (code 0) ends handling here for all three request codes.
        if (resultCode == NONE)
            return;
        // 拍照
        if (requestCode == PHOTOHRAPH) {
            // 设置文件保存路径这里放在跟目录下
            File picture = new File(tmpImage);
            // The camera result carries no needed data, since the image is already at tmpImage, so
            // this runs before the null check on data.
            startPhotoZoom(Uri.fromFile(picture));
        }

        // Gallery and crop results both depend on the returned Intent, so nothing further can run
        // without it.
        if (data == null)
            return;

        // 读取相册缩放图片
        if (requestCode == PHOTOZOOM) {
            startPhotoZoom(data.getData());
        }
        // 处理结果
        if (requestCode == PHOTORESOULT) {
            // Because the crop request set return-data, the cropped bitmap arrives in the extras
            // under "data".
            Bundle extras = data.getExtras();
            if (extras != null) {
                Bitmap photo = extras.getParcelable("data");
                if (photo == null)
                    return;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                // Writing overwrites tmpImage; an empty return means the write failed, so no
                // upload is sent.
                if (savePicToSdcard(photo, tmpImage).length() == 0)
                    return;

                uploadImage();
            }
        }
    }

    // 保存裁剪之后的图片数据
    private String savePicToSdcard(Bitmap bitmap, String Imgpath) {
        // For a null bitmap nothing is written, yet the path is still returned, so callers go on
        // to upload whatever file is already there.
        if (bitmap != null) {
            File destFile = new File(Imgpath);

            try {
                // The image is written at full JPEG quality; an IOException returns "" as the
                // failure signal that callers check.
                OutputStream os = new FileOutputStream(destFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                os.close();
            } catch (IOException e) {
                return "";
            }
        }
        return Imgpath;
    }

    public void startPhotoZoom(Uri uri) {

        ContentResolver resolver = getActivity().getContentResolver();
        Bitmap bmp = null;
        try {
            // The whole image is decoded only to read its width and height.
            InputStream in = resolver.openInputStream(uri);
            bmp = BitmapFactory.decodeStream(in);
            in.close();
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            Log.d("cuowu", w + "----" + h);
            // If either side is under 200 px the crop is skipped and the image is saved and
            // uploaded as is. For example, 150x800 uploads directly, while 640x480 goes to the
            // crop.
            if (w < 200 || h < 200) {
                // 处理结果
                if (savePicToSdcard(bmp, Environment.getExternalStorageDirectory() + "/te.jpg").length() == 0)
                    return;
                uploadImage();
            } else {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
                intent.putExtra("crop", "true");
                // 此处可以控制裁剪框的比例
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                // 此处可以控制输出图片的尺寸
                intent.putExtra("outputX", 200);
                intent.putExtra("outputY", 200);
                // Asks for the cropped bitmap inline in the result extras instead of a file; the
                // PHOTORESOULT branch reads it.
                intent.putExtra("return-data", true);
                startActivityForResult(intent, PHOTORESOULT);
            }
        } catch (IOException e) {
        }
    }


    /**
     * Posts tmpImage as the multipart field "avatar", with caching off and the shared cookie
     * store. On success the new path is built as full_path + "/" + name, e.g. "a/b" and "c.jpg"
     * give "a/b/c.jpg", and the logo is reloaded. "data" is read before success is checked, so a
     * reply without it ends in the empty catch with no toast.
     */
    private void uploadImage() {
        RequestParams _params = new RequestParams();
        _params.addBodyParameter("avatar", new File(tmpImage));
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);

        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.POST,
                "http://203.0.113.10/api/images/uploadimages", _params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(
                            ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            JSONObject resultObject = jsonObject.getJSONObject("data");
                            if (jsonObject.getString("success").equals("true")) {
                                _pref.setAvatar(resultObject.getString("full_path") + "/" + resultObject.getString("name"));
                                ivLogo.setImageURI(Uri.parse("http://img.app.example/" + _pref.getAvatar()));

                            } else {
                                ToastUtil.showToast(getActivity(), jsonObject.getString("details"));
                            }

                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // A network failure is only logged; the avatar and cache stay unchanged.
                        Log.i("sa", s);

                    }
                });
    }

    /**
     * Fetches the current user's profile with caching off, using the shared cookie store. A
     * successful reply is parsed into UserBean with Gson. A non-"0" message count shows the badge
     * with that count, and "0" hides it. setUserInfo then stores the profile and redraws.
     */
    private void getMyInfo() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);

        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET,
                "http://203.0.113.10/api/user/manage", _params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(
                            ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (jsonObject.getString("success").equals("true")) {
                                UserBean userBean = new Gson().fromJson(jsonObject.getJSONObject("data").toString(), UserBean.class);
                                if (!userBean.getMessage_num().equals("0")) {
                                    tvMessageCount.setVisibility(View.VISIBLE);
                                    tvMessageCount.setText(userBean.getMessage_num());
                                } else {
                                    tvMessageCount.setVisibility(View.GONE);
                                }
                                setUserInfo(userBean);
                            }
                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Log.i("sa", s);
                    }
                });
    }

    /**
     * Copies each profile field into _pref, then calls initView so the views reflect the new
     * cache.
     */
    private void setUserInfo(UserBean userBean) {
        _pref.setUserName(userBean.getChildren_name());
        _pref.setAvatar("");
        _pref.setAvatar(userBean.getAvatar());
        _pref.setBirthday(userBean.getBirthday());
        _pref.setCreateAt(userBean.getCreated_at());
        _pref.setGender(userBean.getGender());
        _pref.setId(userBean.getId());
        _pref.setIntegration("0");
        _pref.setIntegration(userBean.getTotal_integration());
        _pref.setFans("0");
        _pref.setFans(userBean.getTotal_fans());
        _pref.setLoginTime(userBean.getLogin_time());
        _pref.setMobile(userBean.getMobile());
        _pref.setUpdateAt(userBean.getUpdated_at());
        _pref.setIp("" + userBean.getLogin_ip());
        _pref.setCity(userBean.getCity());
        _pref.setStatus(userBean.getStatus());
        _pref.setUserid(userBean.getId());
        // When the user has no gallery, the flag is cleared and the gallery name and id are stored
        // as empty strings.
        if (userBean.getGallery() != null) {
            _pref.setHasGallery(userBean.getGallery() != null);
            _pref.setGalleryName(userBean.getGallery() == null ? "" : userBean.getGallery().getName());
            _pref.setGalleryId(userBean.getGallery() == null ? "" : userBean.getGallery().getId());
        } else {
            _pref.setHasGallery(false);
            _pref.setGalleryName("");
            _pref.setGalleryId("");
        }
        _pref.setFollow("0");
        _pref.setFollow(userBean.getFollows_num());
        _pref.setSign(false);
        // The flag is true only when sign_today ends with "1": "1" gives true and "0" gives false.
        _pref.setSign(userBean.getSign_today().endsWith("1") ? true : false);

        initView();
    }

    /**
     * Sends the day's sign-in request. On success the cached flag and button label change at once,
     * then getMyInfo refetches so the score and other counts catch up. A server refusal shows its
     * "details" text as a toast.
     */
    private void signIn() {
        RequestParams _params = new RequestParams();

        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);

        _http.send(HttpRequest.HttpMethod.GET,
                "http://203.0.113.10/api/signin/add", _params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(
                            ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (jsonObject.getString("success").equals("true")) {
                                _pref.setSign(true);
                                btnSign.setText("今日已签");
                                getMyInfo();
                            } else {
                                ToastUtil.showToast(getActivity(), jsonObject.getString("details"));
                            }
                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Transport failures are only logged, so the button keeps its current
                        // label.
                        Log.i("sa", s);
                    }
                });
    }
}
