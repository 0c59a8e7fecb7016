/*
 * Loads the signed-in user's fans page by page from the server and shows them in a list with a
 * search header and a load-more footer. Each edit of the search text and each pull-to-refresh sets
 * page to 1 and replaces the rows, and load-more raises page and appends rows. Tapping a fan row
 * opens its detail screen by the fan's from id. The row's button follows or unfollows the fan: it
 * stores the fan id and row index in the shared to and pos fields and then calls addTo or delTo.
 * On success those methods flip the row's friend flag and post updateInfo on EventBus.
 */
package activity.mine;

import Utils.DateUtil;
import Utils.ToastUtil;

import activity.BaseActivity;
import activity.discover.MeseurmDetailsActivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

import de.greenrobot.event.EventBus;

import entity.FansBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FansActivity extends BaseActivity {
    /**
     * The list lives in the adapter's _listData, which getFansList, addTo and delTo change
     * directly before calling notifyDataSetChanged.
     */
    FansAdapter adapter;
    @ViewInject(R.id.lvFans)
    private ListView lvFans;
    @ViewInject(R.id.swipe_container)
    private RefreshLayout mRefreshLayout;
    private EditText etSearch;
    private View headerLayout; // 头部
    private View footerLayout; // 底部
    private TextView textMore;
    private ProgressBar progressBar;
    @ViewInject(R.id.loading)
    private BallView loading;
    /**
     * Target user id for the next follow or unfollow request. A row's button writes it just before
     * addTo or delTo builds its URL from it.
     */
    private String to="";
    /**
     * Row index that a follow result is applied to. It is read in the success callback, so it
     * holds whichever row was tapped last when the response arrives.
     */
    private int pos;
    /**
     * Page requested by getFansList. Search and refresh reset it to 1 and load-more raises it;
     * when it is 1, a successful response replaces the list instead of appending to it.
     */
    int page = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans);
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getTitleActionBar().setTitle("粉丝");
        // initView has to run before getFansList, because the request reads etSearch, which exists
        // only after the header is inflated.
        initView();
        getFansList();
        // EventBus registration needs at least one onEvent method, which onEventMainThread
        // supplies; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    private void initView() {

        headerLayout = getLayoutInflater().inflate(
                R.layout.header_search, null);
        footerLayout = getLayoutInflater().inflate(
                R.layout.listview_footer, null);
        // 初始化头部视图
        etSearch = (EditText) headerLayout.findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, down to each typed character, starts a fresh page-1 query with the
                // current text, so the results replace the shown rows.
                page = 1;
                getFansList();
            }
        });

        // 初始化底部加载更多视图
        textMore = (TextView) footerLayout.findViewById(R.id.text_more);
        progressBar = (ProgressBar) footerLayout.findViewById(R.id.load_progress_bar);
        textMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        // The header and footer are added before setAdapter, and they shift positions, so the item
        // click reads items through the parent's wrapped adapter rather than indexing _listData.
        lvFans.addHeaderView(headerLayout);
        lvFans.addFooterView(footerLayout);
        mRefreshLayout.setChildView(lvFans);
        adapter = new FansAdapter(this);
        lvFans.setAdapter(adapter);
        // 设置进度条的颜色主题
        mRefreshLayout.setColorSchemeResources(R.color.red,
                R.color.red, R.color.red, R.color.red);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The 2 s delay only postpones the request. setRefreshing(false) runs as soon as
                // getFansList has queued it, not when the response arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 更新数据
                        page = 1;
                        getFansList();
                        // 更新完后调用该方法结束刷新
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
                textMore.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 更新数据
                        page++;
                        getFansList();
                        // 更新完后调用该方法结束刷新
                        mRefreshLayout.setLoading(false);
                        textMore.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 2000);
            }
        });
        lvFans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header and footer rows return null from the wrapped adapter's getItem, so
                // only real fan rows open the detail screen.
                if (parent.getAdapter().getItem(position) != null) {
                    Intent intent = new Intent(FansActivity.this, MeseurmDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", ((FansBean) parent.getAdapter().getItem(position)).getFrom());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

    }

    private void getFansList() {
        RequestParams _params = new RequestParams();
        // The search text goes out as a query parameter next to the page number built into the
        // URL.
        _params.addQueryStringParameter("search", etSearch.getText().toString());

        HttpUtils _http = new HttpUtils();
        // With both cache expiries at zero, each page and each search is fetched again. The shared
        // cookie store sends the app's cookies with the request.
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/follows/fans?page=" + page, _params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // success is compared as a string, so the server's value must read exactly
                    // true.
                    if (jsonObject.getString("success").equals("true")) {
                        loading.setVisibility(View.GONE);
                        // The list is cleared only on page 1, so a refresh or search replaces the
                        // rows while later pages add to them.
                        if (page == 1) {
                            adapter._listData.clear();
                        }

                        JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("votes_list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            adapter._listData.add(new Gson().fromJson(jsonArray.getJSONObject(i).toString(), FansBean.class));
                        }
                        // An empty page switches the footer to the no-more text. page is not
                        // rolled back, so another load asks for the page after it.
                        if (jsonArray.length() == 0) {
                            textMore.setText("没有更多了");
                        } else {
                            textMore.setText("加载更多");
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // Server failures are toasted, except the please-log-in message, which is
                        // dropped; malformed JSON is swallowed by the catch.
                        if (!jsonObject.getString("details").equals("请登录"))
                            ToastUtil.showToast(FansActivity.this, jsonObject.getString("details"));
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

    private void addTo() {
        RequestParams _params = new RequestParams();

        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/follows/add?to=" + to, _params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("success").equals("true")) {

                        // Only the local friend flag changes, to 1, so the row redraws with the
                        // unfollow label; updateInfo is broadcast to other subscribers.
                        adapter._listData.get(pos).setFriend("1");
                        adapter.notifyDataSetChanged();
                        EventBus.getDefault().post("updateInfo");
                    } else {
                        ToastUtil.showToast(FansActivity.this, jsonObject.getString("details"));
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

    private void delTo() {
        RequestParams _params = new RequestParams();

        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/follows/del?to=" + to, _params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("success").equals("true")) {

                        // Mirrors addTo: the flag goes back to 0, so the row shows the follow
                        // label again.
                        adapter._listData.get(pos).setFriend("0");
                        adapter.notifyDataSetChanged();
                        EventBus.getDefault().post("updateInfo");
                    } else {
                        ToastUtil.showToast(FansActivity.this, jsonObject.getString("details"));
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
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives String events on the main thread, including the updateInfo this screen posts
     * itself; the body does nothing with them.
     */
    public void onEventMainThread(String msg) {

    }

    /**
     * Binds each FansBean to an attention_item row. getView also wires the follow button back into
     * the activity's to and pos fields.
     */
    class FansAdapter extends BaseAdapter {
        public List<FansBean> _listData = new ArrayList<FansBean>();
        private LayoutInflater inflater;

        public FansAdapter(Context c) {
            inflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            // Each accessor guards against a null list. _listData is initialised at declaration,
            // so it is normally empty rather than null.
            return _listData == null ? 0 : _listData.size();
        }

        @Override
        public Object getItem(int position) {
            return _listData == null ? null : _listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return _listData == null ? 0 : position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // bean and position are final, so the button listener below captures this row's data.
            final FansBean bean = _listData.get(position);
            // A recycled row reuses the ViewHolder stored in its tag, which avoids findViewById on
            // every bind.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.attention_item, null);
                holder.ivLogo = (SimpleDraweeView) convertView.findViewById(R.id.ivLogo);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
                holder.btnAttention = (Button) convertView.findViewById(R.id.btnAttention);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The avatar path from the bean is appended to a fixed image host.
            holder.ivLogo.setImageURI(Uri.parse("http://img3.photos.example/" + bean.getAvatar()));

            holder.tvName.setText(bean.getChildren_name());
            String sex;
            // Gender "1" shows male; any other value, including an empty string, shows female.
            if (bean.getGender().equals("1")) {
                sex = "男";
            } else {
                sex = "女";
            }
            // The birthday must be in yyyy-MM-dd form. If parsing fails, the info line is blanked;
            // otherwise it reads sex · age岁 · city.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            int mAge;
            try {
                Date date = sdf.parse(bean.getBirthday());
                mAge = DateUtil.yearBetween(date, new Date());
                holder.tvInfo.setText(sex + " · " + mAge + "岁 · " + bean.getCity());
            } catch (ParseException e) {
                e.printStackTrace();
                holder.tvInfo.setText("");
            }


            if(bean.getFriend().equals("0")) {        //未关注

                holder.btnAttention.setText("关注");
            }else{       //已关注

                holder.btnAttention.setText("取消关注");
            }

            // A new listener is set on every bind, so a recycled button always acts on the row it
            // currently shows.
            holder.btnAttention.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    to = bean.getFrom();
                    pos = position;
                    if(bean.getFriend().equals("0")) {        //未关注
                        addTo();
                    }else{       //已关注
                        delTo();
                    }
                }
            });

            return convertView;
        }

        private final class ViewHolder {
            private SimpleDraweeView ivLogo;
            private TextView tvName;
            private TextView tvInfo;
            private Button btnAttention;
        }
    }

}
