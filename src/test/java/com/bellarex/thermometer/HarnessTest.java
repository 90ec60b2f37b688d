/*
 * Opens the three harness screens and checks that each draws. The single probe view shows its
 * name, and the list host shows both probes added in onCreate, with 35 °C in the second probe's
 * row. The notification screen's checkbox becomes checked when clicked.
 */
package com.bellarex.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import com.bellarex.GrillNow4.R;
import com.bellarex.test.TestShotViewAct;
import com.bellarex.test.TestShotViewListAct;
import com.bellarex.thermometer.ui.view.ShotViewList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HarnessTest extends AppTestBase {

    @Test
    public void harnessScreensOpen() {
        Activity single = Robolectric.buildActivity(TestShotViewAct.class).setup().get();
        assertEquals("TestName", text(single.getWindow().getDecorView(), R.id.show_view_ct_name));

        Activity list = Robolectric.buildActivity(TestShotViewListAct.class).setup().get();
        ShotViewList probes = list.findViewById(R.id.test_shot_view_list);
        assertEquals(2, probes.getShowCount());
        // Child 0 of the list is not a probe row, so P2 sits at index 2.
        assertEquals("35°C", text(probes.getChildAt(2), R.id.show_view_dev_c));

        Activity notify = Robolectric.buildActivity(NotificationAct.class).setup().get();
        CheckBox box = notify.findViewById(R.id.not_checkBox1);
        box.performClick();
        assertTrue(box.isChecked());
    }
}
