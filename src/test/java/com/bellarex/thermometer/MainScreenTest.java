/*
 * Builds the main screen directly, with no device connected. It checks that tabs and pages follow
 * each other and that two probes show in that mode. It also checks the version on the about page,
 * the one-time timer hint, and the settings page's unit toggle and ring tone dialogs.
 */
package com.bellarex.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.ui.MainActivity;
import com.bellarex.thermometer.ui.Fragment.TimerHintFragment;
import com.bellarex.thermometer.ui.view.ShotViewList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTestBase {

    private MainActivity main() {
        // Started without a connect, so the home page shows its two test mode probes.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void tab(MainActivity main, int id) {
        ((RadioButton) main.findViewById(id)).performClick();
        idle();
    }

    @Test
    public void tabsAndPagesFollowEachOtherAndTestModeShowsTwoProbes() {
        MainActivity main = main();
        ViewPager pager = main.findViewById(R.id.vp_indexpager);
        assertEquals(4, pager.getAdapter().getCount());
        tab(main, R.id.rb_index_setting);
        assertEquals(2, pager.getCurrentItem());
        // Moving the pager directly must check the matching tab, the reverse direction.
        pager.setCurrentItem(3);
        idle();
        assertEquals(R.id.rb_index_about, ((RadioGroup) main.findViewById(R.id.ly_tabs)).getCheckedRadioButtonId());
        tab(main, R.id.rb_index_home);
        ShotViewList list = main.findViewById(R.id.shot_list);
        assertEquals(2, list.getShowCount());
        // Child 1 is P1, since child 0 is the message row.
        assertEquals("35°C", text(list.getChildAt(1), R.id.show_view_dev_c));
        assertEquals("P2", text(list.getChildAt(2), R.id.show_view_ct_name));
    }

    @Test
    public void infoShowsManifestVersion() {
        MainActivity main = main();
        tab(main, R.id.rb_index_about);
        assertEquals("Version 1.0", text(main.getWindow().getDecorView(), R.id.tv_version));
    }

    @Test
    public void timerHintShowsOnlyTheFirstTimeTheTimerTabOpens() {
        MainActivity main = main();
        // The hint flag starts unset in each test.
        assertFalse(SettingUtility.getTimerHinit());
        tab(main, R.id.rb_index_timer);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint instanceof TimerHintFragment && hint.isShowing());
        // The flag is set as soon as the hint shows, before it is dismissed.
        assertTrue(SettingUtility.getTimerHinit());
        // Tapping the hint's layout dismisses it.
        hint.findViewById(R.id.rl_hinit).performClick();
        assertFalse(hint.isShowing());
        tab(main, R.id.rb_index_home);
        tab(main, R.id.rb_index_timer);
        // Coming back to the timer tab shows nothing new, so the first hint is the only dialog
        // ever shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void settingsStoreUnitAndBothRingTones() {
        MainActivity main = main();
        tab(main, R.id.rb_index_setting);
        ToggleButton unit = main.findViewById(R.id.bt_temperature_unit);
        // Checked means Celsius, and each click flips the stored unit.
        assertTrue(unit.isChecked());
        unit.performClick();
        assertEquals(SettingUtility.TempUnit.Fahrenheit, SettingUtility.getTemperatureUnit());
        unit.performClick();
        assertEquals(SettingUtility.TempUnit.Celcius, SettingUtility.getTemperatureUnit());

        main.findViewById(R.id.bt_temperaturealarm).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Temperature alarm", text(dialog, R.id.tv_title));
        // Ring tones are stored as indexes from 0, so ringtone2 stores 1. The first tone is
        // checked by default.
        assertEquals(R.id.rb_ringtone1, ((RadioGroup) dialog.findViewById(R.id.rg_ringtone)).getCheckedRadioButtonId());
        dialog.findViewById(R.id.rb_ringtone2).performClick();
        assertEquals(1, SettingUtility.getTemperatureRingTone());
        // The temperature and timer alarm tones are stored apart, so changing one leaves the other
        // at 0.
        assertEquals(0, SettingUtility.getAlarmRingTone());
        dialog.findViewById(R.id.bt_setting_ensure).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        main.findViewById(R.id.bt_timeralarm).performClick();
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Timer alarm", text(dialog, R.id.tv_title));
        dialog.findViewById(R.id.rb_ringtone3).performClick();
        // ringtone3 stores 2 for the timer alarm, and the temperature tone keeps its 1.
        assertEquals(2, SettingUtility.getAlarmRingTone());
        assertEquals(1, SettingUtility.getTemperatureRingTone());
    }
}
