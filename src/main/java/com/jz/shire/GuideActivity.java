/*
 * Turns each string in the guide_pages array into one swipeable page of centered red text in the
 * ViewPager. The start button opens MainActivity and closes this screen, so Back does not return
 * to the guide.
 */
package com.jz.shire;

import activity.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class GuideActivity extends BaseActivity {
    @ViewInject(R.id.vpGuide)
    private ViewPager vpGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // Fills the @ViewInject fields from the layout just set, so it has to come after
        // setContentView or vpGuide would still be null below.
        ViewUtils.inject(this);
        final String[] pages = getResources().getStringArray(R.array.guide_pages);
        vpGuide.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is the TextView itself, so the key from instantiateItem is
                // matched by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView tv = new TextView(GuideActivity.this);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(20);
                tv.setTextColor(color(R.color.red));
                tv.setText(pages[position]);
                // The adapter adds the view itself; destroyItem later removes that same object
                // when the pager drops the page.
                container.addView(tv);
                return tv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    @OnClick(R.id.btnStart)
    private void clickEvent(View v) {
        startActivity(new Intent(this, MainActivity.class));
        // Removes the guide from the back stack once MainActivity is on its way.
        finish();
    }
}
