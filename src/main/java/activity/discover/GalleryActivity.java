/*
 * Shows the artworks of one user's gallery as swipeable pages. onCreate sets up the title bar and
 * sends a GET request for the user id passed in the "id" intent extra. On a success response, each
 * entry of data.collections_list is parsed into a WorksBean and appended to mWorkList, and only
 * then is the pager adapter attached. On an error response, the screen shows the server's details
 * text and closes itself when that text says the gallery does not exist.
 */
package activity.discover;

import Utils.ToastUtil;

import activity.BaseActivity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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

import entity.WorksBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends BaseActivity {
    @ViewInject(R.id.vpGallery)
    private ViewPager vpGallery;
    /**
     * Filled only by the request callback, and read directly by GalleryAdapter.
     */
    private List<WorksBean> mWorkList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", v -> finish());
        getTitleActionBar().setTitle("3D艺术馆");
        getGallery();
    }

    private void getGallery() {
        RequestParams _params = new RequestParams();
        HttpUtils _http = new HttpUtils();
        // Cache expiry 0 makes every request reach the server instead of reusing a cached
        // response.
        _http.configCurrentHttpCacheExpiry(0);
        _http.configDefaultHttpCacheExpiry(0);
        // Uses the cookie store held in HttpUrl, so this request carries the same cookies as other
        // requests configured with it.
        _http.configCookieStore(HttpUrl.sCookieStore);
        _http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/galleries/collectionlist?user_id=" + getIntent().getStringExtra("id"), _params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // org.json's getString turns a JSON boolean true into "true", so either a
                    // string or a boolean value passes this check.
                    if (jsonObject.getString("success").equals("true")) {
                        JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("collections_list");
                        for (int i = 0; i < jsonArray.length(); i++)
                            mWorkList.add(new Gson().fromJson(jsonArray.getJSONObject(i).toString(), WorksBean.class));
                        if (mWorkList.size() == 0)
                            ToastUtil.showToast(GalleryActivity.this, "艺术馆里还没有作品");
                        // The adapter is attached even when the list is empty, which gives a pager
                        // with zero pages.
                        vpGallery.setAdapter(new GalleryAdapter());
                    } else {
                        ToastUtil.showToast(GalleryActivity.this, jsonObject.getString("details"));
                        if (jsonObject.getString("details").equals("艺术馆不存在"))
                            finish();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("sa", s);
                ToastUtil.showToast(GalleryActivity.this, R.string.no_network);
            }
        });
    }

    class GalleryAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mWorkList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.gallery_item, container, false);
            WorksBean bean = mWorkList.get(position);
            // Only the first image is shown. A work without images keeps whatever the layout shows
            // by default.
            if (bean.getImages() != null && bean.getImages().length > 0)
                ((SimpleDraweeView) view.findViewById(R.id.ivWork)).setImageURI(Uri.parse("http://img.artgallery.example/" + bean.getImages()[0].getFull_path() + "/" + bean.getImages()[0].getName()));
            ((TextView) view.findViewById(R.id.tvName)).setText(bean.getName() + "  " + (position + 1) + "/" + mWorkList.size());
            // The page must be added to the container and returned as the key object, because
            // isViewFromObject matches the view by identity.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
