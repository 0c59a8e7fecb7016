/*
 * Lists new followers by reusing MsgCommentActivity's paging, adapter and tap handling. It swaps
 * in its own title, the "myfollows" endpoint, FansBean parsing and its own row binding.
 */
package activity.mine;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.jz.shire.R;

import entity.FansBean;

public class MsgAttentionActivity extends MsgCommentActivity {
    @Override
    protected String title() {
        return "新的关注";
    }

    @Override
    protected String api() {
        return "myfollows";
    }

    @Override
    protected Object parse(String json) {
        return new Gson().fromJson(json, FansBean.class);
    }

    /**
     * Fills a row with the follower's avatar and name, using a fixed "new friend" label when the
     * name is empty, and a fixed "followed you" line. The work thumbnail is hidden. The returned
     * getFrom value becomes the row tag that a tap opens in MeseurmDetailsActivity.
     */
    @Override
    protected String bind(Object item, View v) {
        FansBean bean = (FansBean) item;
        ((SimpleDraweeView) v.findViewById(R.id.ivLogo)).setImageURI(Uri.parse("http://img.artgallery.example/" + bean.getAvatar()));
        ((TextView) v.findViewById(R.id.tvName)).setText(TextUtils.isEmpty(bean.getChildren_name()) ? "新朋友" : bean.getChildren_name());
        ((TextView) v.findViewById(R.id.tvContent)).setText("关注了你");
        ((TextView) v.findViewById(R.id.tvTime)).setText(bean.getCreated_at());
        v.findViewById(R.id.ivWork).setVisibility(View.GONE);
        return bean.getFrom();
    }
}
