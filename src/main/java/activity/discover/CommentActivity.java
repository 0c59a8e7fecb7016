/*
 * Shows the comments of one collection, chosen by the "id" Intent extra, and lets the user post a
 * new comment. getCommentList fetches one page per call using the page field: page 1 replaces the
 * adapter's list, later pages append to it, and an empty page changes the footer label.
 * Pull-to-refresh sets page back to 1 and the footer load increments it, each after a two-second
 * delay. addComment posts the text with the shared session cookie store and inserts the returned
 * comment at the top, filled in with the local user's avatar and name. It also sets isUpdate, so
 * the title-bar back button then posts "commond" on EventBus. Tapping a row opens
 * MeseurmDetailsActivity with the commenter's user id.
 */
package activity.discover;

import Utils.DateUtil;
import Utils.PreferenceUtil;
import Utils.ToastUtil;

import activity.BaseActivity;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.demievil.library.RefreshLayout;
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

import entity.CommentBean;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity{

    /**
     * These fields are filled by ViewUtils.inject in onCreate and are null before that call.
     */
    @ViewInject(value = R.id.swipe_container)
    private RefreshLayout mRefreshLayout;

    @ViewInject(value = R.id.lvComment)
    private ListView lvComment;

    @ViewInject(value = R.id.etComment)
    private EditText etComment;

    @ViewInject(value = R.id.btnAddComment)
    private Button btnAddComment;

    @ViewInject(value = R.id.llcomment)
    private LinearLayout llcomment;

    @ViewInject(value = R.id.loading)
    private BallView loading;

    @ViewInject(value = R.id.shadow)
    private View shadow;

    //头部的view
    private View headerLayout;
    //footer的view
    private View footerLayout;
    /**
     * Footer label: it is hidden while a delayed page load is pending, and its text becomes
     * "没有更多了" once a page comes back empty.
     */
    private TextView textMore;
    private ProgressBar progressBar;


    CommentAdapter adapter;
    /**
     * The 1-based page number is put into the list URL; when it is 1, a successful response clears
     * the list before adding.
     */
    int page = 1;

    //是否添加了评论,返回时据此通知刷新
    private boolean isUpdate=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        ViewUtils.inject(this);
        // Only the title-bar back button checks isUpdate and posts "commond"; it always finishes
        // the activity.
        getTitleActionBar().setLeftImages("", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isUpdate) {
                    EventBus.getDefault().post("commond");
                }
                finish();
            }
        });
        getTitleActionBar().setTitle("评论");

        initView();
        // Must run after initView, since the response fills the adapter created there; the loading
        // balls are hidden only on a successful response.
        getCommentList();

        // Registration needs a public onEvent method such as onEventMainThread, and onDestroy
        // unregisters.
        EventBus.getDefault().register(this);

    }



    /**
     * xUtils binds this private method to the button id during inject.
     */
    @OnClick(value = {R.id.btnAddComment})
    private void clickEvent(View v) {
        switch (v.getId()) {

            case R.id.btnAddComment: {
                addComment();
            }
            break;
        }
    }


    private void initView() {
        footerLayout=getLayoutInflater().inflate(R.layout.listview_footer,null);
        textMore= (TextView) footerLayout.findViewById(R.id.text_more);
        progressBar=(ProgressBar) footerLayout.findViewById(R.id.load_progress_bar);
        // Tapping the label does nothing; loading more comes from the RefreshLayout load callback.
        textMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // The footer is added before setAdapter, which older ListView versions require for
        // addFooterView.
        lvComment.addFooterView(footerLayout);

        mRefreshLayout.setChildView(lvComment);

        adapter = new CommentAdapter(this);
        lvComment.setAdapter(adapter);
        mRefreshLayout.setColorSchemeResources(R.color.red, R.color.red, R.color.red,
                R.color.red);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After two seconds the list is reloaded from page 1; setRefreshing(false) runs
                // right after the request is queued, not when the response arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page = 1;
                        getCommentList();
                        mRefreshLayout.setRefreshing(false);
                        textMore.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 2000);
            }
        });
        mRefreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                //正在加载
                textMore.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // page is advanced before the request and not rolled back on failure or on
                        // an empty page, so each load asks for the next number: 2, 3, 4 and so on.
                        page++;
                        getCommentList();
                        mRefreshLayout.setLoading(false);
                        textMore.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                    }
                }, 2000);
            }
        });

        lvComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //点击footer时没有对应的评论
                if (position >= adapter._listData.size()) {
                    return;
                }
                Intent intent=new Intent(CommentActivity.this,MeseurmDetailsActivity.class);
                Bundle bundle=new Bundle();
                // The commenter's user_id goes out under the key "id".
                bundle.putString("id",adapter._listData.get(position).getUser_id());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });


    }
    /**
     * Empty, but EventBus needs at least one onEvent method to register this activity; it receives
     * every String posted, such as "login" and "commond".
     */
    public void onEventMainThread(String msg){

    }
    private void addComment(){
        // The button stays disabled until one of the callbacks re-enables it, so repeated taps
        // cannot send the same comment while a request is in flight.
        btnAddComment.setEnabled(false);

        RequestParams _params = new RequestParams();
        // The collection id comes from the Intent, and the text is sent as typed, under the key
        // "commont".
        _params.addBodyParameter("collection_id",getIntent().getStringExtra("id"));
        _params.addBodyParameter("commont",etComment.getText().toString());

        final HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.configDefaultHttpCacheExpiry(0);
        //设置cookie
        http.configCookieStore(HttpUrl.sCookieStore);
        //存储cookie
        http.send(HttpRequest.HttpMethod.POST,
                "http://203.0.113.1/api/commonts/add",
                _params,
                new RequestCallBack<String>() {

                    // The button is re-enabled before parsing, so it comes back even when the body
                    // is not valid JSON.
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        //请求结束后重启button
                        btnAddComment.setEnabled(true);
                        try {
                            JSONObject jsonObject=new JSONObject(responseInfo.result);

                            String success=jsonObject.getString("success");
                            if(success.equals("true")){
                                // isUpdate makes the title-bar back button post "commond" on
                                // leaving.
                                isUpdate=true;
                                etComment.setText("");
                                PreferenceUtil _pref = PreferenceUtil.getInstance(CommentActivity.this);

                                JSONObject resultObject=jsonObject.getJSONObject("data");
                                CommentBean commentBean=new Gson().fromJson(resultObject.toString(),CommentBean.class);
                                // The avatar and name are taken from local preferences and replace
                                // whatever the response carried, so the new row shows the current
                                // user.
                                commentBean.setAvatar(_pref.getAvatar());
                                commentBean.setChildren_name(_pref.getUserName());
                                // Index 0 puts the new comment at the top without refetching any
                                // page.
                                adapter._listData.add(0, commentBean);
                                adapter.notifyDataSetChanged();
                                ToastUtil.showToast(CommentActivity.this,"评论成功!");
                            }else{
                                // On a refusal the server's "details" text is shown; if that key
                                // is missing, the code falls into the empty catch.
                                ToastUtil.showToast(CommentActivity.this,jsonObject.getString("details"));
                            }

                        } catch (JSONException e) {

                        }

                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        btnAddComment.setEnabled(true);
                        Log.i("sa",s);
                    }
                });

        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs as soon as the request is queued, without waiting for its response.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /***
     * 获取评论列表
     */


    private void getCommentList(){
        // The params stay empty; this GET carries collection_id and page in the query string.
        RequestParams   _params = new RequestParams();


        final HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.configDefaultHttpCacheExpiry(0);
        //设置cookie
        http.configCookieStore(HttpUrl.sCookieStore);
        //存储cookie
        http.send(HttpRequest.HttpMethod.GET,
                "http://203.0.113.1/api/commonts/commontslist?collection_id="+getIntent().getStringExtra("id")+"&page="+page,
                _params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject=new JSONObject(responseInfo.result);

                            String success=jsonObject.getString("success");
                            if(success.equals("true")){
                                loading.setVisibility(View.GONE);
                                JSONArray resultArray=jsonObject.getJSONArray("data");
                                // Page 1 replaces the list, so a refresh does not duplicate rows;
                                // later pages append in server order.
                                if(page==1){
                                    adapter._listData.clear();
                                }
                                // Each array element is handed to Gson on its own and mapped onto
                                // CommentBean by field name.
                                for(int i=0,size=resultArray.length();i<size;i++){
                                    JSONObject commentObject=resultArray.getJSONObject(i);
                                    CommentBean commentBean=new Gson().fromJson(commentObject.toString(),CommentBean.class);
                                    adapter._listData.add(commentBean);
                                }
                                //没有更多
                                if(resultArray.length()==0){
                                    textMore.setText("没有更多了");
                                }
                                adapter.notifyDataSetChanged();
                            }else{
                                // A refusal whose details read "请登录" shows no toast; any other
                                // details text is shown.
                                if(!jsonObject.getString("details").equals("请登录"))
                                    ToastUtil.showToast(CommentActivity.this,jsonObject.getString("details"));
                            }

                        } catch (JSONException e) {

                        }

                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Log.i("sa",s);
                    }
                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the destroyed activity gets no more events.
        EventBus.getDefault().unregister(this);

    }

    class CommentAdapter extends BaseAdapter {

        /**
         * Public and read and mutated directly by the activity, which calls notifyDataSetChanged
         * after each change.
         */
        public List<CommentBean> _listData = new ArrayList<CommentBean>();
        private LayoutInflater inflater;

        public CommentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return _listData == null ? 0 : _listData.size();
        }

        @Override
        public Object getItem(int position) {
            return _listData == null ? null : _listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return _listData == null ? 0 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row brings its ViewHolder in the tag, so findViewById runs only once for
            // each inflated row.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.comment_item, null);

                holder.ivFace=(SimpleDraweeView)convertView.findViewById(R.id.ivFace);
                holder.tvName=(TextView)convertView.findViewById(R.id.tvName);
                holder.tvTime=(TextView)convertView.findViewById(R.id.tvTime);
                holder.tvContent=(TextView)convertView.findViewById(R.id.tvContent);

                holder.ivAuthor=(ImageView)convertView.findViewById(R.id.ivAuthor);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CommentBean bean=_listData.get(position);
            // The avatar path is appended to a fixed image host prefix.
            holder.ivFace.setImageURI(Uri.parse("http://img3.imagehost.example/"+bean.getAvatar()));
            try {


                // The comment text arrives URL-encoded and is decoded as UTF-8; URLDecoder also
                // turns "+" into a space.
                holder.tvContent.setText(URLDecoder.decode(bean.getCommont(),"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // An empty child name falls back to the commenter's mobile number.
            if(bean.getChildren_name().length()!=0)
                holder.tvName.setText(bean.getChildren_name());
            else
                holder.tvName.setText(bean.getMobile());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date d1 = sdf.parse(bean.getCreated_at());//定义起始日期

                // The current time is formatted and parsed again, so both dates lose their
                // milliseconds and share the same precision before being compared.
                Date d2 = sdf.parse(sdf.format(new Date()));//定义结束日期
                holder.tvTime.setText(DateUtil.daysBetween(d1,d2));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The author badge shows only when the commenter is the collection's owner.
            if(bean.getCollection_user_id().equals(bean.getUser_id())){
                holder.ivAuthor.setVisibility(View.VISIBLE);
            }else{
                holder.ivAuthor.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Holds the row's child views so a recycled row can be refilled without looking them up
         * again.
         */
        private final class ViewHolder {

            private SimpleDraweeView ivFace;
            private TextView tvName;
            private TextView tvTime;
            private TextView tvContent;
            private ImageView ivAuthor;
        }

    }

}
