/*
 * Lets the user edit a location text prefilled with the stored city. On confirm it posts a
 * LocationBean with the trimmed text on the default EventBus and closes. The new area reaches
 * whoever subscribes; nothing is saved to preferences here.
 */
package activity.meseurm;

import Utils.PreferenceUtil;

import activity.BaseActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jz.shire.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import entity.LocationBean;

public class LocationActivity extends BaseActivity {
    @ViewInject(R.id.etLocation)
    private EditText etLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        ViewUtils.inject(this);
        getTitleActionBar().setLeftImages("", v -> finish());
        getTitleActionBar().setTitle("所在位置");
        etLocation.setText(PreferenceUtil.getInstance(this).getCity());
    }

    @OnClick(R.id.btnConfirm)
    private void clickEvent(View v) {
        LocationBean bean = new LocationBean();
        // Trimmed before posting, so a field holding only spaces posts an empty area.
        bean.setArea(etLocation.getText().toString().trim());
        EventBus.getDefault().post(bean);
        finish();
    }
}
