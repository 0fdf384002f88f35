/*
 * Holds app-wide state behind a lazily created instance: station settings read from resources, one
 * MediaPlayer for the stream, a sleep CountDownTimer and four listener slots. startMedia prepares
 * the stream asynchronously, and the player's callbacks update isPlaying and notify the play,
 * connection-error or audio-cut listener. stopMedia resets the player and notifies the stop
 * listener. setParentContext must run before the getters or startMedia, or the settings stay null.
 * forceStop releases the player, and the next startMedia builds and wires a new one.
 */
package com.melnetor.ha7a4fe3;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

/**
 * One instance for the whole app: the station settings (res/values/settings.xml), the player of
 * the stream and the sleep timer. PlayerService listens to the player through the four listeners.
 */
public class ConfigSingleton {

    /**
     * Created on the first getInstance and cleared by resetInstance; both synchronize on the
     * class.
     */
    private static ConfigSingleton instance;

    //Read by PlayerService's poll: true once the stream plays, false once stopped or cut
    public boolean isPlaying = false;

    /**
     * Filled only by setParentContext and null before it; string concatenation would then make
     * APIManager request a URL starting with "null".
     */
    private String serverUrl;
    private String streamUrl;
    private String logoImage;
    private String artwork;
    private boolean live;

    /**
     * Built lazily by startMedia and kept across stops; only forceStop releases it and sets it
     * back to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Bound to the main looper, so a posted connectionError runs on the UI thread whichever thread
     * called startMedia.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the player's error callback and startMedia's catch; it does nothing while no error
     * listener is set.
     */
    private final Runnable connectionError = new Runnable() {
        @Override
        public void run() {
            if (onConnectionErrorListener != null) {
                onConnectionErrorListener.onError();
            }
        }
    };
    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left on the sleep timer: set to the full span at start and updated on each
     * tick. It keeps its last value after cancel or finish.
     */
    private long countDownRemains;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    /**
     * Synchronized so that two threads calling at once can't build two instances.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    /**
     * Only drops the reference: the next getInstance returns a fresh instance with no settings,
     * player, timer or listeners.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Reads the five settings from string and bool resources; the context itself is not stored.
     */
    public void setParentContext(Context context) {
        serverUrl = context.getString(R.string.server_url);
        streamUrl = context.getString(R.string.stream_url);
        logoImage = context.getString(R.string.logo_image_url);
        artwork = context.getString(R.string.artwork);
        live = context.getResources().getBoolean(R.bool.live);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public boolean getLive() {
        return live;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getLogoImage() {
        return logoImage;
    }

    /**
     * Opens the stream and prepares it asynchronously; it plays once prepared.
     */
    public void startMedia() {
        // Listeners are attached only when a new player is built, so they are not added again on
        // every start.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // isPlaying turns true only after start(), and before the play listener runs,
                    // so the listener sees the new state.
                    mp.start();
                    isPlaying = true;
                    if (onPlayMediaListener != null) {
                        onPlayMediaListener.onPlay();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // An error while playing is left to the completion listener (audio cut).
                    if (isPlaying) {
                        return false;
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener for it.
                    connectionError.run();
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Marks the stream as stopped before the audio-cut listener is told.
                    isPlaying = false;
                    if (onAudioCutListener != null) {
                        onAudioCutListener.onCompletion();
                    }
                }
            });
        }
        try {
            // reset() returns the player to its idle state, the only state setDataSource accepts,
            // whether the player was playing, stopped or in error.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(streamUrl);
            // Returns at once; later the prepared listener starts playback, or the error listener
            // reports that the stream failed to open.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Reported later on the main thread, as the player reports its own errors, so that
            // the caller's buffering state comes first.
            handler.post(connectionError);
        }
    }

    public void stopMedia() {
        if (mediaPlayer != null) {
            // reset() keeps the player object for the next startMedia; the flag is cleared and the
            // stop listener notified even when no player exists.
            mediaPlayer.reset();
        }
        isPlaying = false;
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    public void reconnectMedia() {
        // Same path as a first start: the existing player is reset and prepared again.
        startMedia();
    }

    public void forceStop() {
        if (mediaPlayer != null) {
            // Releasing frees the player's resources; nulling it makes the next startMedia build a
            // new one. isPlaying is left as it was.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean getMediaPlayerPlaying() {
        // Asks the player itself, whereas getIsMusicPlaying reads the flag set by the callbacks
        // and stopMedia; the two can differ, for example after forceStop.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * The real sleep timer: ticks keep the time left, and its end stops playback through
     * PlayerService, as the notification's Pause does.
     */
    public void setCountDownTimer(long millis, final Context context) {
        // Only one timer runs, because any earlier one is cancelled first.
        cancelCountDownTimer();
        countDownRemains = millis;
        // Ticks every 1000 ms, so a 60000 ms span gives about 60 ticks, each storing the time
        // left.
        countDownTimer = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            public void onFinish() {
                // Cleared before the pause is sent, so getCountDownTimer reports no active timer
                // once it has fired.
                countDownTimer = null;
                Intent pauseIntent = new Intent(context, PlayerService.class);
                pauseIntent.setAction(PlayerService.INTENT_PAUSE);
                context.startService(pauseIntent);
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }
}
