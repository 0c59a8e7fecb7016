/*
 * Shows the signed-in user's own works in two switchable views: a ListView inside a load-more
 * RefreshLayout and a StaggeredGridView inside a SwipeRefreshLayout. Both views are fed by one
 * shared list, which getGalleryList fills page by page from the server. Each view has its own
 * header with avatar, cover, gallery name and work count, read from PreferenceUtil. Tapping a
 * cover starts a chain: an ActionSheet choice, onActivityResult, an optional crop, a save to one
 * fixed external file, then an upload that becomes the new cover. Per-work actions (delete, add to
 * or remove from the gallery, edit) read the fields pos and addtoGallery, which a list row's
 * option button sets before its popup opens, while EventBus strings and visibility callbacks
 * trigger reloads or header refreshes.
 */
package fragments;

import Utils.AutoLogin;
import Utils.DensityUtil;
import Utils.PreferenceUtil;
import Utils.ToastUtil;

import activity.BaseFragment;
import activity.discover.CommentActivity;
import activity.discover.MeseurmDetailsActivity;
import activity.meseurm.AddMeseurmActivity;
import activity.meseurm.GalleryDetailsActivity;
import activity.meseurm.PraiseListActivity;
import activity.meseurm.PublishActivity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.demievil.library.RefreshLayout;
import com.etsy.android.grid.StaggeredGridView;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.glomadrian.loadingballs.BallView;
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

import de.greenrobot.event.EventBus;

import entity.WorksBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widght.ActionSheet;

/**
 * Implements ActionSheet.ActionSheetListener so the cover picker's button taps arrive in
 * onOtherButtonClick and its dismissal in onDismiss.
 */
public class MeseurmFragment extends BaseFragment implements ActionSheet.ActionSheetListener{

    /**
     * Single backing list for both MeseurmAdapter and ScanAdapter. A fetch, deletion or flag
     * change shows in whichever view is visible once both adapters are notified. It is cleared
     * only when page 1 is loaded.
     */
    private List<WorksBean> mWorkList = new LinkedList<>();
    /**
     * Player for a work's voice note. Each voice tap releases the current instance and makes a new
     * one, and onDestroy releases whatever is left.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Page that getGalleryList requests next. Pull-to-refresh and most events reset it to 1, and
     * the list's load-more increments it. The list and grid share it, so refreshing either one
     * restarts paging for both.
     */
    private int page = 1;
    PreferenceUtil _pref;
    @ViewInject(R.id.lvMeseurm)
    private ListView listview;
    MeseurmAdapter adapter;
    private View footerLayout;
    private View headerLayout;
    private TextView textMore;
    private ProgressBar progressBar;
    @ViewInject(R.id.loading)
    private BallView loading;
    @ViewInject(R.id.staggerdGridView)
    private StaggeredGridView staggerdGridView;
    private ScanAdapter gridAdapter;
    @ViewInject(R.id.layoutNoWorks)
    private View layoutNoWorks;
    @ViewInject(R.id.swipe_container)
    private RefreshLayout mRefreshLayout;
    @ViewInject(R.id.swipe_container2)
    private SwipeRefreshLayout mRefreshLayout2;
    private SimpleDraweeView ivLogo, ivBg, ivLogo2, ivBg2;
    private TextView tvCount1, tvCount2, tvName, tvName2;
    /**
     * Total from the last successful fetch's user_info. delGallery decrements it locally, and
     * getTotalCount exposes it.
     */
    private int totalCount;
    @ViewInject(R.id.ivBg)
    private SimpleDraweeView mIvBg;
    @ViewInject(R.id.ivLogo)
    private SimpleDraweeView mIvLogo;
    @ViewInject(R.id.tvName)
    private TextView mTvName;
    @ViewInject(R.id.llHeader)
    private LinearLayout mLlHeader;
    private AnimationDrawable animationDrawable;
    /**
     * Row index and that row's addtoGallery flag, captured when the row's option button is tapped.
     * The popup actions and delGallery, addShow and delShow read these fields instead of taking
     * arguments, so they act on the last row whose option button was pressed.
     */
    private int pos;
    private String addtoGallery;
    public static final String IMAGE_UNSPECIFIED = "image/*";//照片类型
    /**
     * Request codes for startActivityForResult, which onActivityResult dispatches on: 4 for camera
     * capture, 2 for an album pick and 3 for the crop result.
     */
    public static final int PHOTOHRAPH = 4;//拍照
    public static final int PHOTOZOOM = 2; // 缩放
    public static final int PHOTORESOULT = 3;// 结果
    public static final int IMAGES_ACTION_CAMERA = 0x1;
    public static final int IMAGES_ACTION_SELECT_IMAGES = 0x2;
    private String filePath = "";
    private String imagepath = "";
    /**
     * Which view is current: 1 for the list, 2 for the grid. Each header's switch button sets it,
     * and getGalleryList reads it to decide which container to show after a load.
     */
    private int tag = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ViewUtils.inject must run before the init methods because they use the @ViewInject
        // fields. _pref must also be set before them, since each one reads avatar, cover and
        // gallery name from it.
        View _view = inflater.inflate(R.layout.fragment_meseurm, null);
        ViewUtils.inject(this, _view);
        _pref = PreferenceUtil.getInstance(getActivity());
        initListView();
        initGridView();
        initNoWorks();
        // The first fetch comes after both adapters and both count labels exist, because its
        // callback writes tvCount1 and tvCount2 and notifies both adapters.
        getGalleryList();
        //注册
        EventBus.getDefault().register(this);
        return _view;
    }

    /**
     * Fills the header of the standalone no-works layout, which is shown when the list is empty.
     * An avatar or cover is loaded only when its preference string is non-empty. The title is the
     * gallery name plus a suffix when the user has a gallery, otherwise a create prompt.
     */
    private void initNoWorks() {
        if (_pref.getAvatar().length() != 0) {
            mIvLogo.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getAvatar()));
        }
        if (_pref.getCover().length() != 0) {
            mIvBg.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getCover()));

        }
        mTvName.setText(_pref.getHasGallery() ? (_pref.getGalleryName() + " · 艺术馆") : "创建艺术馆");
        // Without a gallery, the header opens gallery creation. With one, it opens the gallery
        // details screen, passing the user id in a bundle and the gallery id as a separate extra.
        // The same handler is repeated on the list and grid headers.
        mLlHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_pref.getHasGallery()) {
                    Intent intent = new Intent(getActivity(), AddMeseurmActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), MeseurmDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", _pref.getUserid());
                    intent.putExtras(bundle);
                    intent.putExtra("gallery_id", _pref.getGalleryId());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Builds the list view: a header with the user's info and a switch-to-grid button, a footer
     * with a "more" label and a spinner, the adapter, and the refresh and load-more listeners on
     * the RefreshLayout.
     */
    private void initListView() {
        headerLayout = getActivity().getLayoutInflater().inflate(R.layout.meseurm_header, null);
        // Header and footer are added before setAdapter, as older ListView versions require for
        // addHeaderView and addFooterView.
        listview.addHeaderView(headerLayout);

        footerLayout = getActivity().getLayoutInflater().inflate(R.layout.listview_footer, null);
        textMore = (TextView) footerLayout.findViewById(R.id.text_more);
        progressBar = (ProgressBar) footerLayout.findViewById(R.id.load_progress_bar);
        textMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        listview.addFooterView(footerLayout);
        //解决刷新和ListView 滑动冲突
        mRefreshLayout.setChildView(listview);
        ImageView ivType = (ImageView) headerLayout.findViewById(R.id.ivType);
        // The list header shows the grid icon, and the grid header in initGridView shows the list
        // icon, because each button switches to the other view.
        ivType.setImageResource(R.mipmap.ic_white_scan);
        ivLogo = (SimpleDraweeView) headerLayout.findViewById(R.id.ivLogo);
        if (_pref.getAvatar().length() != 0) {
            ivLogo.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getAvatar()));
        }
        ivBg = (SimpleDraweeView) headerLayout.findViewById(R.id.ivBg);
        if (_pref.getCover().length() != 0) {
            ivBg.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getCover()));

        }
        // Tapping the cover opens the photo-source sheet. The image chosen there ends up uploaded
        // as the new cover for both headers.
        ivBg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopu();
            }
        });
        tvCount1 = (TextView) headerLayout.findViewById(R.id.tvCount);

        tvName = (TextView) headerLayout.findViewById(R.id.tvName);
        tvName.setText(_pref.getHasGallery() ? (_pref.getGalleryName() + " · 艺术馆") : "创建艺术馆");
        LinearLayout llHeader = (LinearLayout) headerLayout.findViewById(R.id.llHeader);
        llHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_pref.getHasGallery()) {
                    Intent intent = new Intent(getActivity(), AddMeseurmActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), MeseurmDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", _pref.getUserid());
                    intent.putExtras(bundle);
                    intent.putExtra("gallery_id", _pref.getGalleryId());
                    startActivity(intent);
                }
            }
        });
        FrameLayout flScan = (FrameLayout) headerLayout.findViewById(R.id.flScan);
        flScan.setVisibility(View.VISIBLE);
        // Switches to the grid by changing only container visibility and tag. There is no refetch,
        // because both views draw from the same mWorkList.
        flScan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //切换类型
                tag = 2;
                mRefreshLayout.setVisibility(View.GONE);
                mRefreshLayout2.setVisibility(View.VISIBLE);
            }
        });
        adapter = new MeseurmAdapter(getActivity());
        listview.setAdapter(adapter);

        mRefreshLayout.setColorSchemeResources(R.color.red);
        // After a fixed two-second delay, resets to page 1 and starts a fetch. getGalleryList
        // returns before its callback runs, so the spinner stops as soon as the request is sent,
        // not when the reply arrives.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 更新数据
                // 更新完后调用该方法结束刷新
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page = 1;
                        getGalleryList();
                        // 加载完后调用该方法
                        mRefreshLayout.setRefreshing(false);
                        textMore.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 2000);
            }
        });

        // 加载监听器
        mRefreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {

            @Override
            public void onLoad() {

                // Load-more shows the footer spinner, then after two seconds requests the next
                // page. Since page is no longer 1, getGalleryList appends rather than clears. Only
                // the list has load-more; the grid can only refresh.
                textMore.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // 更新数据
                // 更新完后调用该方法结束刷新
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Worked case: after the first load page is 1, so the first load-more
                        // requests page 2 and the next one page 3.
                        page = page + 1;
                        getGalleryList();
                        mRefreshLayout.setLoading(false);
                        textMore.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 2000);
            }

        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The wrapping adapter returns null for header and footer rows added with
                // addHeaderView and addFooterView, so this check keeps taps on them from opening
                // details. position counts the header, which is why the item is read through
                // adapterView's adapter rather than from mWorkList directly.
                if (adapterView.getAdapter().getItem(position) != null) {
                    Intent intent = new Intent(getActivity(), GalleryDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("model", ((WorksBean) adapterView.getAdapter().getItem(position)));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Shows the cover photo sheet with a cancel button and two choices: camera at index 0 and
     * album at index 1. This fragment is the listener, so the choice arrives in
     * onOtherButtonClick.
     */
    private void showPopu(){
        getActivity().setTheme(R.style.ActionSheetStyleiOS7);
        ActionSheet.createBuilder(getActivity(), getChildFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "从相册选择")
                .setCancelableOnTouchOutside(true).setListener(this).show();
    }

    /**
     * Mirrors initListView for the staggered grid. It builds its own header instance with a
     * list-icon switch button, the ScanAdapter, and a pull-to-refresh that reloads page 1. No
     * load-more listener is set here.
     */
    private void initGridView() {
        // Reassigns headerLayout, so after onCreateView the field refers to the grid header. The
        // list header's views remain reachable through ivLogo, ivBg, tvCount1 and tvName.
        headerLayout = getActivity().getLayoutInflater().inflate(R.layout.meseurm_header, null);
        staggerdGridView.addHeaderView(headerLayout);
        ImageView ivType = (ImageView) headerLayout.findViewById(R.id.ivType);
        ivType.setImageResource(R.mipmap.ic_list_scan);
        TextView view1 = (TextView) headerLayout.findViewById(R.id.tvName);
        ivLogo2 = (SimpleDraweeView) headerLayout.findViewById(R.id.ivLogo);
        if (_pref.getAvatar().length() != 0) {
            ivLogo2.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getAvatar()));
        }
        ivBg2 = (SimpleDraweeView) headerLayout.findViewById(R.id.ivBg);
        if (_pref.getCover().length() != 0) {
            ivBg2.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getCover()));

        }
        ivBg2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopu();
            }
        });
        tvCount2 = (TextView) headerLayout.findViewById(R.id.tvCount);
        tvName2 = (TextView) headerLayout.findViewById(R.id.tvName);
        tvName2.setText(_pref.getHasGallery() ? (_pref.getGalleryName() + " · 艺术馆") : "创建艺术馆");
        LinearLayout llHeader = (LinearLayout) headerLayout.findViewById(R.id.llHeader);
        llHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_pref.getHasGallery()) {
                    Intent intent = new Intent(getActivity(), AddMeseurmActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), MeseurmDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", _pref.getUserid());
                    intent.putExtras(bundle);
                    intent.putExtra("gallery_id", _pref.getGalleryId());
                    startActivity(intent);
                }
            }
        });
        FrameLayout flScan = (FrameLayout) headerLayout.findViewById(R.id.flScan);
        flScan.setVisibility(View.VISIBLE);
        // Switches back to the list, again only by visibility and tag.
        flScan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //切换类型
                tag = 1;
                mRefreshLayout.setVisibility(View.VISIBLE);
                mRefreshLayout2.setVisibility(View.GONE);
            }
        });
        gridAdapter = new ScanAdapter(getActivity());
        staggerdGridView.setAdapter(gridAdapter);
        mRefreshLayout2.setColorSchemeResources(R.color.red);
        // Uses the same two-second delayed reload as the list. Because page is shared, this also
        // resets the list's paging.
        mRefreshLayout2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 更新数据
                // 更新完后调用该方法结束刷新
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page = 1;
                        getGalleryList();
                        // 加载完后调用该方法
                        mRefreshLayout2.setRefreshing(false);
                    }
                }, 2000);
            }
        });
        staggerdGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Skips positions whose item is null, such as the header, before opening the
                // details screen with the WorksBean as a serializable extra.
                if (adapterView.getAdapter().getItem(i) != null) {
                    Intent intent = new Intent(getActivity(), GalleryDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("model", ((WorksBean) adapterView.getAdapter().getItem(i)));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    /**
     * Index 0 starts the camera and writes the shot to te.jpg in the external storage root, the
     * same file tmpImage names and onActivityResult reads back. Any other index opens an image
     * picker on the media store.
     */
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        if (index == 0) {
            Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //下面这句指定调用相机拍照后的照片存储的路径
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "te.jpg")));
            startActivityForResult(photoIntent, PHOTOHRAPH);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            startActivityForResult(intent, PHOTOZOOM);
        }
    }

    /**
     * Runs the cover change in steps. A camera result goes to cropping from tmpImage, an album
     * result crops the picked Uri, and a crop result is saved to tmpImage and uploaded. Cancelled
     * results do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 with result 1 reloads the list header avatar from preferences. It is
        // tested on its own, apart from the switch below.
        if (requestCode == 1 && resultCode == 1) {
            ivLogo.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getAvatar()));
        }
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                // The camera case comes before the null-data check. With EXTRA_OUTPUT set, the
                // camera can return no Intent, and the photo is already in tmpImage.
                case PHOTOHRAPH:
                    //将拍照保存在本地的图片取出并裁剪
                    File picture = new File(tmpImage);
                    startPhotoZoom(Uri.fromFile(picture));
                    break;
            }
            if (data == null)
                return;
            switch (requestCode) {
                // An album pick carries its Uri in data and goes through the same size check and
                // crop as a camera file.
                case PHOTOZOOM:
                    startPhotoZoom(data.getData());
                    break;
                // The crop intent asked for return-data, so the cropped 400x300 bitmap arrives in
                // the extras under "data". It is written over tmpImage and then uploaded. A null
                // bitmap or a failed save stops here without uploading.
                case PHOTORESOULT:
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");
                        if (photo == null)
                            return;
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);//(0-100)压缩文件
                        if (savePicToSdcard(photo, tmpImage).length() == 0)
                            return;
                        uploadImage();
                    }

                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Writes the bitmap as a full-quality JPEG to filePath and returns that path. An IOException
     * returns an empty string, which callers test with length() == 0 to skip the upload. A null
     * bitmap writes nothing and returns the path unchanged.
     */
    private String savePicToSdcard(Bitmap bitmap, String filePath) {
        File localImageFile;
        if (bitmap != null) {
            localImageFile = new File(filePath);
            try {
                OutputStream os = new FileOutputStream(localImageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                os.close();
            } catch (IOException e) {
                filePath = "";
            }
        }
        return filePath;
    }
    String imgarr = "";
    /**
     * One fixed external-storage file shared by the camera output, the saved crop or small image,
     * and uploadImage. Each new cover overwrites it.
     */
    private String tmpImage = Environment.getExternalStorageDirectory() + "/te.jpg";

    /**
     * Decodes the image once just to read its size. Only images wider than 400 and taller than 300
     * go to the system crop, at 4:3 with 400x300 output. Example: 1200x900 is cropped, while
     * 800x250 fails the height test and is saved to tmpImage as is and uploaded at once. An
     * IOException while opening or reading ends the method silently.
     */
    public void startPhotoZoom(Uri uri) {
        int width, height;
        ContentResolver cr = getActivity().getContentResolver();
        try {
            InputStream in = cr.openInputStream(uri);
            Bitmap bmp1 = BitmapFactory.decodeStream(in);
            in.close();
            width = bmp1.getWidth();
            height = bmp1.getHeight();
            Log.d("cuowu", width + "----" + height);
            if (width > 400 && height > 300) {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 4);
                intent.putExtra("aspectY", 3);
                intent.putExtra("outputX", 400);
                intent.putExtra("outputY", 300);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, PHOTORESOULT);
            } else {
                // Saves to the same path tmpImage holds, so uploadImage sends this file.
                if (savePicToSdcard(bmp1, Environment.getExternalStorageDirectory() + "/te.jpg").length() == 0)
                    return;
                uploadImage();
            }
        } catch (IOException e) {
        }
    }
    /**
     * Posts tmpImage as the multipart field "cover", with caching off and the shared cookie store
     * carrying the session. On success the stored cover becomes full_path, a slash and name from
     * the reply, and both headers reload it. Otherwise the server's details text is toasted.
     */
    private void uploadImage() {
        RequestParams _params = new RequestParams();
        _params.addBodyParameter("cover", new File(tmpImage));
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/images/uploadimages",
                _params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            // The data object is read before success is checked, so a reply
                            // without one lands in the empty JSONException catch and shows
                            // nothing.
                            JSONObject resultObject = jsonObject.getJSONObject("data");
                            if (jsonObject.getString("success").equals("true")) {
                                _pref.setCover(resultObject.getString("full_path") + "/" + resultObject.getString("name"));
                                ivBg.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getCover()));
                                ivBg2.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getCover()));
                            } else {
                                ToastUtil.showToast(getActivity(), jsonObject.getString("details"));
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
     * Fetches one page of the user's works for the current page value. On success it hides the
     * loading balls, writes the total to both headers, and clears mWorkList only for page 1. It
     * then appends each item parsed by Gson as a WorksBean, picks which container to show and
     * notifies both adapters.
     */
    private void getGalleryList() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/collections/list?page=" + page,
                _params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (jsonObject.getString("success").equals("true")) {
                                loading.setVisibility(View.GONE);
                                JSONObject resultObject = jsonObject.getJSONObject("data");
                                // The total comes from user_info, not from the page length, so the
                                // headers show the full count even when only one page is loaded.
                                totalCount = resultObject.getJSONObject("user_info").getInt("total_collections");
                                tvCount1.setText(totalCount + "幅作品");
                                tvCount2.setText(totalCount + "幅作品");
                                JSONArray resultJsonArray = resultObject.getJSONArray("collections_list");
                                if (page == 1) {
                                    mWorkList.clear();
                                }

                                for (int i = 0; i < resultJsonArray.length(); i++) {
                                    mWorkList.add(new Gson().fromJson(resultJsonArray.getJSONObject(i).toString(), WorksBean.class));
                                }
                                // First sets the empty layout from this page's own size; the
                                // checks below then override it from the whole list. Example: page
                                // 3 returns no items while mWorkList holds 20, so this line shows
                                // the empty layout and the else branch hides it again.
                                layoutNoWorks.setVisibility(resultJsonArray.length() == 0 ? View.VISIBLE : View.GONE);

                                // An empty list hides both containers whatever tag is. Otherwise
                                // tag picks the list (1) or the grid (2) and hides the empty
                                // layout.
                                if (mWorkList.size() == 0) {
                                    layoutNoWorks.setVisibility(View.VISIBLE);
                                    mRefreshLayout.setVisibility(View.GONE);
                                    mRefreshLayout2.setVisibility(View.GONE);
                                } else {
                                    if (tag == 1) {
                                        layoutNoWorks.setVisibility(View.GONE);
                                        mRefreshLayout.setVisibility(View.VISIBLE);
                                        mRefreshLayout2.setVisibility(View.GONE);
                                    } else {
                                        layoutNoWorks.setVisibility(View.GONE);
                                        mRefreshLayout.setVisibility(View.GONE);
                                        mRefreshLayout2.setVisibility(View.VISIBLE);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                gridAdapter.notifyDataSetChanged();
                            } else {
                                // Only the exact details text 请登录 starts AutoLogin. Any other
                                // failure text is shown as a toast.
                                if (jsonObject.getString("details").equals("请登录")) {
                                    AutoLogin.autoLogin(getActivity());
                                    // 登录成功后AutoLogin发出"login"，由onEventMainThread重新获取
                                } else {
                                    ToastUtil.showToast(getActivity(), jsonObject.getString("details"));
                                }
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

    public static final int NONE = 0;
    /**
     * Grid adapter over mWorkList. Each cell shows the work's first image at half the screen
     * width, its title, vote and comment counts, and a marker when the work is in the gallery.
     */
    class ScanAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ScanAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mWorkList == null ? 0 : mWorkList.size();
        }

        @Override
        public Object getItem(int position) {
            return mWorkList == null ? null : mWorkList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mWorkList == null ? 0 : position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View-holder recycling: the cell's views are looked up once at inflate and kept in
            // the view's tag for later binds.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.meseurm_grid, null);
                holder.image = (SimpleDraweeView) convertView.findViewById(R.id.image);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.tvPraise = (TextView) convertView.findViewById(R.id.tvPraise);
                holder.tvCommont = (TextView) convertView.findViewById(R.id.tvCommont);
                holder.llPraise = (LinearLayout) convertView.findViewById(R.id.llPraise);
                holder.llComment = (LinearLayout) convertView.findViewById(R.id.llComment);
                holder.ivGuan = (ImageView) convertView.findViewById(R.id.ivGuan);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            int screenWidth = wm.getDefaultDisplay().getWidth();
            RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
            // Cell width is half of the screen minus 32dp, and height keeps the first image's
            // aspect ratio using integer division. Example: on a 1080 px screen where 32dp is 96
            // px, width is (1080 - 96) / 2 = 492. A 600 wide, 800 high image then gets 492 * 800 /
            // 600 = 656.
            linearParams.width = (screenWidth - DensityUtil.dip2px(getActivity(), 32)) / 2;
            int h = Integer.valueOf(mWorkList.get(position).getImages()[0].getHeight());
            linearParams.height = linearParams.width * h / Integer.valueOf(mWorkList.get(position).getImages()[0].getWidth());
            holder.image.setLayoutParams(linearParams);

            GenericDraweeHierarchy _hierarchy = holder.image.getHierarchy();
            // A non-empty preload_color is parsed as a hex color after a "#" prefix and used as
            // the placeholder until the image arrives. An empty value leaves the hierarchy's
            // placeholder as it was.
            if (!mWorkList.get(position).getImages()[0].getPreload_color().equals("")) {
                _hierarchy.setPlaceholderImage(new ColorDrawable(Color.parseColor("#" + mWorkList.get(position).getImages()[0].getPreload_color())));
            }
            // The image address is the image host, then full_path, a slash and name. Only the
            // first of the work's images is used.
            String url = "http://img.artgallery.example/" + mWorkList.get(position).getImages()[0].getFull_path() + "/" + mWorkList.get(position).getImages()[0].getName();
            holder.image.setImageURI(Uri.parse(url));
            holder.tvTitle.setText(mWorkList.get(position).getName());
            holder.tvPraise.setText(mWorkList.get(position).getTotal_vote());
            holder.tvCommont.setText(mWorkList.get(position).getCommonts_num());
            // Listeners are rebuilt on every bind so they capture this cell's position. The
            // activities are started with FLAG_ACTIVITY_NEW_TASK.
            holder.llPraise.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PraiseListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", mWorkList.get(position).getId());
                    startActivity(intent);
                }
            });
            holder.llComment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), CommentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", mWorkList.get(position).getId());
                    intent.putExtra("flag", "1");
                    startActivity(intent);
                }
            });
            // An addtoGallery value of exactly "1" shows the marker and anything else hides it.
            // Both branches are needed because a recycled cell keeps its last visibility.
            if (mWorkList.get(position).getAddtoGallery().equals("1")) {
                holder.ivGuan.setVisibility(View.VISIBLE);
            } else {
                holder.ivGuan.setVisibility(View.GONE);
            }

            return convertView;
        }

        private final class ViewHolder {
            private SimpleDraweeView image;
            private TextView tvTitle, tvPraise, tvCommont;
            private LinearLayout llPraise, llComment;
            private ImageView ivGuan;
        }

    }

    /**
     * List adapter over the same mWorkList with a fuller row: a timeline line hidden on the first
     * row, a wide image, the date, voice note playback, an options button, and vote and comment
     * counts.
     */
    class MeseurmAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MeseurmAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mWorkList == null ? 0 : mWorkList.size();
        }

        @Override
        public Object getItem(int position) {
            return mWorkList == null ? null : mWorkList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mWorkList == null ? 0 : position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.meseurm_item, null);
                holder.vLine = convertView.findViewById(R.id.vLine);
                holder.llPraise = (LinearLayout) convertView.findViewById(R.id.llPraise);
                holder.llComment = (LinearLayout) convertView.findViewById(R.id.llComment);
                holder.image = (SimpleDraweeView) convertView.findViewById(R.id.image);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                holder.ivVoice = (ImageView) convertView.findViewById(R.id.ivVoice);
                holder.llVoice = (LinearLayout) convertView.findViewById(R.id.llVoice);
                holder.llOption = (LinearLayout) convertView.findViewById(R.id.llOption);
                holder.llMain = (LinearLayout) convertView.findViewById(R.id.llMain);
                holder.ivGuan = (ImageView) convertView.findViewById(R.id.ivGuan);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
                holder.tvCommont = (TextView) convertView.findViewById(R.id.tvCommont);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // This adapter does not count the ListView header, so position 0 is the first work.
            // Its line is made INVISIBLE, which hides it but keeps its space.
            if (position == 0) {
                holder.vLine.setVisibility(View.INVISIBLE);
            } else {
                holder.vLine.setVisibility(View.VISIBLE);
            }
            holder.llPraise.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PraiseListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", mWorkList.get(position).getId());
                    startActivity(intent);
                }
            });
            holder.llComment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), CommentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", mWorkList.get(position).getId());
                    intent.putExtra("flag", "1");
                    startActivity(intent);
                }
            });

            RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
            // Width is the screen width minus 50dp, and height follows the first image's aspect
            // ratio in integer math. Example: with a 1080 px screen and 50dp as 150 px, width is
            // 930. A 1000x750 image then gets 930 * 750 / 1000 = 697, with the .5 dropped.
            linearParams.width = DensityUtil.getScreenWidth(getActivity()) - DensityUtil.dip2px(getActivity(), 50);
            int h = Integer.valueOf(mWorkList.get(position).getImages()[0].getHeight());
            linearParams.height = linearParams.width * h / Integer.valueOf(mWorkList.get(position).getImages()[0].getWidth());
            holder.image.setLayoutParams(linearParams);

            GenericDraweeHierarchy _hierarchy = holder.image.getHierarchy();
            if (!mWorkList.get(position).getImages()[0].getPreload_color().equals("")) {
                _hierarchy.setPlaceholderImage(new ColorDrawable(Color.parseColor("#" + mWorkList.get(position).getImages()[0].getPreload_color())));
            }
            String url = "http://img.artgallery.example/" + mWorkList.get(position).getImages()[0].getFull_path() + "/" + mWorkList.get(position).getImages()[0].getName();
            holder.image.setImageURI(Uri.parse(url));
            Date newdate;
            try {
                // Parsing and reformatting with the same yyyy-MM-dd pattern keeps only the leading
                // date part, because parse(String) stops after the pattern and ignores trailing
                // text such as a time. A value that does not start with that pattern throws
                // ParseException, which is printed. tvTime then keeps whatever the recycled row
                // showed.
                newdate = new SimpleDateFormat("yyyy-MM-dd").parse(mWorkList.get(position).getCreated_at());
                String mTime = new SimpleDateFormat("yyyy-MM-dd").format(newdate);
                holder.tvTime.setText(mTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            holder.tvTitle.setText(mWorkList.get(position).getName());
            // A null or empty record disables the voice button and makes it INVISIBLE, which keeps
            // its space in the row. A recorded work re-enables it and shows the red icon.
            if (mWorkList.get(position).getRecord() == null || mWorkList.get(position).getRecord().equals("")) {
                holder.ivVoice.setImageResource(R.mipmap.ic_gray_voice);
                holder.llVoice.setEnabled(false);
                holder.llVoice.setVisibility(View.INVISIBLE);
            } else {
                holder.llVoice.setVisibility(View.VISIBLE);
                holder.llVoice.setEnabled(true);
                holder.ivVoice.setImageResource(R.mipmap.red_v3);
                // The holder is copied to a final local so the click listener can reach this row's
                // icon and voice button.
                final ViewHolder holder1 = holder;
                holder.llVoice.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If anything is playing, the old player is stopped and released before a
                        // new one is made, so a tap restarts playback. The else branch releases an
                        // idle player or handles a null one the same way. Either way the icon
                        // becomes the flame animation.
                        if (mPlayer != null && mPlayer.isPlaying()) {
                            mPlayer.stop();
                            mPlayer.release();
                            mPlayer = new MediaPlayer();
                            holder1.ivVoice.setImageResource(R.drawable.red_flame_anim);
                            animationDrawable = (AnimationDrawable) holder1.ivVoice.getDrawable();
                            // The cache file is the last path segment of record, placed in a shire
                            // folder in external storage. Example: a record of a/b/v1.amr maps to
                            // shire/v1.amr.
                            String filePath = Environment.getExternalStorageDirectory() + "/shire/";
                            String fileName = mWorkList.get(position).getRecord().substring(mWorkList.get(position).getRecord().lastIndexOf("/") + 1, mWorkList.get(position).getRecord().length());
                            File file = new File(filePath + fileName);
                            // If the file is missing, an empty file is created, the download
                            // starts and this tap ends. When the download succeeds it clicks this
                            // voice button again, and that second pass finds the file and plays
                            // it.
                            if (!file.exists()) {
                                file.getParentFile().mkdirs();
                                try {
                                    file.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                download(filePath + fileName, mWorkList.get(position), holder1.llVoice);
                                return;
                            }
                            // Playback is prepared synchronously from the cached file. An
                            // IOException is only logged.
                            try {
                                animationDrawable.start();
                                mPlayer.setDataSource(filePath + fileName);
                                mPlayer.prepare();
                                mPlayer.start();
                            } catch (IOException e) {
                                Log.e("dd", "播放失败");
                            }
                            // On completion the animation stops. This branch resets the icon to
                            // the animation drawable, while the idle branch below restores the
                            // static red icon.
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    if (mPlayer != null) {
                                        animationDrawable.stop();
                                        holder1.ivVoice.setImageResource(R.drawable.red_flame_anim);
                                    }
                                }
                            });
                        } else {
                            if (mPlayer != null)
                                mPlayer.release();
                            mPlayer = new MediaPlayer();
                            holder1.ivVoice.setImageResource(R.drawable.red_flame_anim);
                            animationDrawable = (AnimationDrawable) holder1.ivVoice.getDrawable();
                            String filePath = Environment.getExternalStorageDirectory() + "/shire/";
                            String fileName = mWorkList.get(position).getRecord().substring(mWorkList.get(position).getRecord().lastIndexOf("/") + 1, mWorkList.get(position).getRecord().length());
                            File file = new File(filePath + fileName);
                            if (!file.exists()) {
                                file.getParentFile().mkdirs();
                                try {
                                    file.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                download(filePath + fileName, mWorkList.get(position), holder1.llVoice);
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
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    if (mPlayer != null) {
                                        animationDrawable.stop();
                                        holder1.ivVoice.setImageResource(R.mipmap.red_v3);
                                    }
                                }
                            });
                        }
                    }
                });
            }
            final ViewHolder holder1 = holder;
            // Stores this row's position and gallery flag in the fragment before the popup opens,
            // because the popup's actions and the network calls they start read pos and
            // addtoGallery.
            holder.llOption.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pos = position;
                    addtoGallery = mWorkList.get(position).getAddtoGallery();
                    showPopu(holder1.llOption);
                }
            });
            if (mWorkList.get(position).getAddtoGallery().equals("1")) {
                holder.ivGuan.setVisibility(View.VISIBLE);
            } else {
                holder.ivGuan.setVisibility(View.GONE);
            }
            holder.tvCount.setText(mWorkList.get(position).getTotal_vote());
            holder.tvCommont.setText(mWorkList.get(position).getCommonts_num());
            return convertView;
        }

        private final class ViewHolder {
            private SimpleDraweeView image;
            private TextView tvTitle, tvTime, tvCount, tvCommont;
            private ImageView ivVoice, ivGuan;
            private LinearLayout llVoice, llOption, llMain, llPraise, llComment;
            private View vLine;
        }

        /**
         * Opens an options popup for the work at pos, with delete, add-to or remove-from gallery,
         * and edit. It is anchored at the row's option button and slides its content in from the
         * right.
         */
        private void showPopu(LinearLayout layout) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.meseurm_option, null);
            final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable is set, which older Android versions need before an outside
            // touch or the back key dismisses a PopupWindow.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            int[] location = new int[2];
            layout.getLocationOnScreen(location);
            // x is a quarter of the screen width minus 30dp. y sits 1dp below the top of the
            // option button on screen. Example: 1080 px with 30dp as 90 px gives x = 990 / 4 =
            // 247.
            popupWindow.showAtLocation(layout, Gravity.NO_GRAVITY, (DensityUtil.getScreenWidth(getActivity()) - DensityUtil.dip2px(getActivity(), 30)) / 4, location[1] + DensityUtil.dip2px(getActivity(), 1));
            view.findViewById(R.id.llContent).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_in_from_right));
            view.findViewById(R.id.llPopu).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.update();
            TextView tvDel = (TextView) view.findViewById(R.id.tvDel);
            tvDel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks for confirmation before deleting. onAny receives every button, and only
                    // POSITIVE calls delGallery. The popup closes right away, before the dialog is
                    // answered.
                    new MaterialDialog.Builder(getActivity())
                            .positiveText("确定")
                            .content("删除后将不能找回，确认删除？")
                            .negativeText("取消")
                            .backgroundColor(Color.WHITE)
                            .contentColor(getResources().getColor(R.color.rule_color))
                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (which.name().equals("POSITIVE")) {
                                        delGallery();
                                    }
                                }
                            }).show();
                    popupWindow.dismiss();
                }
            });
            TextView tvAdd = (TextView) view.findViewById(R.id.tvAdd);
            // The label follows the current flag: "1" offers removal, and any other value offers
            // adding.
            if (addtoGallery.equals("1")) {
                tvAdd.setText("撤下艺术馆");
            } else {
                tvAdd.setText("加入艺术馆");
            }
            tvAdd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Exactly "0" calls addShow; any other value calls delShow.
                    if (addtoGallery.equals("0")) {
                        addShow();
                    } else {
                        delShow();
                    }
                    popupWindow.dismiss();
                }
            });
            TextView tvEdit = (TextView) view.findViewById(R.id.tvEdit);
            tvEdit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the publish screen with the work at pos as a serializable "model"
                    // extra for editing.
                    Intent intent = new Intent(getActivity(), PublishActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("model", mWorkList.get(pos));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    popupWindow.dismiss();
                }
            });
        }
    }

    /**
     * Unregisters from EventBus, matching the register in onCreateView, and resets and releases
     * the voice player if one was made.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
        }

    }

    /**
     * 响应事件消息更新自己
     *
     * @param msg 事件名称
     */
    public void onEventMainThread(String msg) {
        // EventBus delivers posted String events here on the main thread, going by the method
        // name. uploadSuccess, login and commond reload from page 1. createMeseurm and updateName
        // only rewrite both header titles from preferences. Any other string is ignored.
        if (msg.equals("uploadSuccess")) {
            page = 1;
            getGalleryList();
        } else if (msg.equals("createMeseurm")) {
            tvName.setText(_pref.getGalleryName() + " · 艺术馆");
            tvName2.setText(_pref.getGalleryName() + " · 艺术馆");
        } else if (msg.equals("updateName")) {
            tvName.setText(_pref.getGalleryName() + " · 艺术馆");
            tvName2.setText(_pref.getGalleryName() + " · 艺术馆");
        } else if (msg.equals("login")) {
            page = 1;
            getGalleryList();
        } else if (msg.equals("commond")) {
            page = 1;
            getGalleryList();
        }
    }

    /**
     * Deletes the work at pos on the server, reading its id through adapter.getItem(pos), which
     * indexes mWorkList directly. On success it removes the work locally, notifies both adapters
     * and lowers the shown total. When the total was 1, it switches to the no-works layout.
     */
    private void delGallery() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/collections/del?id=" + ((WorksBean) adapter.getItem(pos)).getId(),
                _params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (jsonObject.getString("success").equals("true")) {
                                mWorkList.remove(pos);
                                adapter.notifyDataSetChanged();
                                gridAdapter.notifyDataSetChanged();
                                // The labels show totalCount - 1 before the field is decremented.
                                // Example: a total of 5 shows 4 and then becomes 4. A total of 1
                                // shows 0, reveals the empty layout and becomes 0.
                                tvCount1.setText(totalCount - 1 + "幅作品");
                                tvCount2.setText(totalCount - 1 + "幅作品");
                                if (totalCount == 1) {
                                    mRefreshLayout.setVisibility(View.GONE);
                                    mRefreshLayout2.setVisibility(View.GONE);
                                    layoutNoWorks.setVisibility(View.VISIBLE);
                                }
                                totalCount--;
                            } else {
                                ToastUtil.showToast(getActivity(), jsonObject.getString("details"));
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
     * Adds the work at pos to the user's gallery. On success its flag becomes "1" locally and both
     * views redraw, so the marker and the popup label follow. A 展馆不存在 reply offers to open gallery
     * creation, other errors toast details, and a network failure shows a toast.
     */
    private void addShow() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/collections/addcollectiontogallery?id=" + ((WorksBean) adapter.getItem(pos)).getId(),
                _params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (jsonObject.getString("success").equals("true")) {
                                ToastUtil.showToast(getActivity(), "已加入展馆");
                                mWorkList.get(pos).setAddtoGallery("1");
                                adapter.notifyDataSetChanged();
                                gridAdapter.notifyDataSetChanged();
                            } else {
                                if (jsonObject.getString("details").equals("展馆不存在")) {
                                    new MaterialDialog.Builder(getActivity())
                                            .positiveText("前往")
                                            .content("您还未创建展馆,不能加入展示,是否前往创建?")
                                            .negativeText("取消")
                                            .backgroundColor(Color.WHITE)
                                            .contentColor(getResources().getColor(R.color.rule_color))
                                            .negativeColor(getResources().getColor(R.color.rule_color))
                                            .positiveColor(getResources().getColor(R.color.rule_color))
                                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    if (which.name().equals("POSITIVE")) {
                                                        Intent intent = new Intent(getActivity(), AddMeseurmActivity.class);
                                                        startActivity(intent);
                                                    }
                                                }
                                            }).show();
                                } else {
                                    ToastUtil.showToast(getActivity(), jsonObject.getString("details"));
                                }
                            }
                        } catch (JSONException e) {
                        }

                    }
                    @Override
                    public void onFailure(HttpException e, String s) {
                        Log.i("sa", s);
                        ToastUtil.showToast(getActivity(), "网络异常");
                    }
                });
    }

    /**
     * Counterpart of addShow: removes the work at pos from the gallery and sets its flag to "0" on
     * success. It shows the same gallery-missing dialog, while network failures are only logged.
     */
    private void delShow() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/collections/delcollectiontogallery?id=" + ((WorksBean) adapter.getItem(pos)).getId(),
                _params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (jsonObject.getString("success").equals("true")) {
                                ToastUtil.showToast(getActivity(), "已撤下展馆");
                                mWorkList.get(pos).setAddtoGallery("0");
                                adapter.notifyDataSetChanged();
                                gridAdapter.notifyDataSetChanged();
                            } else {
                                if (jsonObject.getString("details").equals("展馆不存在")) {
                                    new MaterialDialog.Builder(getActivity())
                                            .positiveText("前往")
                                            .content("您还未创建展馆,不能加入展示,是否前往创建?")
                                            .negativeText("取消")
                                            .backgroundColor(Color.WHITE)
                                            .contentColor(getResources().getColor(R.color.rule_color))
                                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    if (which.name().equals("POSITIVE")) {
                                                        Intent intent = new Intent(getActivity(), AddMeseurmActivity.class);
                                                        startActivity(intent);
                                                    }
                                                }
                                            }).show();
                                } else {
                                    ToastUtil.showToast(getActivity(), jsonObject.getString("details"));
                                }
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
     * Downloads the voice note from the image host plus record into file. On success it clicks the
     * voice view again, which reruns the tap handler now that the file exists. On failure it
     * deletes the file, so the next tap finds it missing and downloads again.
     */
    private void download(final String file, WorksBean bean, final View voice) {
        HttpUtils http = new HttpUtils();
        http.download("http://img.artgallery.example/" + bean.getRecord(), file, true, true,
                new RequestCallBack<File>() {
                    @Override
                    public void onStart() {
                    }
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        // isShown is false once the view or an ancestor is hidden or detached, so
                        // no playback starts for a row that has left the screen.
                        if (voice.isShown()) voice.performClick();// 下载完成后播放
                    }
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        new File(file).delete();
                    }
                });
    }

    /**
     * Reloads both header avatars each time the fragment resumes, so a change made on another
     * screen shows on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        ivLogo.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getAvatar()));
        ivLogo2.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getAvatar()));
    }

    /**
     * Returns the last server total minus local deletions, or 0 before the first successful load.
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * When the fragment becomes visible again, refreshes header names and images from preferences.
     * With a gallery, both the list and grid headers are updated. Without one, only the no-works
     * layout is updated, and its title is reset to the create prompt.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (_pref.getHasGallery()) {
                tvName.setText(_pref.getGalleryName() + " · 艺术馆");
                tvName2.setText(_pref.getGalleryName() + " · 艺术馆");
                ivLogo.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getAvatar()));
                ivLogo2.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getAvatar()));
                ivBg.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getCover()));
                ivBg2.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getCover()));
            } else {
                mTvName.setText("创建艺术馆");
                mIvBg.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getCover()));
                mIvLogo.setImageURI(Uri.parse("http://img.artgallery.example/" + _pref.getAvatar()));
            }
        }
    }

}
