/*
 * Drives the main screen's probe rows and the alarm raised when a probe reading reaches its
 * target, through clicks on real views and messages sent by a Thermometer. Food and doneness picks
 * go through a popup, the food grid activity and a target dialog, and the tests then read the
 * probe row's labels. Temperature tests start from a connected main screen reading 20 and send
 * readings after that. Alarms are found as the latest or shown dialogs, their sounds as recorded
 * media players, and what the app writes back to the thermometer is checked in order.
 */
package com.bellarex.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.ui.FoodChoiceActivity;
import com.bellarex.thermometer.ui.MainActivity;
import com.bellarex.thermometer.ui.view.ShotViewList;
import com.bellarex.thermometer.ui.view.TouchCircleView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProbeTargetAlarmTest extends AppTestBase {
    private MainActivity main;

    /**
     * Row n is the list's child at index n, looked up on each call, so asserts after a click see
     * the row the list holds at that moment.
     */
    private View probe(int n) {
        return ((ShotViewList) main.findViewById(R.id.shot_list)).getChildAt(n);
    }

    /**
     * Lets 300 ms pass before the tap. The popup is taken as the application's most recently shown
     * popup window, and its content view is returned for further clicks.
     */
    private View openFoodPopup(int n) {
        idleFor(300);
        probe(n).findViewById(R.id.show_view_dev_c).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /**
     * Goes through the popup's food button and returns the decor view of the newest dialog, which
     * holds the doneness buttons.
     */
    private View targetDialog(int n) {
        openFoodPopup(n).findViewById(R.id.rl_food_but).performClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Each send is split into 20-byte notifications, so the 17-byte {"t":[{"p1":72}]} arrives
     * whole while a 27-byte message arrives in two pieces that the app must join before parsing.
     */
    private void receive(String message) throws InterruptedException {
        thermometer.send(message);
        waitForParse();
    }

    /**
     * Assumes the alarm is the newest dialog; tests call this again after dismissal to check that
     * isShowing is false.
     */
    private static Dialog alarm() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void pickFoodAndDonenessForAProbe() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The food button starts the chooser for a result, so the request is taken from the shadow
        // and its result is replayed by hand below.
        openFoodPopup(1).findViewById(R.id.bt_food_type1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FoodChoiceActivity.class.getName(), request.intent.getComponent().getClassName());

        FoodChoiceActivity choice = Robolectric.buildActivity(FoodChoiceActivity.class, request.intent).setup().get();
        GridView grid = choice.findViewById(R.id.gv_food_choice);
        // Grid position 2 is the entry that yields Beef; the click goes to the cell's first child,
        // which finishes the chooser so its result can be handed back as RESULT_OK.
        View beef = grid.getAdapter().getView(2, null, grid);
        ((android.view.ViewGroup) beef).getChildAt(0).performClick();
        assertTrue(choice.isFinishing());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(choice).getResultIntent());
        // Choosing a food sets a default target, for Beef 68°C labelled Well done.
        assertEquals("Beef", text(probe(1), R.id.shot_view_display));
        assertEquals("68°C", text(probe(1), R.id.shot_view_c));
        assertEquals("Well done", text(probe(1), R.id.shot_view_c_name));

        View dialog = targetDialog(1);
        // The dialog lists the chosen food's temperature per doneness, for example 52°C for rare
        // with Beef; medium rare moves the row to 54°C.
        assertEquals("52°C", text(dialog, R.id.bt_rare));
        dialog.findViewById(R.id.rl_medrare).performClick();
        assertEquals("54°C", text(probe(1), R.id.shot_view_c));
        assertEquals("Medium rare", text(probe(1), R.id.shot_view_c_name));
        // The neighbouring row keeps its label, so the pick touched only row 1.
        assertEquals("P2", text(probe(2), R.id.show_view_ct_name));
    }

    @Test
    public void dashForDonenessTheFoodLacks() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dialog = targetDialog(1);
        // With no food chosen, the rare slot shows "--" and tapping it leaves the dialog open;
        // well done still gives 72°C.
        assertEquals("--", text(dialog, R.id.bt_rare));
        dialog.findViewById(R.id.rl_rare).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        dialog.findViewById(R.id.rl_welldone).performClick();
        assertEquals("72°C", text(probe(1), R.id.shot_view_c));
    }

    @Test
    public void readingAtTargetRaisesAlarmOnceAndOkEndsIt() throws Exception {
        // Starts with p1 at 20, below the 72°C default, so the 72 reading is the first to reach
        // the target.
        main = connectedMain("{\"t\":[{\"p1\":20}]}");
        receive("{\"t\":[{\"p1\":72}]}");
        assertTrue(alarm().isShowing());
        assertEquals("P1 is ready", text(alarm().getWindow().getDecorView(), R.id.tv_message));
        // Raising the alarm writes {"alarm": "p1"} to the thermometer as its only write so far.
        assertEquals(Arrays.asList("{\"alarm\": \"p1\"}"), thermometer.written());
        // A second reading above the target must add no dialog, so the count of shown dialogs is
        // compared.
        int shown = ShadowDialog.getShownDialogs().size();
        receive("{\"t\":[{\"p1\":75}]}");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        alarm().findViewById(R.id.bt_ensure).performClick();
        // Lets the work posted after the OK tap run, including the write of {"alarm": false} as
        // the second entry.
        idle();
        assertFalse(alarm().isShowing());
        assertEquals("{\"alarm\": false}", thermometer.written().get(1));
    }

    @Test
    public void backKeyEndsTheAlarmAndItsSound() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer the app creates, so the alarm's sound is the last one; the
        // volume is set before connecting so it is in place when that sound starts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        main = connectedMain("{\"t\":[{\"p1\":20}]}");
        receive("{\"t\":[{\"p1\":72}]}");
        ShadowMediaPlayer sound = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        alarm().onBackPressed();
        idle();
        assertFalse(alarm().isShowing());
        // Back must stop playback as well as close the dialog; any state but STARTED passes.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        assertEquals("{\"alarm\": false}", thermometer.written().get(1));
    }

    @Test
    public void probeAlarmRingsTemperatureToneAndTimerAlarmRingsTimerTone() throws Exception {
        // Tone indexes 2 and 1 give the two alarms different files: the probe alarm is expected on
        // alarm_beep_03, the timer's on alarm_beep_02.
        SettingUtility.setTemperatureRingTone(2);
        SettingUtility.setAlarmRingTone(1);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        main = connectedMain("{\"t\":[{\"p1\":20}]}");
        receive("{\"t\":[{\"p1\":72}]}");
        assertEquals(R.raw.alarm_beep_03, players.get(players.size() - 1).getSourceResId());

        main.findViewById(R.id.rb_index_timer).performClick();
        main.findViewById(R.id.bt_addnew_timer).performClick();
        idle();
        TouchCircleView dial = (TouchCircleView) ((ViewGroup) main.findViewById(R.id.rl_time_content)).getChildAt(0);
        // A touch 100 px right of the dial's middle sets 3 o'clock, a 15-minute timer, and idling
        // 15 minutes plus 2 s lets it finish.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                dial.getMidPointX() + 100, dial.getMidPointY(), 0));
        main.findViewById(R.id.bt_starttimer).performClick();
        idleFor(15 * 60 * 1000 + 2000);
        assertEquals("Timer 1 finished", text(alarm().getWindow().getDecorView(), R.id.tv_message));
        assertEquals(R.raw.alarm_beep_02, players.get(players.size() - 1).getSourceResId());
    }

    @Test
    public void alarmEndsTwoDegreesUnderTargetAndRisesAgain() throws Exception {
        main = connectedMain("{\"t\":[{\"p1\":20}]}");
        // Target 72: 71 keeps the alarm, 70, two under, ends it, and a return to 72 opens a new
        // dialog.
        receive("{\"t\":[{\"p1\":72}]}");
        Dialog first = alarm();
        receive("{\"t\":[{\"p1\":71}]}");
        assertTrue(first.isShowing());
        receive("{\"t\":[{\"p1\":70}]}");
        assertFalse(first.isShowing());
        receive("{\"t\":[{\"p1\":72}]}");
        assertTrue(alarm() != first && alarm().isShowing());
    }

    @Test
    public void deviceAlarmFalseEndsEveryAlarm() throws Exception {
        main = connectedMain("{\"t\":[{\"p1\":20}]}");
        // The 27-byte message, two notifications, puts both probes at or over target, so the last
        // two shown dialogs are the two alarms, p2's last.
        receive("{\"t\":[{\"p1\":72},{\"p2\":80}]}");
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        List<Dialog> alarms = shown.subList(shown.size() - 2, shown.size());
        assertEquals("P2 is ready", text(alarms.get(1).getWindow().getDecorView(), R.id.tv_message));
        receive("{\"alarm\": false}");
        assertFalse(alarms.get(0).isShowing());
        assertFalse(alarms.get(1).isShowing());
    }

    @Test
    public void alarmWhileStoppedAlsoNotifies() throws Exception {
        main = connectedMain("{\"t\":[{\"p1\":20}]}");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Pauses and stops the activity before the target reading, which then also posts exactly
        // one notification.
        mainController.pause().stop();
        receive("{\"t\":[{\"p1\":72}]}");
        assertEquals(1, shadowOf(notifications).size());
    }
}
