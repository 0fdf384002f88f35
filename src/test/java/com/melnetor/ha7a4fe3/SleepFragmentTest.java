/*
 * Robolectric tests of the sleep timer on MainActivity started with PlayerService.INTENT_ALARM.
 * The pickers and button are driven directly, and time passes only as the main looper's clock is
 * advanced. The activity only queues service intents, so the first test builds PlayerService
 * itself and delivers them by hand. Both tests check the timer kept in the shared ConfigSingleton.
 */
package com.melnetor.ha7a4fe3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SleepFragmentTest {

    private MainActivity activity;

    @Before
    public void openSleepScreen() {
        // A fresh ConfigSingleton keeps one test's timer or playing flag from reaching the next.
        ConfigSingleton.resetInstance();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(PlayerService.INTENT_ALARM)).setup().get();
    }

    private void startTimer(int hours, int minutes) {
        ((NumberPicker) activity.findViewById(R.id.hourPicker)).setValue(hours);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(minutes);
        activity.findViewById(R.id.sleepTimerBtn).performClick();
    }

    private void idle(int minutes) {
        // Runs every main-looper task due within that many minutes of fake clock, so timers end in
        // no real time.
        shadowOf(Looper.getMainLooper()).idleFor(minutes, TimeUnit.MINUTES);
    }

    private String countdown() {
        return ((TextView) activity.findViewById(R.id.sleepTimerView)).getText().toString();
    }

    private String button() {
        return ((Button) activity.findViewById(R.id.sleepTimerBtn)).getText().toString();
    }

    @Test
    public void timerStopsTheMusicWhenItEnds() {
        // Robolectric runs no service on its own: the intent the activity queued at setup goes in
        // as start id 1, and later ones are passed by hand with rising ids.
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // Without media info the shadow player rejects the stream URL; 600000 ms (ten minutes)
        // outlasts the one-minute timer, and 0 makes it prepare at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getString(R.string.stream_url)),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        controller.withIntent(new Intent(PlayerService.INTENT_PLAY)).startCommand(0, 2);

        startTimer(0, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your sleep timer has been set.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());

        idle(1);
        Intent pause = shadowOf(activity).getNextStartedService();
        assertEquals(PlayerService.INTENT_PAUSE, pause.getAction());
        controller.withIntent(pause).startCommand(0, 3);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals("Start", button());
        controller.get().onTaskRemoved(null);
    }

    @Test
    public void countdownResumesOnReopenAndStopCancels() {
        startTimer(1, 30);
        idle(1);
        assertEquals("01:29:00", countdown());
        idle(10);
        // Kept for after the reopen, to show that the old view stops updating.
        TextView closed = activity.findViewById(R.id.sleepTimerView);
        String closedAt = closed.getText().toString();
        activity.findViewById(R.id.sleepButton).performClick();
        idle(1);
        assertEquals(closedAt, closed.getText().toString());
        assertEquals("Stop", button());
        // 90 minutes less 1 + 10 + 1 leaves 78, so 01:18; seconds are not compared.
        assertEquals("01:18", countdown().substring(0, 5));

        activity.findViewById(R.id.sleepTimerBtn).performClick();
        assertEquals("Start", button());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        // Drops the intent already queued, so the check below sees only what starts after the
        // stop.
        shadowOf(activity).getNextStartedService();
        // Ninety minutes passes the old end time; no pause intent means the cancel reached the
        // timer, not only the button.
        idle(90);
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
