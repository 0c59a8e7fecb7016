/*
 * Hosts the main screen, where six fragments share one container. The four discover sub-pages are
 * created up front, and the museum and mine pages are created on their first visit. showTab is the
 * single switching path: it hides the current fragment, shows or adds the target, and recolors the
 * tab bar. current is the visible index, and discover remembers the last discover sub-page so the
 * discover button and logout can return to it. Pages 4 and 5 need a login, otherwise LoginActivity
 * opens and nothing changes.
 */
package com.jz.shire;

import Utils.PreferenceUtil;

import activity.BaseActivity;
import activity.meseurm.PublishActivity;
import activity.mine.LoginActivity;

import application.KShireApplication;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import discover.fragments.AttentionFragment;
import discover.fragments.DistanceFragment;
import discover.fragments.HotFragment;
import discover.fragments.RecommondFragment;

import fragments.MeseurmFragment;
import fragments.MineFragment;

public class MainActivity extends BaseActivity {
    @ViewInject(R.id.llDiscoverTabs)
    private LinearLayout llDiscoverTabs;
    @ViewInject(R.id.tvRecommond)
    private TextView tvRecommond;
    @ViewInject(R.id.tvHot)
    private TextView tvHot;
    @ViewInject(R.id.tvDistance)
    private TextView tvDistance;
    @ViewInject(R.id.tvAttention)
    private TextView tvAttention;
    @ViewInject(R.id.tvMeseurm)
    private TextView tvMeseurm;
    @ViewInject(R.id.tvMine)
    private TextView tvMine;
    @ViewInject(R.id.tvDiscover)
    private TextView tvDiscover;

    // 0-3 发现的四个子页, 4 艺术馆, 5 我的
    private Fragment[] fragments = new Fragment[6];
    /**
     * Indexed like fragments: 0-3 discover sub-tabs, 4 museum, 5 mine. It is built after injection
     * so its entries are not null.
     */
    private TextView[] tabs;
    /**
     * Index of the fragment now visible. It starts at 0 because fragment 0 is the one left shown
     * in onCreate.
     */
    private int current = 0;
    /**
     * Last discover sub-tab shown (0-3), and the target of the discover button.
     */
    private int discover = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewUtils.inject(this);
        tabs = new TextView[]{tvRecommond, tvHot, tvDistance, tvAttention, tvMeseurm, tvMine};
        fragments[0] = new RecommondFragment();
        fragments[1] = new HotFragment();
        fragments[2] = new DistanceFragment();
        fragments[3] = new AttentionFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // All four discover pages go in one transaction with only page 0 visible, so current = 0
        // already matches the screen.
        for (int i = 0; i < 4; i++) {
            ft.add(R.id.flContent, fragments[i]);
            if (i != 0)
                ft.hide(fragments[i]);
        }
        ft.commit();
        // Since current is already 0, this call only sets the tab colors and shows the discover
        // tab row.
        showTab(0);
        // Needed for onEventMainThread to receive posts; it is undone in onDestroy.
        EventBus.getDefault().register(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    //获得定位权限后开始定位
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // initLocation is called whatever grantResults holds and for any requestCode.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ((KShireApplication) getApplication()).initLocation();
    }

    @OnClick({R.id.tvRecommond, R.id.tvHot, R.id.tvDistance, R.id.tvAttention, R.id.tvDiscover, R.id.tvMeseurm, R.id.tvMine, R.id.tvPublish})
    private void clickEvent(View v) {
        if (v.getId() == R.id.tvPublish) {
            // Publishing needs a login, so a logged-out user is sent to LoginActivity instead.
            startActivity(new Intent(this, PreferenceUtil.getInstance(this).getLoginStatus() ? PublishActivity.class : LoginActivity.class));
            return;
        }
        if (v.getId() == R.id.tvDiscover) {
            showTab(discover);
            return;
        }
        // Matches by view identity. tvDiscover and tvPublish are not in tabs and were handled
        // above.
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == v)
                showTab(i);
        }
    }

    private void showTab(int index) {
        // Both lazily built pages need a login. The switch is skipped entirely, so current and the
        // colors stay as they were.
        if (index >= 4 && !PreferenceUtil.getInstance(this).getLoginStatus()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (index != current) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(fragments[current]);
            if (fragments[index] == null) {
                // Only indexes 4 and 5 can be null here, because 0-3 are made in onCreate: index 4
                // builds MeseurmFragment and 5 builds MineFragment.
                fragments[index] = index == 4 ? new MeseurmFragment() : new MineFragment();
                ft.add(R.id.flContent, fragments[index]);
            } else {
                ft.show(fragments[index]);
            }
            ft.commit();
            current = index;
        }
        // Moving to 4 or 5 leaves discover unchanged, so the discover button later returns to the
        // same sub-tab.
        if (index < 4)
            discover = index;
        llDiscoverTabs.setVisibility(index < 4 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < tabs.length; i++)
            tabs[i].setTextColor(color(i == index ? R.color.red : R.color.dark_gray));
        // The discover button counts as selected for any of the four sub-tabs.
        tvDiscover.setTextColor(color(index < 4 ? R.color.red : R.color.dark_gray));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(String msg) {
        // On a "logout" post while a login-only page is shown, goes back to the last discover
        // sub-tab. Any other string is ignored.
        if (msg.equals("logout") && current >= 4)
            showTab(discover);
    }
}
