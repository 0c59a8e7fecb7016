/*
 * Shows one user's gallery as a horizontal, page-snapping list: page 0 is a cover card built from
 * the user's profile, and each later page is one work. onCreate injects the views, wires the pager
 * listeners and then requests the collection list. The response fills mWorkList with a null
 * placeholder at index 0 followed by the works, and installs a new MeseurmAdapter. Page changes
 * set the shared pos and collection_id, which the comment, praise and share controls and the vote
 * requests then read. Vote, follow and audio taps update both the widgets and the cached WorksBean
 * or UserBean, and an "upload" EventBus message reloads the whole list.
 */
package activity.discover;

import Utils.DateUtil;
import Utils.DensityUtil;
import Utils.PreferenceUtil;
import Utils.ToastUtil;

import activity.BaseActivity;
import activity.meseurm.GalleryDetailsActivity;
import activity.mine.LoginActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.KShireApplication;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.glomadrian.loadingballs.BallView;
import com.google.gson.Gson;
import com.jude.swipbackhelper.SwipeBackHelper;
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
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import de.greenrobot.event.EventBus;

import entity.UserBean;
import entity.WorksBean;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作品列表界面
 */
public class MeseurmDetailsActivity extends BaseActivity{
    @ViewInject(R.id.viewpager)
    private RecyclerViewPager mRecyclerView;
    /**
     * Not injected: the GroupItemHolder constructor assigns it when the cover card is created, so
     * it stays null until the adapter builds position 0.
     */
    private Button btnAttention;
    /**
     * Shows "current page/total", where total is the server's collections_num string kept in
     * count.
     */
    @ViewInject(R.id.tvCount)
    private TextView tvCount;
    @ViewInject(R.id.tvPraise)
    private TextView tvPraise;
    @ViewInject(R.id.tvcommont)
    private TextView tvcommont;

    @ViewInject(R.id.llPraise)
    private LinearLayout llPraise;
    @ViewInject(R.id.llComment)
    private LinearLayout llComment;
    /**
     * Opens the share panel; hidden while the cover page is showing.
     */
    @ViewInject(R.id.ivShow)
    private ImageView ivShow;
    @ViewInject(R.id.ivPraise)
    private ImageView ivPraise;

    @ViewInject(R.id.loading)
    private BallView loading;

    /**
     * Index into mWorkList of the work page being shown. Only OnPageChanged sets it, and only for
     * non-zero pages, so on the cover it keeps its last value while the controls that read it are
     * hidden.
     */
    private int pos;
    /**
     * collections_num as sent by the server, used in the page counter and the cover's work count.
     */
    private String count = "";
    /**
     * Id of the work on the current page, read when vote, cancelVote and the share link are built.
     */
    private String collection_id;
    /**
     * Frame animation of the voice icon whose clip is playing; shared by all pages and cleared on
     * a page change.
     */
    private AnimationDrawable animationDrawable;
    /**
     * Index 0 is a null placeholder for the cover, so index i is the i-th work and matches adapter
     * position i.
     */
    private List<WorksBean> mWorkList = new ArrayList<WorksBean>();
    /**
     * Profile from the response's "user_info"; read by the cover card and the follow button, and
     * its myfollow flag is flipped by addTo and delTo.
     */
    UserBean mUserBean;
    /**
     * One player shared by all work pages; each voice tap releases it and creates a new one, and
     * onDestroy releases the last.
     */
    private MediaPlayer mPlayer = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_details);
        // Injection must come before initViewPager and the request, because both use the injected
        // views.
        ViewUtils.inject(this);
        // Set before the request so the adapter can read it when it binds the cover.
        _pref = PreferenceUtil.getInstance(this);
        SwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(false);
        initViewPager();
        getCollectionList();
        // Registers onEventMainThread for posted strings; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    // 配置ViewPager
    protected void initViewPager() {
        // Page size does not depend on the adapter contents, so layout can skip re-measuring the
        // list when data changes.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLongClickable(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {}

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scales every visible page by how far it sits from the centred slot, so the
                // centred page is full size and its neighbours shrink to 90%.
                int childCount = mRecyclerView.getChildCount();
                // The first child's width is taken as the width of every page.
                int width = mRecyclerView.getChildAt(0).getWidth();
                // Gap on each side of a centred page, e.g. pager 1080 px wide and page 900 px wide
                // give padding 90.
                int padding = (mRecyclerView.getWidth() - width) / 2;
                for (int j = 0; j < childCount; j++) {
                    View v = recyclerView.getChildAt(j);
                    float rate = 0;
                    // The page starts at or left of the centred slot. rate is the fraction of a
                    // page width it has moved left, capped at 1 once it is fully past. With
                    // padding 90 and width 900, left -360 gives rate 0.5 and scale 0.95.
                    if (v.getLeft() <= padding) {
                        if (v.getLeft() >= padding - v.getWidth()) {
                            rate = (padding - v.getLeft()) * 1f / v.getWidth();
                        } else {
                            rate = 1;
                        }
                        v.setScaleY(1 - rate * 0.1f);
                        v.setScaleX(1 - rate * 0.1f);
                    } else {
                        // The page starts right of the slot. rate is 1 when left equals padding
                        // and falls to 0 at one page to the right. Left 540 gives
                        // (1080-90-540)/900 = 0.5, so scale 0.95; anything further right keeps
                        // rate 0 and scale 0.9.
                        if (v.getLeft() <= recyclerView.getWidth() - padding) {
                            rate = (recyclerView.getWidth() - padding - v.getLeft()) * 1f / v.getWidth();
                        }
                        v.setScaleY(rate * 0.1f + 0.9f);
                        v.setScaleX(rate * 0.1f + 0.9f);
                    }
                }
            }
        });
        // Keeps the bottom bar in step with the page; position 0 is the cover, which has no work
        // data.
        mRecyclerView.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                if(newPosition!=0)
                {
                    // Counter shows the adapter position, which equals the work number because the
                    // cover occupies index 0.
                    tvCount.setText(newPosition+"/"+count);
                    tvPraise.setText(mWorkList.get(newPosition).getTotal_vote());
                    tvcommont.setText(mWorkList.get(newPosition).getCommonts_num());
                    pos = newPosition;
                    // pos and collection_id are set together, so the comment, praise and share
                    // actions all refer to this page's work.
                    collection_id = mWorkList.get(pos).getCollection_id();
                    // myvote "1" shows the filled red praise icon; null or any other value shows
                    // the plain grey one.
                    if(mWorkList.get(pos).getMyvote()!=null && mWorkList.get(pos).getMyvote().equals("1"))
                    {
                        ivPraise.setImageResource(R.mipmap.ic_praise_delete);
                        tvPraise.setTextColor(getResources().getColor(R.color.red));
                    }else {
                        ivPraise.setImageResource(R.mipmap.ic_praise);
                        tvPraise.setTextColor(getResources().getColor(R.color.dark_gray));
                    }
                    llComment.setVisibility(View.VISIBLE);
                    llPraise.setVisibility(View.VISIBLE);
                    ivShow.setVisibility(View.VISIBLE);
                    // A clip still playing from another page is stopped; the player is released on
                    // the next voice tap.
                    if(mPlayer!=null&&mPlayer.isPlaying()){
                        mPlayer.stop();
                    }
                    // Cleared so the completion listener in the adapter sees null and skips
                    // stopping an animation that belongs to another page.
                    if(animationDrawable!=null){
                        animationDrawable.stop();
                        animationDrawable = null;
                        Log.d("aa","TAG");
                    }
                }else {
                    // Cover page: counter reads 0 and the work controls are hidden; pos is left
                    // unchanged.
                    tvCount.setText("0/"+count);
                    llComment.setVisibility(View.GONE);
                    llPraise.setVisibility(View.GONE);
                    ivShow.setVisibility(View.GONE);
                }
            }
        });

        // 动态缩放处理
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // onScrolled only runs during a scroll, so after each layout the side pages are
                // set to 0.9 here. With fewer than three children the pager is at an end: on the
                // cover the neighbour is child 1, otherwise child 0.
                if (mRecyclerView.getChildCount() < 3) {
                    if (mRecyclerView.getChildAt(1) != null) {
                        if (mRecyclerView.getCurrentPosition() == 0) {
                            View v1 = mRecyclerView.getChildAt(1);
                            v1.setScaleY(0.9f);
                            v1.setScaleX(0.9f);
                        } else {
                            View v1 = mRecyclerView.getChildAt(0);
                            v1.setScaleY(0.9f);
                            v1.setScaleX(0.9f);
                        }
                    }
                } else {
                    // With three children, children 0 and 2 flank the centred child 1.
                    if (mRecyclerView.getChildAt(0) != null) {
                        View v0 = mRecyclerView.getChildAt(0);
                        v0.setScaleY(0.9f);
                        v0.setScaleX(0.9f);
                    }
                    if (mRecyclerView.getChildAt(2) != null) {
                        View v2 = mRecyclerView.getChildAt(2);
                        v2.setScaleY(0.9f);
                        v2.setScaleX(0.9f);
                    }
                }
            }
        });
    }
    /**
     * Preference store set in onCreate; the cover card compares its saved user ids with the viewed
     * user.
     */
    PreferenceUtil _pref;

    @OnClick({R.id.ivBack,R.id.llComment,R.id.ivShow,R.id.llPraise,R.id.iv3d,R.id.ivFastScan})
    private void clickEvent(View v)
    {
        switch (v.getId())
        {
            case R.id.ivBack:
                finish();
                break;
            case R.id.llComment:
                // Here login is judged by HttpUrl.sCookieStore being set; the praise branch uses
                // PreferenceUtil's saved login status instead.
                if(HttpUrl.sCookieStore!=null)
                {
                    Intent intent = new Intent(this,CommentActivity.class);
                    // The comment screen gets the current work's id; llComment is visible only on
                    // work pages, so pos is at least 1 here.
                    intent.putExtra("id",mWorkList.get(pos).getCollection_id());
                    startActivity(intent);
                }else {
                    new MaterialDialog.Builder(this)
                            .positiveText("前往")
                            .content("您还未登录，是否前往登录！")
                            .backgroundColor(Color.WHITE)
                            .negativeText("取消")
                            .contentColor(getResources().getColor(R.color.rule_color))
                            .negativeColor(getResources().getColor(R.color.rule_color))
                            .positiveColor(getResources().getColor(R.color.rule_color))
                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Only the positive button opens LoginActivity; the negative
                                    // button just closes the dialog.
                                    if(which.name().equals("POSITIVE"))
                                    {
                                        Intent intent = new Intent(MeseurmDetailsActivity.this,LoginActivity.class);
                                        startActivity(intent);
                                    }
                                }
                            }).show();
                }
                break;
            case R.id.ivShow:
                showDialog();
                break;
            case R.id.llPraise:
                if(PreferenceUtil.getInstance(this).getLoginStatus())
                {
                    // A vote of null or "0" sends vote; any other value, such as "1", sends
                    // cancelVote.
                    if(mWorkList.get(pos).getMyvote()==null || mWorkList.get(pos).getMyvote().equals("0"))
                    {
                        vote();
                    }else {
                        cancelVote();
                    }
                }else {
                    new MaterialDialog.Builder(this)
                            .positiveText("前往")
                            .content("您还未登录，是否前往登录！")
                            .backgroundColor(Color.WHITE)
                            .negativeText("取消")
                            .contentColor(getResources().getColor(R.color.rule_color))
                            .negativeColor(getResources().getColor(R.color.rule_color))
                            .positiveColor(getResources().getColor(R.color.rule_color))
                            .onAny(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if(which.name().equals("POSITIVE"))
                                    {
                                        Intent intent = new Intent(MeseurmDetailsActivity.this,LoginActivity.class);
                                        startActivity(intent);
                                    }
                                }
                            }).show();
                }
                break;
            case R.id.iv3d:
                // The gallery screen gets the same "id" extra this activity received, which is the
                // user id used in the list request.
                Intent mintent = new Intent(this,GalleryActivity.class);
                mintent.putExtra("id",getIntent().getExtras().getString("id"));
                startActivity(mintent);
                break;
            case R.id.ivFastScan:
                // The quick-scan screen gets the same user id extra.
                Intent intent = new Intent(this,FastScanActivity.class);
                intent.putExtra("id",getIntent().getExtras().getString("id"));
                startActivity(intent);
                break;
        }
    }

    private void showDialog(){
        // Five share targets are shown; the title and text come from the current work, the image
        // is a bundled logo, and the link carries collection_id.
        SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]
                {
                        SHARE_MEDIA.WEIXIN,
                        SHARE_MEDIA.WEIXIN_CIRCLE,
                        SHARE_MEDIA.SINA,
                        SHARE_MEDIA.QQ,
                        SHARE_MEDIA.QZONE
                };
        new ShareAction(this).setDisplayList(displaylist)
                .withTitle(mWorkList.get(pos).getName())
                .withText(mWorkList.get(pos).getDescription())
                .withMedia(new UMImage(this,R.mipmap.ic_share_logo))
                .withTargetUrl("http://203.0.113.10/web/share/collection?id="+collection_id)
                .open();
    }
    //分享
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share SDK receives the result here when another app returns to this activity after a
        // share.
        super.onActivityResult(requestCode, resultCode, data);
        /** attention to this below ,must add this**/
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Loads the viewed user's profile and works for the "id" extra, sending the session cookies,
     * and rebuilds the pager. It runs from onCreate and again for each "upload" event.
     */
    private void getCollectionList()
    {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/galleries/collectionlist?user_id="+getIntent().getExtras().getString("id"),_params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    // The list is cleared before the success check, so a reload replaces the old
                    // works rather than adding to them.
                    mWorkList.clear();
                    if(jsonObject.getString("success").equals("true"))
                    {
                        // The loading indicator is hidden only here, so it stays visible after a
                        // failed request or unparsable JSON.
                        loading.setVisibility(View.GONE);
                        JSONObject resultObject = jsonObject.getJSONObject("data");
                        mUserBean = new Gson().fromJson(resultObject.getJSONObject("user_info").toString(),UserBean.class);
                        count = resultObject.getString("collections_num");
                        JSONArray jsonArray = resultObject.getJSONArray("collections_list");

                        mRecyclerView.setVisibility(View.VISIBLE);
                        // Placeholder that shifts every work to index i >= 1, so list indices
                        // match adapter positions and the counter.
                        mWorkList.add(null);
                        int _jsonLength = jsonArray.length();
                        for (int i=0;i<_jsonLength;i++)
                            mWorkList.add (new Gson().fromJson(jsonArray.getJSONObject(i).toString(),WorksBean.class));
                        // The new list starts on the cover, so the counter and work controls are
                        // reset to the cover state.
                        tvCount.setText("0/"+count);

                        llPraise.setVisibility(View.GONE);
                        llComment.setVisibility(View.GONE);
                        ivShow.setVisibility(View.GONE);

                        // A new layout manager and adapter are attached on each load, built over
                        // the same mWorkList instance.
                        LinearLayoutManager layout = new LinearLayoutManager(getApplication(),LinearLayoutManager.HORIZONTAL,false);
                        mRecyclerView.setLayoutManager(layout);
                        MeseurmAdapter adapter = new MeseurmAdapter(MeseurmDetailsActivity.this,mWorkList);
                        mRecyclerView.setAdapter(adapter);
                    }else {
                        // When the message says the gallery does not exist the activity finishes;
                        // the toast with the server's message is shown in both cases.
                        if(jsonObject.getString("details").equals("艺术馆不存在"))
                            MeseurmDetailsActivity.this.finish();
                        ToastUtil.showToast(MeseurmDetailsActivity.this,jsonObject.getString("details"));
                    }
                } catch (JSONException e) {}
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa",s);
            }
        });
    }

    //点赞
    private void vote()
    {
        final int pos = this.pos;// 回应到达时仍用本次点击的作品
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        // Both cache expiries are 0 so that repeated GETs to the same vote URL go to the server
        // and are not answered from xUtils' response cache.
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        // collection_id is read at send time; it was set together with the pos captured above.
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/votes/add?collection_id="+collection_id,_params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    if(jsonObject.getString("success").equals("true"))
                    {
                        ivPraise.startAnimation(AnimationUtils.loadAnimation(MeseurmDetailsActivity.this,R.anim.ainm));
                        ivPraise.setImageResource(R.mipmap.ic_praise_delete);
                        // total_vote is kept as a string: "12" is parsed, incremented and stored
                        // back as "13" in both the label and the bean, so returning to this page
                        // shows the new count.
                        tvPraise.setText(Integer.valueOf(mWorkList.get(pos).getTotal_vote())+1+"");
                        mWorkList.get(pos).setTotal_vote(Integer.valueOf(mWorkList.get(pos).getTotal_vote())+1+"");
                        // Marks the work as voted, so the next praise tap calls cancelVote.
                        mWorkList.get(pos).setMyvote("1");
                        tvPraise.setTextColor(getResources().getColor(R.color.red));
                    }else {
                        ToastUtil.showToast(MeseurmDetailsActivity.this,jsonObject.getString("details"));
                    }
                } catch (JSONException e) {}
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa",s);
            }
        });
    }

    //取消点赞
    private void cancelVote()
    {
        final int pos = this.pos;// 回应到达时仍用本次点击的作品
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        // Cache disabled for the same reason as in vote, because the cancel URL is also repeated.
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/votes/del?collection_id="+collection_id,_params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseInfo.result);

                    if(jsonObject.getString("success").equals("true"))
                    {
                        ivPraise.startAnimation(AnimationUtils.loadAnimation(MeseurmDetailsActivity.this,R.anim.ainm));
                        ivPraise.setImageResource(R.mipmap.ic_praise);
                        // Mirror of vote: "13" becomes "12" in both the label and the bean.
                        tvPraise.setText(Integer.valueOf(mWorkList.get(pos).getTotal_vote())-1+"");
                        mWorkList.get(pos).setTotal_vote(Integer.valueOf(mWorkList.get(pos).getTotal_vote())-1+"");
                        // Marks the work as not voted, so the next praise tap calls vote again.
                        mWorkList.get(pos).setMyvote("0");
                        tvPraise.setTextColor(getResources().getColor(R.color.dark_gray));
                    }else {
                        ToastUtil.showToast(MeseurmDetailsActivity.this,jsonObject.getString("details"));
                    }
                } catch (JSONException e) {}
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa",s);
            }
        });
    }

    /**
     * Adapter over mWorkList: position 0 uses the cover layout and reads the activity's mUserBean
     * and count, while other positions read their WorksBean. It also reads and writes the
     * activity's player, animation and btnAttention fields.
     */
    public class MeseurmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        private static final int NORMAL_ITEM = 0;
        private static final int GROUP_ITEM = 1;
        private Context mContext;
        private List<WorksBean> mDataList;
        private LayoutInflater mLayoutInflater;
        public MeseurmAdapter(Context mContext, List<WorksBean> mDataList)
        {
            this.mContext = mContext;
            this.mDataList = mDataList;
            mLayoutInflater = LayoutInflater.from(mContext);
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // GROUP_ITEM inflates the cover layout and NORMAL_ITEM inflates the work layout;
            // getItemViewType decides which by position.
            return viewType == NORMAL_ITEM ? new NormalItemHolder(mLayoutInflater.inflate(R.layout.item, viewGroup, false)) : new GroupItemHolder(mLayoutInflater.inflate(R.layout.cover, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            // The cover binds from mUserBean, because index 0 of the list holds null.
            if (viewHolder instanceof MeseurmAdapter.GroupItemHolder) {
                final MeseurmAdapter.GroupItemHolder holder = (MeseurmAdapter.GroupItemHolder) viewHolder;
                holder.tvName.setText(mUserBean.getChildren_name());
                holder.tvTitle.setText("《"+mUserBean.getGallery().getName()+" · 艺术馆》");
                holder.tvCount.setText(count+"幅作品");
                String sex;
                // Gender "1" gives the male label; any other value gives the female label.
                if(mUserBean.getGender().equals("1"))
                    sex = "男";
                else
                    sex = "女";
                // Age is the whole years from a yyyy-MM-dd birthday to today; if parsing fails,
                // tvInfo keeps its layout text.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = sdf.parse(mUserBean.getBirthday());
                    int mAge = DateUtil.yearBetween(date,new Date());
                    holder.tvInfo.setText(sex+" · "+mAge+"岁 · "+ mUserBean.getCity());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                holder.lvLogo.setImageURI(Uri.parse("http://images.example/"+mUserBean.getAvatar()));
                // Label: when a session exists and the saved getUserid equals the viewed id, the
                // owner gets the select-works label; otherwise myfollow "1" gives unfollow and
                // anything else gives follow. The click below compares mUserBean.getId() with
                // _pref.getId() instead.
                if(HttpUrl.sCookieStore!=null && _pref.getUserid().equals(getIntent().getExtras().getString("id")))
                    btnAttention.setText("选择作品");
                else {
                    if(mUserBean.getMyfollow().equals("1"))
                        btnAttention.setText("取消关注");
                    else
                        btnAttention.setText("+  关注");
                }
                // The owner is sent to MulUploadActivity with their id, other logged-in users
                // toggle following, and anyone without a session gets the login dialog.
                btnAttention.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(HttpUrl.sCookieStore!=null)
                        {
                            if(mUserBean.getId().equals(_pref.getId()))
                            {
                                Intent intent = new Intent(MeseurmDetailsActivity.this, MulUploadActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("id", mUserBean.getId());
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }else {
                                if(mUserBean.getMyfollow().equals("1"))
                                {
                                    delTo();
                                }else {
                                    addTo();
                                }
                            }
                        }else {
                            new MaterialDialog.Builder(MeseurmDetailsActivity.this)
                                    .positiveText("前往")
                                    .content("您还未登录，是否前往登录！")
                                    .backgroundColor(Color.WHITE)
                                    .negativeText("取消")
                                    .contentColor(getResources().getColor(R.color.rule_color))
                                    .negativeColor(getResources().getColor(R.color.rule_color))
                                    .positiveColor(getResources().getColor(R.color.rule_color))
                                    .onAny(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            if(which.name().equals("POSITIVE"))
                                            {
                                                Intent intent = new Intent(MeseurmDetailsActivity.this,LoginActivity.class);
                                                startActivity(intent);
                                            }
                                        }
                                    }).show();
                        }

                    }
                });
            }else {
                // Work pages bind from the WorksBean at the same index as the adapter position.
                final WorksBean entity = mDataList.get(position);
                final MeseurmAdapter.NormalItemHolder holder = (MeseurmAdapter.NormalItemHolder) viewHolder;
                holder.tvAddress.setText(entity.getAddress());
                holder.tvName.setText(entity.getName());
                // The description is prefixed with a green topic tag rendered through
                // Html.fromHtml.
                holder.tvContent.setText(Html.fromHtml("<font color='#14cc77'>#创作故事# </font>" + entity.getDescription()));
                Date date = null;
                try {
                    // SimpleDateFormat.parse(String) reads only the leading match, so a created_at
                    // with a time part after the date is cut to its date part when re-formatted
                    // below.
                    date = new SimpleDateFormat("yyyy-MM-dd").parse(entity.getCreated_at());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String mTime = new SimpleDateFormat("yyyy-MM-dd").format(date);
                holder.tvTime.setText(mTime);

                // An empty record path hides the voice icon; otherwise a tap plays the clip from a
                // local copy.
                if(entity.getRecord().length()==0)
                    holder.ivVoice.setVisibility(View.GONE);
                else {
                    holder.ivVoice.setVisibility(View.VISIBLE);
                    holder.ivVoice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // If a clip is playing, it is stopped and the player is replaced, and
                            // then this tap's clip is started the same way as in the else branch.
                            if(mPlayer!=null && mPlayer.isPlaying()){
                                mPlayer.stop();
                                holder.ivVoice.setImageResource(R.drawable.mueseurm_details_anim);
                                animationDrawable = (AnimationDrawable) holder.ivVoice.getDrawable();
                                mPlayer.release();
                                mPlayer = new MediaPlayer();
                                String filePath = Environment.getExternalStorageDirectory() + "/shire/";
                                // The local copy lives in a shire folder on external storage,
                                // named after the last path segment of record, e.g. "a/b/c.mp3"
                                // becomes "c.mp3".
                                String fileName = entity.getRecord().substring(entity.getRecord().lastIndexOf("/") + 1, entity.getRecord().length());
                                File file = new File(filePath + fileName);
                                // No local copy: an empty file is created and download fetches the
                                // clip into it; after a successful download the tap is replayed,
                                // and this time the file exists.
                                if (!file.exists()) {
                                    file.getParentFile().mkdirs();
                                    try {
                                        file.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    download(filePath + fileName, entity, holder.ivVoice);
                                    return;// 下载完成后再播放
                                }
                                try {
                                    // prepare runs synchronously on the UI thread before start;
                                    // the icon animation runs until the completion listener stops
                                    // it.
                                    animationDrawable.start();
                                    mPlayer.setDataSource(filePath + fileName);
                                    mPlayer.prepare();
                                    mPlayer.start();
                                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mediaPlayer) {
                                            // On completion the animation stops and the icon
                                            // returns to the static voice image.
                                            animationDrawable.stop();
                                            holder.ivVoice.setImageResource(R.mipmap.ic_v3);
                                        }
                                    });
                                } catch (IOException e) {
                                    Log.e("dd", "播放失败");
                                }
                            }else {
                                // The previous player, if any, is released before a new one is
                                // created for this clip.
                                if(mPlayer!=null) mPlayer.release();
                                mPlayer = new MediaPlayer();
                                holder.ivVoice.setImageResource(R.drawable.mueseurm_details_anim);
                                animationDrawable = (AnimationDrawable) holder.ivVoice.getDrawable();
                                String filePath = Environment.getExternalStorageDirectory() + "/shire/";
                                String fileName = entity.getRecord().substring(entity.getRecord().lastIndexOf("/") + 1, entity.getRecord().length());
                                File file = new File(filePath + fileName);
                                if (!file.exists()) {
                                    file.getParentFile().mkdirs();
                                    try {
                                        file.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    download(filePath + fileName, entity, holder.ivVoice);
                                    return;// 下载完成后再播放
                                }
                                try {
                                    animationDrawable.start();
                                    mPlayer.setDataSource(filePath + fileName);
                                    mPlayer.prepare();
                                    mPlayer.start();
                                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mediaPlayer) {
                                            // The field may have been cleared by OnPageChanged
                                            // while the clip was playing.
                                            if(animationDrawable!=null){
                                                animationDrawable.stop();
                                            }
                                            holder.ivVoice.setImageResource(R.mipmap.ic_v3);
                                        }
                                    });
                                } catch (IOException e) {
                                    Log.e("dd", "播放失败");
                                }
                            }
                        }
                    });
                }

                // The image is 90% of the screen width minus 10 dp, at a 4:3 ratio: screen 1080 px
                // with 10 dp = 30 px gives 945 px wide and 945*3/4 = 708 px high after integer
                // division.
                RelativeLayout.LayoutParams linearParams =(RelativeLayout.LayoutParams) holder.ivLogo.getLayoutParams();
                linearParams.width = (KShireApplication.screenWidth-DensityUtil.dip2px(MeseurmDetailsActivity.this,10))*9/10;
                linearParams.height = linearParams.width*3/4;
                GenericDraweeHierarchy _hierarchy = holder.ivLogo.getHierarchy();
                // Only the first image is shown; its preload_color, a hex string without '#',
                // becomes the placeholder colour while the image loads.
                if(entity.getImages()[0].getPreload_color().length()!=0)
                    _hierarchy.setPlaceholderImage(new ColorDrawable(Color.parseColor("#"+entity.getImages()[0].getPreload_color())));
                holder.ivLogo.setLayoutParams(linearParams);
                holder.ivLogo.setImageURI(Uri.parse("http://images.example/" + entity.getImages()[0].getFull_path()+"/"+entity.getImages()[0].getName()));
                holder.ivLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, GalleryDetailsActivity.class);
                        // The WorksBean is put in the Intent as "model", which compiles only
                        // because WorksBean is Serializable or Parcelable.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("model",entity);
                        mContext.startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Includes the null placeholder, so the count is the number of works plus one.
            return mDataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the cover.
            return position == 0 ? GROUP_ITEM : NORMAL_ITEM;
        }

        @Override
        public void onClick(View view) {

        }

        /**
         * View lookups for the work layout.
         */
        public class NormalItemHolder extends RecyclerView.ViewHolder {
            public TextView tvName;
            public TextView tvTime;
            public TextView tvAddress;
            public TextView tvContent;
            public SimpleDraweeView ivLogo;
            public final ImageView ivVoice;


            public NormalItemHolder(View itemView) {
                super(itemView);
                tvName = (TextView) itemView.findViewById(R.id.tvName);
                tvTime = (TextView) itemView.findViewById(R.id.tvTime);
                tvAddress = (TextView) itemView.findViewById(R.id.tvAddress);
                tvContent = (TextView) itemView.findViewById(R.id.tvContent);
                ivLogo = (SimpleDraweeView) itemView.findViewById(R.id.ivLogo);
                ivVoice = (ImageView) itemView.findViewById(R.id.ivVoice);
            }
        }

        /**
         * Extends NormalItemHolder, so the parent constructor also runs its lookups in the cover
         * layout; tvName and tvCount here hide the parent's fields of the same name.
         */
        public class GroupItemHolder extends NormalItemHolder {
            public TextView tvTitle;
            public TextView tvName;
            public TextView tvInfo;
            public TextView tvCount;
            public SimpleDraweeView lvLogo;

            public GroupItemHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                tvName = (TextView) itemView.findViewById(R.id.tvName);
                tvInfo = (TextView) itemView.findViewById(R.id.tvInfo);
                // Writes the activity's btnAttention, so the button of the most recently created
                // cover holder is the one that addTo and delTo relabel.
                btnAttention = (Button)itemView.findViewById(R.id.btnAttention);
                tvCount = (TextView) itemView.findViewById(R.id.tvCount);
                lvLogo = (SimpleDraweeView) itemView.findViewById(R.id.lvLogo);
            }
        }
    }


    /**
     * Follows the user from the "id" extra with caching disabled; on success myfollow becomes "1"
     * so the button's next tap calls delTo.
     */
    private void addTo()
    {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/follows/add?to="+getIntent().getExtras().getString("id"),_params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    if(jsonObject.getString("success").equals("true"))
                    {
                        mUserBean.setMyfollow("1");
                        btnAttention.setText("取消关注");
                    }else {
                        ToastUtil.showToast(MeseurmDetailsActivity.this,jsonObject.getString("details"));
                    }
                } catch (JSONException e) {}
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa",s);
            }
        });
    }

    /**
     * Unfollows the same user; on success myfollow becomes "0" so the button's next tap calls
     * addTo.
     */
    private void delTo()
    {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/follows/del?to="+getIntent().getExtras().getString("id"),_params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    if(jsonObject.getString("success").equals("true"))
                    {
                        mUserBean.setMyfollow("0");
                        btnAttention.setText("+  关注");
                    }else {
                        ToastUtil.showToast(MeseurmDetailsActivity.this,jsonObject.getString("details"));
                    }
                } catch (JSONException e) {}
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa",s);
            }
        });
    }

    /**
     * 下载音频文件
     */
    private void download(final String file,final WorksBean bean,final View voice)
    {
        HttpUtils http = new HttpUtils();
        http.download("http://images.example/"+bean.getRecord(),
                file,
                true, // 如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时将从新下载。
                true, // 如果从请求返回信息中获取到文件名，下载完成后自动重命名。
                new RequestCallBack<File>() {

                    @Override
                    public void onStart() {}
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        if (voice.isShown()) voice.performClick();// 仍在界面上时播放
                    }
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        new File(file).delete();// 删除空文件，下次点击重新下载
                    }
                });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mPlayer!=null){
            mPlayer.reset();
            mPlayer.release();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread for every posted String; only "upload" triggers a
     * reload of the list.
     */
    public void onEventMainThread(String msg)
    {
        if(msg.equals("upload"))
        {
            getCollectionList();
        }
    }
}
