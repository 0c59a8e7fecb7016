/*
 * Shows a list of nearby entries fetched by posting the device's stored latitude and longitude,
 * and opens a detail screen when a row is tapped. onCreateView injects the annotated views, then
 * initView wires the footer, adapter and pull listeners, and only then does getNearList send the
 * first request, because its callback writes into the adapter that initView creates. Each
 * successful response replaces the adapter's whole list and redraws the rows. Pull-to-refresh
 * repeats the same request after a two-second delay, while the load-more gesture only toggles the
 * footer's spinner and sends no request.
 */
package discover.fragments;

import Utils.DateUtil;
import Utils.DensityUtil;
import Utils.ToastUtil;

import activity.discover.MeseurmDetailsActivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import application.KShireApplication;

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
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import entity.DistanceBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistanceFragment extends Fragment {
    /**
     * Filled by ViewUtils.inject in onCreateView from the annotated ids and null before that, so
     * initView must run after the injection.
     */
    @ViewInject(R.id.listview)
    private ListView listview;
    @ViewInject(R.id.swipe_container)
    private RefreshLayout mRefreshLayout;
    @ViewInject(R.id.loading)
    private BallView loading;
    /**
     * Created in initView; its public _listData is the list that the request callback fills and
     * the click handler indexes by position.
     */
    MeseurmAdapter adapter;
    private View headerLayout, footerLayout;
    private ProgressBar progressBar;
    private TextView textMore;
    /**
     * Reset to 1 on refresh but not read anywhere else here; the nearby request carries no page
     * parameter.
     */
    int page = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain the listview, swipe_container and loading ids, or the
        // injected fields stay null.
        View view = inflater.inflate(R.layout.fragment_hot, container, false);
        ViewUtils.inject(this, view);
        initView();
        getNearList();
        return view;
    }

    private void initView() {
        // The footer row holds the text and progress bar that the pull listeners swap. Once it is
        // added, the list position just past the last data row belongs to it.
        footerLayout = getActivity().getLayoutInflater().inflate(
                R.layout.listview_footer, null);
        textMore = (TextView) footerLayout.findViewById(R.id.text_more);
        progressBar = (ProgressBar) footerLayout
                .findViewById(R.id.load_progress_bar);
        textMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The footer text is set once here and never changed, since nothing in this fragment loads
        // further pages.
        textMore.setText("没有更多了");
        // The footer is added before setAdapter, which older platform versions require for footers
        // to appear.
        listview.addFooterView(footerLayout);
        mRefreshLayout.setChildView(listview);
        adapter = new MeseurmAdapter(getActivity());
        listview.setAdapter(adapter);
        mRefreshLayout.setColorSchemeResources(R.color.red, R.color.red, R.color.red, R.color.red);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh waits two seconds on a Handler, then resets page, starts a new
                // request and stops the refresh spinner at once, so the spinner ends before the
                // response arrives.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        page = 1;
                        getNearList();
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
                // Load-more shows the footer spinner for two seconds and then restores the text
                // without calling getNearList, so the list content stays as it was.
                textMore.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mRefreshLayout.setLoading(false);
                        textMore.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 2000);
            }
        });
    }

    @OnItemClick(R.id.listview)
    private void onItemClick(AdapterView<?> adapterView, View view,
                             int position, long id) {
        // The list view's adapter wraps the footer, and tapping the footer returns a null item, so
        // this check keeps the footer position from being used as an index into _listData.
        if (adapterView.getAdapter().getItem(position) != null) {
            Intent intent = new Intent(getActivity(), MeseurmDetailsActivity.class);
            Bundle bundle = new Bundle();
            // The user id travels in a bundle under "id" and the gallery id as a separate extra,
            // both taken from the same row of _listData.
            bundle.putString("id", adapter._listData.get(position).getUser_id());
            intent.putExtras(bundle);
            intent.putExtra("gallery_id", adapter._listData.get(position).getGallery_id());
            startActivity(intent);
            // The slide-in animation must be set right after startActivity to apply to this
            // transition.
            getActivity().overridePendingTransition(R.anim.push_in_from_right, R.anim.hold);
        }
    }

    private void getNearList() {
        RequestParams _params = new RequestParams();
        // The coordinates are read from the application's static fields at call time and sent as
        // string form fields.
        _params.addBodyParameter("latitude", KShireApplication.mLat + "");
        _params.addBodyParameter("longitude", KShireApplication.mLng + "");
        HttpUtils _http = new HttpUtils();
        // A cache expiry of zero for both the current and the default setting stops a repeated
        // call from reusing an earlier response.
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        // The request carries whatever cookies are held in HttpUrl.sCookieStore.
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/api/front/near", _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The loading animation is hidden on both outcomes, so it stops after the first
                // reply either way.
                loading.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // getString turns a boolean true into "true", so both {"success":true} and
                    // {"success":"true"} take this branch.
                    if (jsonObject.getString("success").equals("true")) {
                        JSONArray resultArray = jsonObject.getJSONArray("data");
                        // Clearing before adding makes every response replace the list; an empty
                        // data array leaves the list empty.
                        adapter._listData.clear();
                        for (int i = 0; i < resultArray.length(); i++) {
                            // Each array element is turned back into text and parsed by Gson into
                            // a DistanceBean.
                            adapter._listData.add(new Gson().fromJson(resultArray.getJSONObject(i).toString(), DistanceBean.class));
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // The server's "details" text is shown as a toast, and the list keeps its
                        // previous rows.
                        ToastUtil.showToast(getActivity(), jsonObject.getString("details"));
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                loading.setVisibility(View.GONE);
                // Logs the failure message from the HTTP library before the no-network toast.
                Log.i("sa", s);
                ToastUtil.showToast(getActivity(), R.string.no_network);
            }
        });
    }

    class MeseurmAdapter extends BaseAdapter {
        /**
         * Public and non-null from construction; the fragment fills it and the click handler reads
         * it with the same positions the list view uses.
         */
        public List<DistanceBean> _listData = new ArrayList<DistanceBean>();
        private LayoutInflater inflater;

        public MeseurmAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);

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
            return _listData == null ? 0 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates home_item and caches its views in a ViewHolder tag; a recycled
            // row reuses that tag and skips the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.home_item, null);
                holder.iv1 = (SimpleDraweeView) convertView.findViewById(R.id.iv1);
                holder.iv2 = (SimpleDraweeView) convertView.findViewById(R.id.iv2);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.ivFace = (SimpleDraweeView) convertView.findViewById(R.id.ivFace);
                holder.tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DistanceBean bean = _listData.get(position);
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) holder.iv1.getLayoutParams();
            // Two images share the screen width minus 30 dp; for example, a 1080-pixel screen with
            // dip2px returning 90 gives (1080 - 90) / 2 = 495 wide and 495 * 195 / 285 = 338 high
            // after integer division.
            linearParams.width = (KShireApplication.screenWidth - DensityUtil.dip2px(getActivity(), 30)) / 2;
            linearParams.height = (linearParams.width * 195) / 285;
            holder.iv1.setLayoutParams(linearParams);
            LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) holder.iv2.getLayoutParams();
            linearParams1.width = (KShireApplication.screenWidth - DensityUtil.dip2px(getActivity(), 30)) / 2;
            linearParams1.height = (linearParams1.width * 195) / 285;
            holder.iv2.setLayoutParams(linearParams1);
            holder.tvName.setText(bean.getName() + " · 艺术馆");
            // index_collections is a JSON array string; take its first and last objects
            String images = bean.getIndex_collections().substring(1, bean.getIndex_collections().length() - 1);
            // For [{"image":"a"},{"image":"b"}], the brackets are stripped, image1 runs to the
            // first "}" giving {"image":"a"}, and image2 starts at the last "{" giving
            // {"image":"b"}. With a single object, both get the same one, and with no "{" the
            // Math.max makes image2 the whole string.
            String image1 = images.substring(0, images.indexOf("}") + 1);
            String image2 = images.substring(Math.max(images.lastIndexOf("{"), 0), images.length());
            try {
                JSONObject jsonObject1 = new JSONObject(image1);
                JSONObject jsonObject2 = new JSONObject(image2);
                // replaceAll removes every "small_" in the path, so "x/small_a.jpg" becomes
                // "x/a.jpg". A JSON error is printed and the two images are not set for this row.
                holder.iv1.setImageURI(Uri.parse("http://images.example/" + jsonObject1.getString("image").replaceAll("small_", "")));
                holder.iv2.setImageURI(Uri.parse("http://images.example/" + jsonObject2.getString("image").replaceAll("small_", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.ivFace.setImageURI(Uri.parse("http://images.example/" + bean.getAvatar()));
            // The birthday must be in yyyy-MM-dd form; if it fails to parse, the info line is set
            // to empty text rather than left with a recycled row's text.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = sdf.parse(bean.getBirthday());
                int mAge = DateUtil.yearBetween(date, new Date());
                holder.tvInfo.setText(mAge+"岁 · "+bean.getCity()+" · 粉丝 "+bean.getTotal_fans());
            } catch (ParseException e) {
                e.printStackTrace();
                holder.tvInfo.setText("");
            }
            return convertView;
        }

        private final class ViewHolder {
            private SimpleDraweeView iv1;
            private SimpleDraweeView iv2;
            private SimpleDraweeView ivFace;
            private TextView tvName;
            private TextView tvInfo;

        }
    }
}
