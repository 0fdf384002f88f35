/*
 * Runs the radio playback as a started service that owns one media notification and a media
 * session. Intent actions handled in onStartCommand drive ConfigSingleton, while listeners
 * installed by bindAudioEvents turn ConfigSingleton's play, stop, error and cut events into
 * notification buttons, local broadcasts and session state. INTENT_START must arrive first: it
 * puts the service in the foreground, installs those listeners and starts a looper thread that
 * polls the NowPlaying endpoint every 5 seconds. All notification variants reuse one builder
 * created in onCreate, so button changes keep the title and artwork the poller last set, and the
 * reverse.
 */
package com.melnetor.ha7a4fe3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    /**
     * PLAY, START, PAUSE and QUIT come back to this service through onStartCommand, while MAIN,
     * ALARM and HISTORY are set on intents that open MainActivity.
     */
    public static final String ACTION_MAIN = "com.melnetor.ha7a4fe3.player.action.main";
    public static final String INTENT_PLAY = "com.melnetor.ha7a4fe3.player.intent.play";
    public static final String INTENT_START = "com.melnetor.ha7a4fe3.player.intent.start";
    public static final String INTENT_PAUSE = "com.melnetor.ha7a4fe3.player.intent.pause";
    public static final String INTENT_QUIT = "com.melnetor.ha7a4fe3.player.intent.quit";
    public static final String INTENT_ALARM = "com.melnetor.ha7a4fe3.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.melnetor.ha7a4fe3.player.intent.history";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see them; UPDATE
     * follows each parsed poll, and the AUDIO_* ones follow playback state changes.
     */
    public static final String BROADCAST_UPDATE = "com.melnetor.ha7a4fe3.player.broadcast.update";
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.ha7a4fe3.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.ha7a4fe3.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.ha7a4fe3.player.broadcast.audio.buffering";


    /**
     * Used by startForeground and every notify call, so each update replaces the one notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;

    private NotificationManager notificationManager;
    private MediaSessionCompat mSession;
    /**
     * Shared, mutable builder: each get*Notification method rewrites its actions and content info,
     * and getUpdatedNotification rewrites its title, text and icon.
     */
    private NotificationCompat.Builder builder;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    /**
     * Bitmaps keyed by URL string, so a track's artwork or the logo is downloaded once and then
     * reused by later polls.
     */
    private MemoryCache cache = new MemoryCache();

    //Used to access the ConfigSingleton
    private ConfigSingleton configSingleton;

    //Holds the thread that polls the server for current track
    private Thread thread = null;

    /**
     * Built once in onCreate and attached to every notification variant as the first and third
     * buttons.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Teardown order: silence the stream and drop the notification first, then stop polling
        // and the receivers, then end the service and finally the whole process.
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        if (thread != null)
        {
            // interrupt only sets a flag; the poll runnable checks it, posts nothing more and
            // ends its looper.
            thread.interrupt();
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
        // registered, as after INTENT_QUIT has already removed both, so that case is caught here.
        try{
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        }catch (Exception e)
        {
            e.printStackTrace();
        }


        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Ends the app's process outright; nothing in this service runs after this call.
        android.os.Process.killProcess(android.os.Process.myPid());


    }

    @Override
    public void onCreate() {
        //Retrieve the notification manager for later use in the service
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Register receiver for monitoring data changes
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        // Both receivers stay registered for the service's lifetime and are removed only on
        // INTENT_QUIT or task removal.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver,new IntentFilter("android.intent.action.PHONE_STATE") );


        //Get Instance of ConfigSingleton
        configSingleton = ConfigSingleton.getInstance();

        //Intent to open activity
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction(ACTION_MAIN);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingMainIntent = PendingIntent.getActivity(this, 0,
                mainIntent, 0);

        //Intent to fully quit app
        Intent quitServiceIntent = new Intent(this, PlayerService.class);
        quitServiceIntent.setAction(INTENT_QUIT);
        PendingIntent quitPendingIntent = PendingIntent.getService(this, 0, quitServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Intent to open alarm activity
        Intent alarmServiceIntent = new Intent(this, MainActivity.class);
        alarmServiceIntent.setAction(INTENT_ALARM);
        alarmServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // All three MainActivity PendingIntents share request code 0 and the same component; they
        // stay distinct only because their actions differ, since PendingIntent matching compares
        // actions but not extras.
        alarmIntent = PendingIntent.getActivity(this, 0, alarmServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Intent to open history activity
        Intent historyServiceIntent = new Intent(this, MainActivity.class);
        historyServiceIntent.setAction(INTENT_HISTORY);
        historyServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, historyServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Music Player Active?
        configSingleton.getIsMusicPlaying();

        // Channels exist from API 26; this id must equal the one given to the builder below, and
        // IMPORTANCE_LOW posts the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "media_playback_channel";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Playback Notification",                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // Building an Initial Notification
        mSession = new MediaSessionCompat(this, "MusicService");
        // The session's token is handed to the MediaStyle below, which links the notification's
        // controls to this session.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // The initial notification has no buttons; setShowActionsInCompactView(0, 1, 2) relies on
        // the three actions each get*Notification adds in the order Alarm, Play or Pause, Song
        // History.
        builder = new NotificationCompat.
                Builder(this,"media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingMainIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(quitPendingIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2 /* #1: pause button */)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);
        super.onCreate();
    }

    private NotificationCompat.Builder getPlayNotification()
    {
        //Intent to start media player service
        Intent playServiceIntent = new Intent(this, PlayerService.class);
        playServiceIntent.setAction(INTENT_PLAY);
        // The play and pause service PendingIntents also share request code 0 and differ only by
        // action.
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playServiceIntent, 0);


        // addAction appends, so the list is cleared first; without this every state change would
        // add three more buttons and the compact indices would keep pointing at the first, stale
        // ones.
        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm",
                        alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play",
                        playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History",
                        historyIntent)
                .setContentInfo("Stopped");
    }

    private NotificationCompat.Builder getBufferingNotification()
    {
        //Intent to start media player service
        Intent playServiceIntent = new Intent(this, PlayerService.class);
        playServiceIntent.setAction(INTENT_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playServiceIntent, 0);

        builder.mActions.clear();
        // Same buttons as the Play variant; only the bold content info tells the user the stream
        // is loading.
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm",
                        alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play",
                        playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History",
                        historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    private NotificationCompat.Builder getPauseNotification()
    {
        //Intent to pause media player service
        Intent pauseServiceIntent = new Intent(this, PlayerService.class);
        pauseServiceIntent.setAction(INTENT_PAUSE);
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseServiceIntent, 0);

        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm",
                        alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause",
                        pausePendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History",
                        historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Touches only the title, text and large icon, keeping whatever buttons the last state change
     * put on the shared builder.
     */
    private NotificationCompat.Builder getUpdatedNotification(String songTitle, String artistName, Bitmap artwork)
    {
        return builder
                .setContentTitle(songTitle)
                .setContentText(artistName)
                .setLargeIcon(artwork);
    }

    private void updateNowPlaying(String songTitle, String artistName, Bitmap artwork)
    {
        // Called from the poller thread; notify reposts under the same id.
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(songTitle, artistName, artwork).build());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system receives a null intent, so there is nothing to
        // do but stay sticky.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        configSingleton.setParentContext(getBaseContext());




        // Each action is compared separately; an intent carries one action, so at most one branch
        // runs.
        if (intent.getAction().equals(INTENT_START)) {
            //Move service to foreground
            startForeground(NOTIFICATION_ID, getPlayNotification().build());
            //Start thread that polls for current track
            startUpdaterThread();

            //Bind service to config singleton events
            bindAudioEvents();

        }

        if (intent.getAction().equals(INTENT_PLAY)) {

            // The session is marked buffering with position 0 and speed 0, and the notification
            // shows the Buffering variant until the onPlay listener swaps in STATE_PLAYING and the
            // Pause button, or onError restores Play.
            PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
            // Broadcast message to UI
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                    BROADCAST_AUDIO_BUFFERING));
            mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(
                    playbackStateBuilder.setState(
                            PlaybackState.STATE_BUFFERING,
                            0, 0)
                            .build()
            ));
            // Start playback
            configSingleton.startMedia();

            // Update Notification
            notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
        }
        if (intent.getAction().equals(INTENT_PAUSE)) {
            // Only stops playback; the notification, broadcast and session changes come through
            // the onStop listener set in bindAudioEvents.
            configSingleton.stopMedia();
        }

        // Unlike onTaskRemoved, this path neither resets ConfigSingleton nor kills the process; it
        // only ends the service.
        if(intent.getAction().equals(INTENT_QUIT))
        {
            //Stops playing the stream
            configSingleton.stopMedia();

            //Stop polling and the receivers, as when the task is removed
            if (thread != null) {
                thread.interrupt();
            }
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);

            //Remove Notification and Service
            stopForeground(true);
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled at the top.
        return START_STICKY;
    }


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Started-only service; it is driven by intents and reports through broadcasts, with no
        // binder.
        return null;
    }

    private void bindAudioEvents() {
        // One builder is captured by the stop and play listeners; each call overwrites its state,
        // always with position 0 and speed 0.
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
        //Event that triggers when audio is stopped
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // false keeps the stopped notification on screen while giving up foreground
                // status.
                stopForeground(false);

                //Broadcast message to UI
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                        BROADCAST_AUDIO_STOP));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(
                        playbackStateBuilder.setState(
                                PlaybackState.STATE_STOPPED,
                                0, 0)
                                .build()
                ));
            }
        });

        //Event that triggers when audio is playing
        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            // Swaps the middle button to Pause; the poller fills in the title and artwork on later
            // rounds.
            @Override
            public void onPlay() {

                // Update notification
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                //Broadcast message to UI
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                        BROADCAST_AUDIO_PLAY));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(
                        playbackStateBuilder.setState(
                                PlaybackState.STATE_PLAYING,
                                0, 0)
                                .build()
                ));
            }
        });

        //Event that triggers when unable to connect
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // A failed connection only restores the Play button; no broadcast or session state
                // is sent here.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        //Event that triggers when audio is cut off
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {

                // Broadcast to the UI audio buffering
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                        BROADCAST_AUDIO_BUFFERING));

                //Attempts to retry if connection stops
                ReconnectThread reconnectThread = new ReconnectThread(configSingleton);
                // A new ReconnectThread is started on every cut; it retries on its own and ends
                // itself.
                reconnectThread.start();

            }
        });
    }

    /**
     * The thread prepares its own Looper so the Handler can post to it; the first poll runs 5
     * seconds after start and each later one 5 seconds after the previous round finished, so
     * network time stretches the period.
     */
    private void startUpdaterThread() {
        thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(configSingleton.isPlaying)
                        {
                            // A null response skips this round but still falls through to the
                            // rescheduling below.
                            JSONObject nowPlaying = APIManager.getDataFromServer("NowPlaying");
                            if(nowPlaying != null){
                                try {
                                    JSONObject currentTrack = nowPlaying.getJSONObject("current_track");
                                    String songTitle;
                                    String artistName;
                                    // Titles split on " - ": "Artist - Song" gives artist Artist
                                    // and title Song, "A - B - C" keeps only A and B, "Song" gives
                                    // an empty artist, "Artist - " splits to one part that becomes
                                    // the title, and " - " alone splits to nothing, so both stay
                                    // empty.
                                    if (!currentTrack.getString("title").contains(" - ")){
                                        artistName = "";
                                        songTitle = currentTrack.getString("title");
                                    } else {
                                        String[] songArtist = currentTrack.getString("title").split(" - ");
                                        if(songArtist.length != 0){
                                            if(songArtist.length == 1){
                                                artistName = "";
                                                songTitle = songArtist[0];
                                            } else {
                                                artistName = songArtist[0];
                                                songTitle = songArtist[1];
                                            }
                                        } else {
                                            artistName = "";
                                            songTitle = "";
                                        }
                                    }
                                    // Track artwork is used only when the stream is live and the
                                    // artwork setting is present and not "none"; otherwise the
                                    // logo is shown.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        updateNowPlaying(songTitle,artistName,getBitmapFromURL(currentTrack.getString("artwork_url_large")));
                                    } else
                                    {
                                        updateNowPlaying(songTitle,artistName,getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    //Broadcast message to UI to update
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                                            BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    // A missing current_track, title or artwork_url_large key
                                    // lands here, dropping this round's update and broadcast while
                                    // polling continues.
                                    e.printStackTrace();
                                }

                            }

                        }
                        else if (!thread.isInterrupted())
                            {
                                // While stopped, each round resets the notification to blank text
                                // and the logo.
                                updateNowPlaying("","",getBitmapFromURL(configSingleton.getLogoImage()));
                            }

                        // The interrupt flag is read only here between rounds, so stopping waits
                        // for the current round; quitting the looper lets Looper.loop return and
                        // the thread end.
                        if (!thread.isInterrupted()) {
                            handler.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Returns the cached bitmap when present; otherwise it downloads and decodes on the calling
     * thread, which is the poller, and caches the result. Any IOException, including a malformed
     * URL, yields null with no cache entry.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            Bitmap temp = cache.get(src);
            if(temp != null){
                return temp;
            }
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream yields null when the response is not a decodable image, and that null
            // is passed to the cache and returned.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            cache.put(src, bitmap);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
