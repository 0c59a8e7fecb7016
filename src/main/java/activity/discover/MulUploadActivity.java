/*
 * Shows the signed-in user's collected works in a two-column staggered grid and lets the user pick
 * which of them belong in their gallery. Works are fetched page by page into the adapter's list,
 * which also holds each work's on/off gallery flag. Tapping a cell flips that flag in memory only.
 * Save turns the flags into comma-separated add and delete id lists and sends them, then posts
 * "upload" and closes. Page 1 reloads on pull-to-refresh and on the EventBus messages "commond"
 * and "uploadSuccess"; the bus is registered in onCreate and unregistered in onDestroy.
 */
package activity.discover;

import Utils.DensityUtil;
import Utils.ToastUtil;

import activity.BaseActivity;
import activity.meseurm.PraiseListActivity;
import activity.meseurm.PublishActivity;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

/**
 * Its fields are shared state between the scroll, refresh and click listeners and the HTTP
 * callbacks, so changing one field affects several paths.
 */
public class MulUploadActivity extends BaseActivity{
    @ViewInject(R.id.staggerdGridView)
    private StaggeredGridView staggerdGridView;

    /**
     * Its list is both what the grid draws and the selection the Save button reads, so anything
     * that clears or reloads it also drops unsaved toggles.
     */
    ScanAdapter adapter;
    @ViewInject(R.id.swipe_container)
    private SwipeRefreshLayout mRefreshLayout;
    @ViewInject(R.id.llNoData)
    private LinearLayout llNoData;
    private String collection_id;
    /**
     * Comma-separated work ids, rebuilt on every Save and read by collectionstogallery to build
     * its query string.
     */
    private String add_ids = "";
    private String del_ids = "";
    /**
     * Page number of the next request; reset to 1 by refresh and events, and incremented by the
     * scroll listener before it fetches.
     */
    int page = 1;
    private int askedAt = 0;// 上次请求下一页时的作品数，列表变长后才再请求
    private int pos;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mulupload);
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getTitleActionBar().setRightTvCkick("保存", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 每次保存都重新拼接 id 列表
                add_ids = "";
                del_ids = "";
                // Every loaded work lands in exactly one list: flag "1" goes to add, any other
                // value goes to delete. With ids 5, 7 and 9 flagged 1, 0 and 1, add_ids becomes
                // "5,7," and del_ids "7,".
                for (int i=0;i<adapter._listData.size();i++){
                    if (adapter._listData.get(i).getAddtoGallery().equals("1")){
                        add_ids+=adapter._listData.get(i).getId()+",";
                    }else {
                        del_ids+=adapter._listData.get(i).getId()+",";
                    }
                }
                // The trailing comma is cut only when the string is non-empty, since substring(0,
                // -1) on "" would throw. In the example this gives "5,7" and "7".
                if (add_ids.length() != 0) {
                    add_ids = add_ids.substring(0, add_ids.length() - 1);
                }
                if (del_ids.length() != 0) {
                    del_ids = del_ids.substring(0, del_ids.length() - 1);
                }
                collectionstogallery();
            }
        });
        mRefreshLayout.setColorSchemeResources(R.color.red);
        // Built before the first fetch because getCollectionList and its callback write straight
        // into adapter._listData.
        adapter = new ScanAdapter(getApplicationContext());
        staggerdGridView.setAdapter(adapter);
        staggerdGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Flips the flag between "1" and "0"; a value other than "1" becomes "1".
                // Redrawing shows or hides the marker, and nothing is sent until Save.
                if (adapter._listData.get(i).getAddtoGallery().equals("1")){
                    adapter._listData.get(i).setAddtoGallery("0");
                }else {
                    adapter._listData.get(i).setAddtoGallery("1");
                }
                adapter.notifyDataSetChanged();
            }
        });
        staggerdGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the grid sits at its very top, so a
                // downward swipe mid-list scrolls instead of refreshing.
                int dist = staggerdGridView.getDistanceToTop();
                if (dist == 0) {
                    mRefreshLayout.setEnabled(true);
                } else {
                    mRefreshLayout.setEnabled(false);
                }
                // Fires once per list length. At 20 items, reaching the end sets askedAt to 20 and
                // asks for page 2. Later scroll events at 20 items are ignored, and only when the
                // list grows past 20 does the next page get requested. If a page adds nothing, the
                // total never passes askedAt, so no further page is asked for.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > askedAt) {
                    askedAt = totalItemCount;
                    page++;
                    getCollectionList();
                }
            }
        });

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Waits 2000 ms, then hides the spinner and asks for page 1 again. The spinner is
                // hidden before that request answers.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                        page = 1;
                        getCollectionList();
                    }
                }, 2000);

            }
        });
        // Loads the first page; page is already 1 from its initializer.
        getCollectionList();
        EventBus.getDefault().register(this);

    }
    /**
     * The empty placeholder doubles as a button that opens the publish screen.
     */
    @OnClick(R.id.llNoData)
    private void clickEvent(View v) {
	    switch (v.getId()){
            case R.id.llNoData:
                startActivity(new Intent(this, PublishActivity.class));
                break;
	    }}
    @ViewInject(R.id.loading)
    private BallView loading;
    private void getCollectionList() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        _http.configCookieStore(HttpUrl.sCookieStore);
        // The page is copied so the reply is judged by the page it asked for, not by whatever page
        // holds once the callback runs.
        final int _page = page;
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/"
                + "api/collections/list?page=" + page, _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    // The success field is compared as the string "true"; any other value takes
                    // the error branch.
                    if (jsonObject.getString("success").equals("true")) {
                        loading.setVisibility(View.GONE);
                        // 返回正确
                        JSONObject resultObject = jsonObject.getJSONObject("data");
                        // The title comes from the gallery name inside user_info, so it is
                        // refreshed by every successful page.
                        getTitleActionBar().setTitle(resultObject.getJSONObject("user_info").getJSONObject("gallery").getString("name"));
                        // -----------------------获取json数组------------------------
                        JSONArray jsonArray = resultObject.getJSONArray("collections_list");
                        // A page-1 reply replaces the list and resets askedAt so scroll paging
                        // starts over; later pages append. After a refresh that brings back 20
                        // items, reaching the end asks for page 2 again.
                        if (_page == 1) {
                            adapter._listData.clear();
                            askedAt = 0;
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            adapter._listData.add(new Gson().fromJson(jsonArray.getJSONObject(i).toString(), WorksBean.class));
                        }
                        adapter.notifyDataSetChanged();
                        // The placeholder depends on the total list size after the merge, not on
                        // the size of this page.
                        if (adapter._listData.size() == 0) {
                            llNoData.setVisibility(View.VISIBLE);
                        } else {
                            llNoData.setVisibility(View.GONE);
                        }
                    } else {
                        // Server errors are shown as a toast, except the login message, which is
                        // not shown.
                        if (!jsonObject.getString("details").equals("请登录")) {
                            ToastUtil.showToast(MulUploadActivity.this, jsonObject.getString("details"));
                        }
                    }
                } catch (JSONException e) {
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A failed request is only logged; the list and the loading view stay as they
                // were.
                Log.i("sa", s);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate so the bus does not keep this activity after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }
    /**
     * EventBus calls this on the main thread for every posted String. Only these two messages
     * reload page 1; "upload", which this screen posts itself on save, is ignored here.
     */
    public void onEventMainThread(String msg) {
        if (msg.equals("commond")||msg.equals("uploadSuccess")) {
            page = 1;
            getCollectionList();
        }
    }
    private void collectionstogallery() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        _http.configCookieStore(HttpUrl.sCookieStore);
        // Both lists are sent as query parameters, and either may be empty when every loaded work
        // has the same flag.
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/"
                + "api/collections/collectionstogallery?add_ids="+add_ids+"&del_ids="+del_ids, _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("success").equals("true")) {
                        // 返回正确
                        ToastUtil.showToast(MulUploadActivity.this, "上传成功");
                        // Tells other subscribers the gallery changed, then closes this screen
                        // without waiting for them.
                        EventBus.getDefault().post("upload");
                        finish();
                    } else {
                        ToastUtil.showToast(MulUploadActivity.this, jsonObject.getString("details"));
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
     * Activity code reads and replaces _listData directly; the adapter itself never fetches.
     */
    class ScanAdapter extends BaseAdapter {
        // data
        public List<WorksBean> _listData = new ArrayList<WorksBean>();
        private LayoutInflater inflater;

        public ScanAdapter(Context context) {
            super();
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The null checks leave an empty grid if the list is ever set to null. The list is
            // non-null as initialized.
            return _listData == null ? 0 : _listData.size();
        }

        @Override
        public Object getItem(int position) {
            return _listData == null ? null : _listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so they shift when a page-1 reload replaces the list.
            return _listData == null ? 0 : position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled cells carry their ViewHolder in the tag, so findViewById runs only when a
            // cell is first inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.upload_grid, null);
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
            // 获取bean
            final WorksBean bean = _listData.get(position);

            // 初始化数据
            holder.tvTitle.setText(bean.getName());
            holder.tvPraise.setText(bean.getTotal_vote());
            holder.tvCommont.setText(bean.getCommonts_num());
            // 设置图片
            holder.image.setImageURI(Uri.parse("http://img3.images.example/" + bean.getImages()[0].getFull_path() + "/" + bean.getImages()[0].getName()));
            RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams(); //取图片控件当前的布局参数
            // Two columns share the screen minus 14dp. On a 1080px screen at density 3, 14dp is
            // 42px, so width = (1080 - 42) / 2 = 519.
            linearParams.width = (KShireApplication.screenWidth - DensityUtil.dip2px(MulUploadActivity.this, 14))/2;// 宽度为两列平分屏幕
            // Height keeps the image's aspect ratio, multiplying before dividing so integer
            // division loses little. A 800×600 image gives 600 * 519 / 800 = 389.
            linearParams.height = (Integer.valueOf(bean.getImages()[0].getHeight())) * linearParams.width / Integer.valueOf(bean.getImages()[0].getWidth());
            holder.image.setLayoutParams(linearParams);
            // Opens the list of people who praised this work, passing the work id.
            holder.llPraise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MulUploadActivity.this, PraiseListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", bean.getId());
                    startActivity(intent);
                }
            });
            // Both branches set visibility because cells are recycled and would otherwise keep the
            // previous work's marker.
            if (bean.getAddtoGallery().equals("1")){
                holder.ivGuan.setVisibility(View.VISIBLE);
            }else {
                holder.ivGuan.setVisibility(View.GONE);
            }
            // Stores the work's collection id on the activity and opens the comment screen with
            // the work id.
            holder.llComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    collection_id = bean.getCollection_id();
                    Intent intent = new Intent(MulUploadActivity.this, CommentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", bean.getId());
                    startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Holds the views of one cell so a recycled cell skips repeated lookups.
         */
        private final class ViewHolder {
            private LinearLayout llPraise;// 赞区域
            private LinearLayout llComment;// 评论区域
            private TextView tvTitle;// 标题
            private TextView tvPraise;// 赞
            private TextView tvCommont;// 评论
            private SimpleDraweeView image;// 图片
            private ImageView ivGuan;// 图片标注
        }

    }

}
