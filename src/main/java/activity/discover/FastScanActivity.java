/*
 * Shows one user's collections, whose user id comes from the intent extra "id", as a staggered
 * grid of image cards. From each card the user can open the work's details, open its comments, or
 * like and unlike it. onCreate binds the views and starts the first load. getCollectionList fills
 * the adapter's list from the server, and ScanAdapter renders that list. A like tap writes the
 * card's position and collection id into the activity fields pos and collection_id before calling
 * vote or cancelVote. Those methods update the same list entry when the server confirms. String
 * events posted on EventBus with the values "commond" or "upload" reload the whole list.
 */
package activity.discover;

import Utils.DensityUtil;
import Utils.ToastUtil;

import activity.BaseActivity;
import activity.meseurm.GalleryDetailsActivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.KShireApplication;

import com.etsy.android.grid.StaggeredGridView;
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
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import entity.WorksBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FastScanActivity extends BaseActivity {

    @ViewInject(R.id.swipe_container)
    private SwipeRefreshLayout mRefreshLayout;
    @ViewInject(R.id.staggerdGridView)
    private StaggeredGridView staggerdGridView;
    /**
     * The adapter's public _listData is the one backing list. Both the grid and the network
     * callbacks read and write it, and positions in it are what pos refers to.
     */
    ScanAdapter adapter;
    @ViewInject(R.id.llNoData)
    private LinearLayout llNoData;
    @ViewInject(R.id.loading)
    private BallView loading;
    /**
     * pos and collection_id are written by the like click handler just before vote or cancelVote
     * runs. Those methods take their row and URL parameter from these fields, so the fields must
     * be set first.
     */
    private int pos;
    private String collection_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_scan);
        // Must run after setContentView so the @ViewInject fields find their views and the
        // @OnClick method gets bound. Until then every injected field is null.
        ViewUtils.inject(this);

        getTitleActionBar().setLeftImages("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRefreshLayout.setColorSchemeResources(R.color.red);
        adapter = new ScanAdapter(getApplicationContext());
        staggerdGridView.setAdapter(adapter);
        staggerdGridView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView,
                                            View view, int position, long id) {
                        Intent intent = new Intent(FastScanActivity.this, GalleryDetailsActivity.class);
                        Bundle bundle = new Bundle();
                        // Passes the whole WorksBean at the clicked position to the details screen
                        // as the serializable extra "model".
                        bundle.putSerializable("model", adapter._listData.get(position));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
        staggerdGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A distance of 0 means the grid is scrolled fully to the top. Swipe-to-refresh is
                // enabled only there, so a downward drag in mid-list scrolls the grid instead of
                // starting a refresh.
                int dist = staggerdGridView.getDistanceToTop();
                if (dist == 0) {
                    // 到达顶端，允许下拉
                    mRefreshLayout.setEnabled(true);
                } else {
                    // 不允许下拉
                    mRefreshLayout.setEnabled(false);
                }
            }
        });

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh gesture reloads nothing. It only hides the spinner after 2 × 1000 =
                // 2000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                    }
                }, 2 * 1000);
            }
        });
        // Starts the first load. The registration below lets onEventMainThread receive events, and
        // onDestroy unregisters it.
        getCollectionList();
        EventBus.getDefault().register(this);
    }

    /**
     * The empty-state view doubles as a button that opens the upload screen.
     */
    @OnClick(R.id.llNoData)
    private void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.llNoData:
                startActivity(new Intent(FastScanActivity.this, MulUploadActivity.class));
                break;
        }
    }

    class ScanAdapter extends BaseAdapter {
        public List<WorksBean> _listData = new ArrayList<WorksBean>();
        private LayoutInflater inflater;

        public ScanAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // _listData is created with the adapter, and the code here only clears and refills it,
            // so these null branches do not come into play.
            return _listData == null ? 0 : _listData.size();
        }

        @Override
        public Object getItem(int position) {
            return _listData == null ? null : _listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, so an id changes whenever the list is reloaded in a
            // different order.
            return _listData == null ? 0 : position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a card only when there is no recycled view to reuse. Its child views are
            // looked up once and cached in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(
                        R.layout.gird_item, null);
                holder.image = (SimpleDraweeView) convertView.findViewById(R.id.image);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.tvPraise = (TextView) convertView.findViewById(R.id.tvPraise);
                holder.tvCommont = (TextView) convertView.findViewById(R.id.tvCommont);
                holder.ivPraise = (ImageView) convertView.findViewById(R.id.ivPraise);
                holder.llPraise = (LinearLayout) convertView.findViewById(R.id.llPraise);
                holder.llComment = (LinearLayout) convertView.findViewById(R.id.llComment);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final WorksBean bean = _listData.get(position);
            holder.tvTitle.setText(bean.getName());
            holder.tvPraise.setText(bean.getTotal_vote());
            holder.tvCommont.setText(bean.getCommonts_num());
            // Only the first image of a bean is shown. Its URL is built from that image's full
            // path and name, so every bean must carry at least one image.
            holder.image.setImageURI(Uri.parse("http://images.example/" + bean.getImages()[0].getFull_path() + "/" + bean.getImages()[0].getName()));
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) holder.image.getLayoutParams();
            // Two columns share the screen width less 14 dp of gutters. Example: on a 1080 px
            // screen where 14 dp is 42 px, each card is (1080 − 42) / 2 = 519 px wide.
            linearParams.width = (KShireApplication.screenWidth - DensityUtil.dip2px(FastScanActivity.this, 14)) / 2;
            // The height keeps the image's aspect ratio, and multiplying before dividing keeps
            // integer precision. Example: an image 800 wide and 1200 high gives 1200 × 519 / 800 =
            // 778 px. Width and height arrive as strings, so a non-numeric value throws
            // NumberFormatException, and a width of 0 throws ArithmeticException.
            linearParams.height = Integer.valueOf(bean.getImages()[0].getHeight()) * linearParams.width / Integer.valueOf(bean.getImages()[0].getWidth());
            holder.image.setLayoutParams(linearParams);//使设置好的布局参数应用到控件
            // A myvote of "1" means the current user has already liked the work. It shows the
            // cancel icon in red, while any other value shows the plain icon in gray.
            if (bean.getMyvote().equals("1")) {
                holder.ivPraise.setImageResource(R.mipmap.ic_praise_delete);
                holder.tvPraise.setTextColor(getResources().getColor(R.color.red));
            } else {
                holder.ivPraise.setImageResource(R.mipmap.ic_praise);
                holder.tvPraise.setTextColor(getResources().getColor(R.color.dark_gray));
            }
            // Copied into a final local so the click listener can start the animation on this
            // card's icon.
            final ViewHolder holder1 = holder;
            holder.llPraise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position and id are recorded before the request, because vote and
                    // cancelVote read them from these fields rather than taking parameters.
                    pos = position;
                    collection_id = bean.getCollection_id();
                    if (bean.getMyvote().equals("1")) {
                        cancelVote();
                    } else {
                        vote();
                        // The animation starts immediately, before the server answers. If the vote
                        // fails, the icon has still animated, but the data stays unchanged.
                        holder1.ivPraise.startAnimation(AnimationUtils.loadAnimation(FastScanActivity.this, R.anim.ainm));
                    }
                }
            });
            holder.llComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collection_id = bean.getCollection_id();
                    Intent intent = new Intent(FastScanActivity.this, CommentActivity.class);
                    // NEW_TASK is added to the intent that starts the comment screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", collection_id);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        private final class ViewHolder {
            private TextView tvTitle, tvPraise, tvCommont;
            private ImageView ivPraise;
            private LinearLayout llComment, llPraise;
            private SimpleDraweeView image;
        }
    }

    private void getCollectionList() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        _http.configCookieStore(HttpUrl.sCookieStore);
        // The session cookie store is shared through HttpUrl, so the request carries the logged-in
        // session. getExtras() must be non-null and hold "id", or this line throws.
        _http.send(HttpRequest.HttpMethod.GET,
                "http://203.0.113.1/api/galleries/collectionlist?user_id=" + getIntent().getExtras().getString("id"),
                _params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            // The server reports success as the string "true", so it is compared
                            // as text.
                            if (jsonObject.getString("success").equals("true")) {
                                // The loading balls are hidden only on a successful response.
                                // Failures and error replies leave them visible.
                                loading.setVisibility(View.GONE);
                                JSONObject resultObject = jsonObject.getJSONObject("data");
                                // The action bar title comes from data.user_info.gallery.name.
                                getTitleActionBar().setTitle(resultObject.getJSONObject("user_info")
                                        .getJSONObject("gallery").getString("name"));
                                JSONArray jsonArray = resultObject.getJSONArray("collections_list");
                                // The list is cleared before refilling, so each reload, including
                                // those triggered by events, replaces the contents rather than
                                // appending to them.
                                adapter._listData.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    adapter._listData.add(new Gson().fromJson(jsonArray.getJSONObject(i).toString()
                                            , WorksBean.class));
                                }
                                adapter.notifyDataSetChanged();
                                // An empty result shows the no-data view, which is also the upload
                                // button. Any other result hides it.
                                if (adapter._listData.size() == 0) {
                                    llNoData.setVisibility(View.VISIBLE);
                                } else {
                                    llNoData.setVisibility(View.GONE);
                                }
                            } else {
                                // Error details are shown as a toast, except for the single
                                // login-prompt message, which is skipped.
                                if (!jsonObject.getString("details").equals("请登录")) {
                                    ToastUtil.showToast(FastScanActivity.this, jsonObject.getString("details"));
                                }
                            }
                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A network failure is only logged, and the list and the loading view stay
                        // as they were.
                        Log.i("sa", msg);
                    }
                });
    }

    private void vote() {
        final int pos = this.pos;// 回应到达时仍用本次点击的位置
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        // Cache expiry is set to 0 so a repeated like request for the same collection reaches the
        // server instead of returning a cached reply.
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET,
                "http://203.0.113.1/api/votes/add?collection_id=" + collection_id,
                _params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (jsonObject.getString("success").equals("true")) {
                                // The like is applied locally without a reload. myvote becomes
                                // "1", and the string total_vote is parsed, incremented and stored
                                // back, so "12" becomes "13".
                                adapter._listData.get(pos).setMyvote("1");
                                adapter._listData.get(pos).setTotal_vote(
                                        "" + (Integer.valueOf(adapter._listData.get(pos).getTotal_vote()) + 1));
                                adapter.notifyDataSetChanged();
                            } else {
                                // On an error reply, the server's details text is shown and the
                                // list is left untouched.
                                ToastUtil.showToast(FastScanActivity.this, jsonObject.getString("details"));
                            }
                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Log.i("sa", msg);
                    }
                });
    }

    private void cancelVote() {
        final int pos = this.pos;// 回应到达时仍用本次点击的位置
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        // As in vote, caching is turned off so every unlike request goes to the server.
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET,
                "http://203.0.113.1/api/votes/del?collection_id=" + collection_id,
                _params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            if (jsonObject.getString("success").equals("true")) {
                                // Mirrors vote. myvote becomes "0", and total_vote drops by one,
                                // so "13" becomes "12". A non-numeric count would throw
                                // NumberFormatException here.
                                adapter._listData.get(pos).setMyvote("0");
                                adapter._listData.get(pos).setTotal_vote(
                                        "" + (Integer.valueOf(adapter._listData.get(pos).getTotal_vote()) - 1));
                                adapter.notifyDataSetChanged();
                            } else {
                                ToastUtil.showToast(FastScanActivity.this, jsonObject.getString("details"));
                            }
                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Log.i("sa", msg);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the EventBus subscription made in onCreate, so events are not delivered to
        // this activity after it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers every posted String to this method on the main thread, by its
     * onEventMainThread name. Only "commond" and "upload" trigger a full reload, and any other
     * string is ignored.
     */
    public void onEventMainThread(String type) {
        if(type.equals("commond")||type.equals("upload")){
            getCollectionList();
        }
    }
}
