/*
 * Exercises the main screen's timer page: adding, numbering, removing and selecting timers in a
 * radio group, setting one by touching a circular dial, and running it to its finish alarm. Time
 * advances by idling, and the stored list is read back through a fresh TimerImpl to check what
 * persists. The controller is kept so tests can pause, destroy or recreate the activity and reopen
 * the page; openTimers must run before any other helper.
 */
package com.bellarex.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.bean.impl.TimerImpl;
import com.bellarex.thermometer.entities.GrillTimer;
import com.bellarex.thermometer.ui.MainActivity;
import com.bellarex.thermometer.ui.view.TouchCircleView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class TimerTest extends AppTestBase {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void openTimers() {
        // Kept for lifecycle calls; the tab switch is idled so the timer views exist before any
        // lookup.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.rb_index_timer).performClick();
        idle();
    }

    private RadioGroup timers() {
        return main.findViewById(R.id.rg_timers);
    }

    private TouchCircleView dial() {
        // The dial is the first child of the timer area, read again on each call since recreating
        // the activity replaces it.
        return (TouchCircleView) ((ViewGroup) main.findViewById(R.id.rl_time_content)).getChildAt(0);
    }

    /** Drags the dial's hand to 3 o'clock. */
    private void dragToThreeOClock() {
        dragHand(100, 0);
    }

    /** Drags the dial's hand to the point this far from the dial's middle. */
    private void dragHand(float dx, float dy) {
        // A single ACTION_DOWN moves the hand, and its angle from the middle sets the time: (100,
        // 0) gives 15 minutes and (0, 100) gives 30, stored as 900 and 1800 seconds.
        TouchCircleView dial = dial();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                dial.getMidPointX() + dx, dial.getMidPointY() + dy, 0);
        dial.dispatchTouchEvent(down);
    }

    /** Opens the timer page and starts a new 15-minute timer on it. */
    private void startFifteenMinuteTimer() {
        openTimers();
        click(R.id.bt_addnew_timer);
        dragToThreeOClock();
        click(R.id.bt_starttimer);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Idles after each click so posted UI changes are in place for the next assert.
        idle();
    }

    private String alarmText() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_message);
    }

    @Test
    public void addSetStartAndFinishATimer() {
        openTimers();
        click(R.id.bt_addnew_timer);
        assertEquals(1, timers().getChildCount());
        // A timer's button shows its number; the text helper is given the child's own id.
        assertEquals("1", text(timers().getChildAt(0), timers().getChildAt(0).getId()));
        dragToThreeOClock();
        assertEquals(15 * 60, dial().mCurrentTimer.total);
        click(R.id.bt_starttimer);
        assertEquals(GrillTimer.Runing, dial().mCurrentTimer.state);
        // 15 minutes plus 2 s covers the run and the finish alarm; the finished timer stays in the
        // stored list.
        idleFor(15 * 60 * 1000 + 2000);
        assertEquals("Timer 1 finished", alarmText());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(((ToggleButton) main.findViewById(R.id.bt_starttimer)).isChecked());
        assertEquals(1, new TimerImpl(main).getTimers().size());
    }

    @Test
    public void stopAndResetKeepAndClearProgress() {
        startFifteenMinuteTimer();
        // After 10 s the count is at least 9, which allows a tick of slack. Stopping freezes it
        // through another 10 s, and reset clears both the dial and the stored copy.
        idleFor(10_000);
        click(R.id.bt_starttimer);
        int stoppedAt = dial().mCurrentTimer.current;
        assertTrue(stoppedAt >= 9);
        assertEquals(GrillTimer.Stoped, dial().mCurrentTimer.state);
        idleFor(10_000);
        assertEquals(stoppedAt, dial().mCurrentTimer.current);
        click(R.id.bt_resettimer);
        assertEquals(0, dial().mCurrentTimer.current);
        assertEquals(0, new TimerImpl(main).getTimers().get(0).current);
    }

    @Test
    public void timersSurviveAPauseAndReopen() {
        openTimers();
        click(R.id.bt_addnew_timer);
        click(R.id.bt_addnew_timer);
        // Only one of the two timers is set, so the stored totals sum to 900 after the activity is
        // destroyed and the page reopened.
        dragToThreeOClock();
        controller.pause().stop().destroy();
        openTimers();
        assertEquals(2, timers().getChildCount());
        int total = 0;
        for (GrillTimer timer : new TimerImpl(main).getTimers()) {
            total += timer.total;
        }
        assertEquals(15 * 60, total);
    }

    @Test
    public void removeRenumbersTheRestAndTheirAlarms() {
        openTimers();
        click(R.id.bt_addnew_timer);
        click(R.id.bt_addnew_timer);
        click(R.id.bt_addnew_timer);
        // Removing the first of three timers leaves two, relabelled 1 and 2, with the selection on
        // the first; the finish alarm then uses the new number.
        timers().check(timers().getChildAt(0).getId());
        click(R.id.bt_remove_timer);
        assertEquals(2, timers().getChildCount());
        assertEquals(2, new TimerImpl(main).getTimers().size());
        assertEquals("1", text(timers(), timers().getChildAt(0).getId()));
        assertEquals("2", text(timers(), timers().getChildAt(1).getId()));
        assertEquals(timers().getChildAt(0).getId(), timers().getCheckedRadioButtonId());
        dragToThreeOClock();
        click(R.id.bt_starttimer);
        idleFor(15 * 60 * 1000 + 2000);
        assertEquals("Timer 1 finished", alarmText());
    }

    @Test
    public void runningTimerOutlivesTurningTheScreen() {
        startFifteenMinuteTimer();
        // recreate replaces the activity, as a screen turn does, so main is read again; the
        // running timer still finishes on time.
        controller.recreate();
        main = controller.get();
        idleFor(15 * 60 * 1000 + 2000);
        assertEquals("Timer 1 finished", alarmText());
    }

    @Test
    public void timerFinishingBehindAnotherLeavesTheShownOneRunning() {
        // Timer 1 runs 15 minutes while a second, set to 30, is shown. Timer 1's alarm appears,
        // but the shown timer keeps running and its toggle stays checked.
        startFifteenMinuteTimer();
        click(R.id.bt_addnew_timer);
        dragHand(0, 100);
        click(R.id.bt_starttimer);
        idleFor(15 * 60 * 1000 + 2000);
        assertEquals("Timer 1 finished", alarmText());
        assertTrue(((ToggleButton) main.findViewById(R.id.bt_starttimer)).isChecked());
        assertEquals(GrillTimer.Runing, dial().mCurrentTimer.state);
        assertEquals(30 * 60, dial().mCurrentTimer.total);
    }
}
