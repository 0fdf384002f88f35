/*
 * Robolectric tests of the main screen. A first launch shows Play and starts PlayerService with
 * INTENT_START, and the service's foreground notification reads Stopped with Alarm, Play and Song
 * History actions. A launch carrying the history action shows the history fragment.
 */
package com.melnetor.ha7a4fe3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startStation() throws Exception {
        Station.start();
        // Resetting the singleton after Station.start gives each test a config with no settings,
        // player or playing flag, so the activity reads everything afresh.
        ConfigSingleton.resetInstance();
    }

    @Test
    public void startShowsTheScreenAndStartsThePlayerStopped() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Play", ((Button) activity.findViewById(R.id.playButton)).getText().toString());

        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(PlayerService.INTENT_START, start.getAction());
        // Robolectric only records startService calls, so the recorded intent is fed by hand into
        // a built service to run its start command.
        PlayerService service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stopped", notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals("Alarm", notification.actions[0].title);
        assertEquals("Play", notification.actions[1].title);
        assertEquals("Song History", notification.actions[2].title);
        service.onTaskRemoved(null);
    }

    @Test
    public void historyActionOpensTheHistory() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(PlayerService.INTENT_HISTORY)).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SongHistoryContentFragment);
    }
}
