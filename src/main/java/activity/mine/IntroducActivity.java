/*
 * Shows a static text page whose title and body come from getPageTitle and getPageText. Subclasses
 * override these two hooks to reuse the same layout for other texts.
 */
package activity.mine;

import activity.BaseActivity;

import android.os.Bundle;
import android.widget.TextView;

import com.jz.shire.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class IntroducActivity extends BaseActivity {
    @ViewInject(R.id.tvContent)
    private TextView tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", v -> finish());
        // Both hooks are called during onCreate, so overrides must return their values without
        // relying on state that is set later.
        getTitleActionBar().setTitle(getPageTitle());
        tvContent.setText(getPageText());
    }

    //隐私声明、注册协议页面只换标题和正文
    protected String getPageTitle() {
        return "产品介绍";
    }

    protected int getPageText() {
        return R.string.introduce_text;
    }
}
