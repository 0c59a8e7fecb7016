/*
 * Shows a paged list of messages loaded from a per-subclass endpoint using the session cookies.
 * The hooks title, api, parse, content and bind let subclasses change the title, the endpoint, the
 * item type and how a row is filled, while paging, the adapter and tap handling stay here.
 * Swipe-to-refresh resets page to 1 and reloads. Load-more increments page and appends the
 * results. Each row's view tag holds the id that a tap passes to MeseurmDetailsActivity.
 */
package activity.mine;

import Utils.ToastUtil;

import activity.BaseActivity;
import activity.discover.MeseurmDetailsActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.demievil.library.RefreshLayout;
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

import entity.MessagePraiseBean;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论消息列表；MsgPraiseActivity、MsgAttentionActivity 换掉标题、接口和行的内容
 */
public class MsgCommentActivity extends BaseActivity {
    @ViewInject(R.id.lvMsg)
    private ListView lvMsg;
    @ViewInject(R.id.swipe_container)
    private RefreshLayout mRefreshLayout;
    private TextView textMore;
    /**
     * Holds whatever objects parse returns. bind casts them back, so within one class parse and
     * bind must agree on the item type.
     */
    private List<Object> _listData = new ArrayList<>();
    private MsgAdapter adapter = new MsgAdapter();
    /**
     * Sent as the page query parameter; a value of 1 makes the next successful response replace
     * the list instead of appending to it.
     */
    int page = 1;

    protected String title() {
        return "评论";
    }

    protected String api() {
        return "mycommonts";
    }

    protected Object parse(String json) {
        return new Gson().fromJson(json, MessagePraiseBean.class);
    }

    /**
     * Comment text arrives URL-encoded and is decoded as UTF-8; for example "a+b%21" becomes "a
     * b!". If the encoding is unsupported, the raw text is shown.
     */
    protected String content(MessagePraiseBean bean) {
        try {
            return URLDecoder.decode(bean.getCommont(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return bean.getCommont();
        }
    }

    /**
     * 填好一行，返回点这一行时打开的艺术馆的用户 id
     */
    protected String bind(Object item, View v) {
        // The name line falls back to the sender's mobile number when the child name is empty.
        MessagePraiseBean bean = (MessagePraiseBean) item;
        ((SimpleDraweeView) v.findViewById(R.id.ivLogo)).setImageURI(Uri.parse("http://img.artgallery.example/" + bean.getAvatar()));
        ((TextView) v.findViewById(R.id.tvName)).setText(TextUtils.isEmpty(bean.getChildren_name()) ? bean.getMobile() : bean.getChildren_name());
        ((TextView) v.findViewById(R.id.tvContent)).setText(content(bean));
        ((TextView) v.findViewById(R.id.tvTime)).setText(bean.getCreated_at());
        // The thumbnail is set only when the item has at least one image, and its URL joins that
        // image's full path and file name with a slash.
        if (bean.getImages() != null && bean.getImages().length > 0)
            ((SimpleDraweeView) v.findViewById(R.id.ivWork)).setImageURI(Uri.parse("http://img.artgallery.example/" + bean.getImages()[0].getFull_path() + "/" + bean.getImages()[0].getName()));
        return bean.getUser_id();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_list);
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", v -> finish());
        getTitleActionBar().setTitle(title());
        // The footer shows the load-more or no-more text with its progress bar hidden. It is added
        // before setAdapter, because older Android ListView versions require footers to be added
        // first.
        View footerLayout = getLayoutInflater().inflate(R.layout.listview_footer, null);
        textMore = (TextView) footerLayout.findViewById(R.id.text_more);
        footerLayout.findViewById(R.id.load_progress_bar).setVisibility(View.GONE);
        lvMsg.addFooterView(footerLayout);
        mRefreshLayout.setChildView(lvMsg);
        lvMsg.setAdapter(adapter);
        mRefreshLayout.setColorSchemeResources(R.color.red, R.color.red, R.color.red, R.color.red);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page to 1 makes onSuccess clear the old items before adding the new
                // ones.
                page = 1;
                getMsgList();
                mRefreshLayout.setRefreshing(false);
            }
        });
        mRefreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Requests the next page; its items are appended after the rows already shown.
                page++;
                getMsgList();
                mRefreshLayout.setLoading(false);
            }
        });
        lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row has no tag, and neither does a row whose bind returned null, so
                // taps on these rows are ignored.
                if (view.getTag() != null) {
                    Intent intent = new Intent(MsgCommentActivity.this, MeseurmDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", (String) view.getTag());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        getMsgList();
    }

    private void getMsgList() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        // The path is built from api() and page; for example, with api() returning "myvotes" and
        // page 2 it ends in "myvotes?page=2".
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/user/" + api() + "?page=" + page, _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("success").equals("true")) {
                        // Clearing happens only when the first page arrives, so the old rows stay
                        // visible until they are replaced.
                        if (page == 1)
                            _listData.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++)
                            _listData.add(parse(jsonArray.getJSONObject(i).toString()));
                        // An empty page switches the footer to "no more", and any non-empty page
                        // switches it back to "load more".
                        textMore.setText(jsonArray.length() == 0 ? "没有更多了" : "加载更多");
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastUtil.showToast(MsgCommentActivity.this, jsonObject.getString("details"));
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa", s);
                ToastUtil.showToast(MsgCommentActivity.this, R.string.no_network);
            }
        });
    }

    /**
     * Adapter over _listData that reuses recycled rows and stores each bind result as the row tag
     * for the click listener.
     */
    class MsgAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return _listData.size();
        }

        @Override
        public Object getItem(int position) {
            return _listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.msg_item, null);
            // The tag is rewritten on every bind, so a recycled row never keeps the id of the item
            // it showed before.
            convertView.setTag(bind(_listData.get(position), convertView));
            return convertView;
        }
    }
}
