/*
 * Robolectric tests of the now-playing display. Each test launches the main screen, builds
 * PlayerService from the intent the activity started, registers media info for the stream and
 * sends play. The tests call Station.onAir with a track string and Station.await with a condition,
 * then read the notification posted under id 1337 and the activity's track text. They check the
 * title and artist split, the large icon's colour, the logo fallback and that an unreachable
 * server leaves everything unchanged.
 */
package com.melnetor.ha7a4fe3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    private MainActivity activity;
    private ServiceController<PlayerService> controller;
    /**
     * A one-element array lets the anonymous receiver increment it; it counts BROADCAST_UPDATE
     * arrivals.
     */
    private final int[] updates = {0};

    @Before
    public void startPlaying() throws Exception {
        Station.start();
        ConfigSingleton.resetInstance();
        activity = Robolectric.setupActivity(MainActivity.class);
        // The service is built from the very intent MainActivity started, which in a fresh config
        // is INTENT_START.
        controller = Robolectric.buildService(PlayerService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter(PlayerService.BROADCAST_UPDATE));
        // The shadow player needs media info for the stream URL before it can prepare. Here the
        // duration is 600000 ms and the preparation delay 0 ms, so play starts on the next
        // main-looper idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getString(R.string.stream_url)),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        send(PlayerService.INTENT_PLAY);
    }

    @After
    public void tearDown() {
        controller.get().onTaskRemoved(null);
    }

    private void send(String action) {
        // startId 2 follows the first start's 1; idling the main looper runs the prepared callback
        // and any other work that is due.
        controller.withIntent(new Intent(action)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    private String title() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private String text() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private int largeIconColour() {
        // Pixel (0,0) of the large icon, compared with Station.colour of an image URL to tell
        // which image the notification uses.
        return notification().getLargeIcon().getBitmap().getPixel(0, 0);
    }

    /** Puts the track on air and waits for the poll to show the title. */
    private void poll(String track, final String title) throws Exception {
        Station.onAir(track);
        // The assert after the wait reports the mismatch if the title never matched.
        Station.await(() -> title.equals(title()));
        assertEquals(title, title());
    }

    @Test
    public void pollShowsTheTrackOnAir() throws Exception {
        poll("Artist A - Song B", "Song B");
        assertEquals("Artist A", text());
        // Reads the artwork URL from the same NowPlaying resource, so the expected colour follows
        // the server's data.
        String artwork = APIManager.getDataFromServer("NowPlaying").getJSONObject("current_track").getString("artwork_url_large");
        assertEquals(Station.colour(artwork), largeIconColour());

        final TextView currentTrack = activity.findViewById(R.id.currentTrack);
        // The activity's text shows the whole on-air string, unlike the notification, which splits
        // it into title and artist.
        Station.await(() -> "Artist A - Song B".equals(currentTrack.getText().toString()));
        assertEquals("Artist A - Song B", currentTrack.getText().toString());
    }

    @Test
    public void titlesSplitAsArtistDashSong() throws Exception {
        // A string with no " - " goes wholly into the title with empty text. With two separators,
        // "Artist C - Song D - Live" gives artist "Artist C" and title "Song D", and the rest is
        // dropped.
        poll("Station Jingle", "Station Jingle");
        assertEquals("", text());
        poll("Artist C - Song D - Live", "Song D");
        assertEquals("Artist C", text());
    }

    @Test
    public void logoWithoutArtworkOrWhileStopped() throws Exception {
        int logo = Station.colour(activity.getString(R.string.logo_image_url));
        // Setting artwork to "none" by reflection; the test then expects the logo's colour on the
        // large icon.
        ReflectionHelpers.setField(ConfigSingleton.getInstance(), "artwork", "none");
        poll("Artist E - Song F", "Song F");
        assertEquals(logo, largeIconColour());

        // After pause, a new on-air track blanks the title instead of showing it, and the icon
        // stays the logo.
        send(PlayerService.INTENT_PAUSE);
        Station.onAir("Artist G - Song H");
        Station.await(() -> "".equals(title()));
        assertEquals("", title());
        assertEquals(logo, largeIconColour());
    }

    @Test
    public void serverDownPostsNothing() throws Exception {
        poll("Artist I - Song J", "Song J");
        Station.await(() -> updates[0] > 0);
        int updatesBefore = updates[0];
        // Points the server URL at a local port where nothing is expected to answer, so every
        // fetch from here on fails.
        ReflectionHelpers.setField(ConfigSingleton.getInstance(), "serverUrl", "http://localhost:1/");
        Station.onAir("Artist K - Song L");
        // Ten seconds of main-looper time lets timed posts run; the real sleep gives the worker
        // thread's failed request time to finish before the final idle.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song J", title());
        // The unchanged title and the unchanged update count mean a failed fetch changes nothing.
        assertEquals(updatesBefore, updates[0]);
    }
}
