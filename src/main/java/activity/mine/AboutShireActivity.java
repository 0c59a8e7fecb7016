/*
 * Shows the about screen, whose title-bar back button closes it and whose introduction and privacy
 * rows each open their own screen.
 */
package activity.mine;

import activity.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jz.shire.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class AboutShireActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Must follow setContentView, because the injection looks up the ids named in the @OnClick
        // annotation inside the layout just inflated.
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getTitleActionBar().setTitle("关于我们");
    }

    @OnClick(value = {R.id.llIntroduce,R.id.llPrivecy,R.id.llStep})
    private void clickEvent(View v) {
        // Picks the target screen from the id of the tapped row. Each branch starts a new activity
        // and leaves this one on the back stack.
        switch (v.getId()) {
            case R.id.llIntroduce:
                Intent intent = new Intent(AboutShireActivity.this,IntroducActivity.class);
                startActivity(intent);
                break;
            case R.id.llPrivecy:
                Intent intent1 = new Intent(AboutShireActivity.this,PrivacyActivity.class);
                startActivity(intent1);
                break;
        }
    }
}
