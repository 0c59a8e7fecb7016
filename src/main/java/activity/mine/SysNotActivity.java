/*
 * Shows one system notification that arrives in the Intent as a Serializable MessageBean under the
 * "message" extra. It displays the message text and its creation time, and the title bar's left
 * button closes the screen.
 */
package activity.mine;

import activity.BaseActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jz.shire.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import entity.MessageBean;

public class SysNotActivity extends BaseActivity {

    @ViewInject(R.id.tvContent)
    private TextView tvContent;

    @ViewInject(R.id.tvTime)
    private TextView tvTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_not);
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getTitleActionBar().setTitle("系统通知");

        // The extra is read and cast directly, and its message and created_at values fill the two
        // text views.
        MessageBean bean = (MessageBean) getIntent().getSerializableExtra("message");
        tvContent.setText(bean.getMessage());
        tvTime.setText(bean.getCreated_at());
    }


}
