/*
 * Lists the users who liked one work, identified by the "id" extra, which is sent as
 * collection_id. onCreate attaches an empty adapter and sends a GET request. The success callback
 * appends the parsed MessagePraiseBean entries to the adapter's _listData and notifies the list.
 * Tapping a row opens MeseurmDetailsActivity with that user's user_id under "id".
 */
package activity.meseurm;

import Utils.ToastUtil;

import activity.BaseActivity;
import activity.discover.MeseurmDetailsActivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PraiseListActivity extends BaseActivity {
    @ViewInject(R.id.lvPraise)
    private ListView lvPraise;
    /**
     * Shared by the row click listener, which reads it, and the request callback, which fills it.
     */
    PraiseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_praise_list);
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", v -> finish());
        getTitleActionBar().setTitle("赞过的人");
        adapter = new PraiseAdapter(this);
        lvPraise.setAdapter(adapter);
        lvPraise.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PraiseListActivity.this, MeseurmDetailsActivity.class);
                Bundle bundle = new Bundle();
                // No header views are added to this list, so the click position indexes _listData
                // directly.
                bundle.putString("id", adapter._listData.get(position).getUser_id());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        getPraiseList();
    }

    private void getPraiseList() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        // Cache expiry 0 makes every request reach the server instead of reusing a cached
        // response.
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/votes/list?collection_id=" + getIntent().getStringExtra("id"), _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("success").equals("true")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // Entries are appended, never replaced. A new adapter is created in each
                        // onCreate, so each list starts empty.
                        for (int i = 0; i < jsonArray.length(); i++)
                            adapter._listData.add(new Gson().fromJson(jsonArray.getJSONObject(i).toString(), MessagePraiseBean.class));
                        // An empty result shows a hint but still notifies the adapter.
                        if (jsonArray.length() == 0)
                            ToastUtil.showToast(PraiseListActivity.this, "还没有人赞过");
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastUtil.showToast(PraiseListActivity.this, jsonObject.getString("details"));
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa", s);
                ToastUtil.showToast(PraiseListActivity.this, R.string.no_network);
            }
        });
    }

    class PraiseAdapter extends BaseAdapter {
        /**
         * Public so the activity can fill it. Every change in this file is followed by
         * notifyDataSetChanged, which keeps the list view's count in line with it.
         */
        public List<MessagePraiseBean> _listData = new ArrayList<>();
        private LayoutInflater inflater;

        public PraiseAdapter(Context c) {
            inflater = LayoutInflater.from(c);
        }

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
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and every field below is set on each call, so no text or
            // visibility carries over from a previous row.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.msg_item, null);
            MessagePraiseBean bean = _listData.get(position);
            ((SimpleDraweeView) convertView.findViewById(R.id.ivLogo)).setImageURI(Uri.parse("http://img.artgallery.example/" + bean.getAvatar()));
            ((TextView) convertView.findViewById(R.id.tvName)).setText(TextUtils.isEmpty(bean.getChildren_name()) ? bean.getMobile() : bean.getChildren_name());
            ((TextView) convertView.findViewById(R.id.tvContent)).setText("赞了这幅作品");
            ((TextView) convertView.findViewById(R.id.tvTime)).setText(bean.getCreated_at());
            // msg_item has a work thumbnail slot that this list does not use, so it is hidden.
            convertView.findViewById(R.id.ivWork).setVisibility(View.GONE);
            return convertView;
        }
    }
}
