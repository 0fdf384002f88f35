/*
 * Robolectric tests of PlayerService's playback states. Each test resets the config, records the
 * play, stop and buffering local broadcasts and builds the service with INTENT_START. Play intents
 * run against ShadowMediaPlayer with registered media info. The tests check the notification's
 * status and middle action, the media session's state, the last broadcast and the player itself.
 * The cases are buffering then playing, a stream that can't open, pause, quit, reconnection after
 * a cut that either succeeds or gives up after five retries, and stops on a ringing call or a lost
 * network.
 */
package com.melnetor.ha7a4fe3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order; lastBroadcast reads the newest one and would throw on an empty
     * list.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private DataSource stream;
    private ServiceController<PlayerService> controller;

    @Before
    public void startPlayer() {
        ConfigSingleton.resetInstance();
        stream = DataSource.toDataSource(app.getString(R.string.stream_url));
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        controller = Robolectric.buildService(PlayerService.class, new Intent(PlayerService.INTENT_START))
                .create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        controller.get().onTaskRemoved(null);
    }

    private void send(String action) {
        controller.withIntent(new Intent(action)).startCommand(0, 2);
        // One second of main-looper time covers the 500 ms preparation delay that play registers,
        // so the stream is already playing when send returns.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    private void play(int duration) {
        // MediaInfo(duration, 500): the shadow player prepares after 500 ms and completes after
        // duration ms of play.
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(duration, 500));
        send(PlayerService.INTENT_PLAY);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    private String status() {
        return notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString();
    }

    private String middleAction() {
        return notification().actions[1].title.toString();
    }

    private int sessionState() {
        // mSession is read by reflection; its controller reports the state the service last set.
        MediaSessionCompat session = ReflectionHelpers.getField(controller.get(), "mSession");
        return session.getController().getPlaybackState().getState();
    }

    private String lastBroadcast() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static boolean retrying() {
        // True while any live thread is a ReconnectThread; the tests use this to see whether a
        // retry loop is still running.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread instanceof ReconnectThread);
    }

    @Test
    public void playBuffersThenPlays() {
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(600000, 500));
        // idle() without advancing time runs only what is due now, so the 500 ms preparation is
        // still pending and the service shows buffering.
        controller.withIntent(new Intent(PlayerService.INTENT_PLAY)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buffering...", status());
        assertEquals(PlaybackState.STATE_BUFFERING, sessionState());
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, lastBroadcast());

        // Advancing one second passes the 500 ms delay, so onPrepared starts the stream.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("Now Playing", status());
        assertEquals("Pause", middleAction());
        assertEquals(PlayerService.BROADCAST_AUDIO_PLAY, lastBroadcast());
        assertEquals(PlaybackState.STATE_PLAYING, sessionState());
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void streamThatCannotOpenBringsBackPlay() {
        // addException makes opening the stream throw, so startMedia's catch posts the connection
        // error and the service falls back to Stopped.
        ShadowMediaPlayer.addException(stream, new IOException("unreachable"));
        send(PlayerService.INTENT_PLAY);
        assertEquals("Stopped", status());
        assertEquals("Play", middleAction());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    @Test
    public void pauseStops() {
        play(600000);
        send(PlayerService.INTENT_PAUSE);
        assertEquals("Stopped", status());
        assertEquals("Play", middleAction());
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, lastBroadcast());
        assertEquals(PlaybackState.STATE_STOPPED, sessionState());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void quitStopsTheMusicAndTheService() throws Exception {
        play(600000);
        // Quit also removes the service's receivers, so none is left for CONNECTIVITY_ACTION.
        send(PlayerService.INTENT_QUIT);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        // After ten seconds of looper time and a real wait for background work, no notification
        // remains under id 1337.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        Thread.sleep(500);
        assertNull(notification());
    }

    @Test
    public void streamBackOnEndsTheRetries() throws Exception {
        final int[] opens = {0};
        // The first open plays for 2000 ms and then completes like a cut; every later open plays
        // for 600000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(++opens[0] == 1 ? 2000 : 600000, 500));
        send(PlayerService.INTENT_PLAY);
        // send has already spent one second, so after two more the first stream has played 2.5 s,
        // past its 2000 ms end; the service is buffering again.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, lastBroadcast());

        Station.await(() -> ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals(PlayerService.BROADCAST_AUDIO_PLAY, lastBroadcast());
        assertEquals("Now Playing", status());
        // Thirty more seconds of looper time and a real wait show no third open and no retry
        // thread once the stream is back.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        Thread.sleep(500);
        assertEquals(2, opens[0]);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertFalse(retrying());
    }

    @Test
    public void fiveFailedRetriesStopTheMusic() throws Exception {
        final int[] opens = {0};
        // Only the first open gets media info; a null MediaInfo makes every later open fail.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                ++opens[0] == 1 ? new ShadowMediaPlayer.MediaInfo(2000, 500) : null);
        send(PlayerService.INTENT_PLAY);
        Station.await(() -> PlayerService.BROADCAST_AUDIO_STOP.equals(lastBroadcast()));
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, lastBroadcast());
        // One open for play plus five reconnect attempts, after which the service stops and shows
        // Play again.
        assertEquals(1 + 5, opens[0]);
        assertEquals("Play", middleAction());
        Station.await(() -> !retrying());
        assertFalse(retrying());
    }

    @Test
    public void callOrLostNetworkStopsTheMusic() {
        play(600000);
        // An idle call state leaves the stream playing; a ringing state then stops it through
        // PhoneStateReceiver.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, lastBroadcast());

        // Play starts a fresh stream on the same player; a no-connectivity broadcast then stops it
        // through NetworkStateReceiver.
        play(600000);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, lastBroadcast());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }
}
