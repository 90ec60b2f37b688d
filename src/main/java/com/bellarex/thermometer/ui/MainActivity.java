/*
 * Builds the main screen, a ViewPager of four fragments kept in step with a RadioGroup of tab
 * buttons in both directions, then sets the app font on its views. Checking a tab moves the pager
 * to the page at the same index in tabIds, and selecting a page checks the matching tab. The two
 * listeners feed each other, but the exchange settles because the second call finds its target
 * already selected. The first visit to the timer page also shows a hint once.
 */
package com.bellarex.thermometer.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.App;
import com.bellarex.thermometer.Tool;
import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.service.BluetoothService;
import com.bellarex.thermometer.ui.Fragment.HomeFragmentV2;
import com.bellarex.thermometer.ui.Fragment.InfomationFragment;
import com.bellarex.thermometer.ui.Fragment.SettingFragment;
import com.bellarex.thermometer.ui.Fragment.TimerFragment;
import com.bellarex.thermometer.ui.Fragment.TimerHintFragment;

/**
 * Main screen: four pages (home, timer, setting, about) in a ViewPager, selected by the tab
 * buttons below it.
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
        ViewPager.OnPageChangeListener {

    /**
     * Public field, set once in onCreate from the App's service.
     */
    public BluetoothService mBluetoothService;
    ViewPager vpIndexPager;
    RadioGroup lyTabs;
    /**
     * Tab ids in page order: index i here is page i of the pager, and both listeners rely on this.
     * Keep the same length and order as the fragments array.
     */
    final int[] tabIds = {R.id.rb_index_home, R.id.rb_index_timer, R.id.rb_index_setting,
            R.id.rb_index_about};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mBluetoothService = App.getInstance().getService();

        // Created once per onCreate. getItem hands out the same instance for a position each time.
        final Fragment[] fragments = {new HomeFragmentV2(), new TimerFragment(),
                new SettingFragment(), new InfomationFragment()};
        vpIndexPager = (ViewPager) findViewById(R.id.vp_indexpager);
        vpIndexPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        });
        vpIndexPager.setOnPageChangeListener(this);
        lyTabs = (RadioGroup) findViewById(R.id.ly_tabs);
        // The home tab is checked before the listener is attached, so this first check does not
        // move the pager.
        lyTabs.check(R.id.rb_index_home);
        lyTabs.setOnCheckedChangeListener(this);
        // Runs after setContentView so it reaches the layout's views. Views added after this call
        // keep their own font.
        Tool.changeFonts(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Looks up the page index of the checked button. An id not in tabIds changes nothing.
        for (int i = 0; i < tabIds.length; i++) {
            if (tabIds[i] == checkedId) {
                vpIndexPager.setCurrentItem(i);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // position is in 0..3 because the adapter has four pages, so the index stays in range.
        lyTabs.check(tabIds[position]);
        // The timer hint shows the first time the timer page does.
        if (position == 1 && !SettingUtility.getTimerHinit()) {
            new TimerHintFragment(this).show();
            // The flag is stored right after show, so later visits to page 1 skip the hint even if
            // it was never dismissed.
            SettingUtility.setTimerHinit(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
