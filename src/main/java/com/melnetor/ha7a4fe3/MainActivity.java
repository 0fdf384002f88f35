/*
 * The main screen has a play button, a text view with the current track, and buttons that put a
 * sleep or history fragment into the container. The play button sends play or pause to
 * PlayerService depending on the shared playing flag. A local broadcast receiver, registered in
 * onCreate and removed in onDestroy, changes the button text on play, stop and buffering events.
 * On the update broadcast it fetches the now-playing title on a worker thread.
 */
package com.melnetor.ha7a4fe3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: the play button, the current track and a container for the sleep timer and
 * the song history. It starts PlayerService and follows its broadcasts.
 */
public class MainActivity extends AppCompatActivity {

    Button playButton;
    TextView currentTrack;
    ConfigSingleton config;

    /**
     * With the filter set up in onCreate, the final else branch only sees BROADCAST_UPDATE, and
     * each one triggers a fresh NowPlaying fetch.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playButton.setText("Pause");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                playButton.setText("Play");
            } else if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                playButton.setText("Buffering...");
            } else {
                showCurrentTrack();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        config = ConfigSingleton.getInstance();
        // Must come before anything that reads settings or starts the service, because a fresh or
        // reset instance holds none.
        config.setParentContext(getApplicationContext());
        playButton = findViewById(R.id.playButton);
        currentTrack = findViewById(R.id.currentTrack);
        // Restores the label from the shared flag, so a recreated activity shows Pause while the
        // stream plays.
        playButton.setText(config.getIsMusicPlaying() ? "Pause" : "Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag decides, not the label, so a click while buffering (flag still false)
                // sends play again.
                sendToPlayer(config.getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.sleepButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each click builds a new fragment that replaces whatever the container holds.
                showFragment(new SleepFragment());
            }
        });
        findViewById(R.id.historyButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFragment(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_UPDATE);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);

        // While music plays the service is started already; starting it again would reset its
        // notification to the stopped state.
        if (!config.getIsMusicPlaying()) {
            sendToPlayer(PlayerService.INTENT_START);
        }
        // The notification's Alarm and Song History actions open this activity with their action.
        if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) {
            showFragment(new SleepFragment());
        } else if (PlayerService.INTENT_HISTORY.equals(getIntent().getAction())) {
            showFragment(new SongHistoryContentFragment());
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; otherwise the receiver would outlive the activity
        // and keep updating its views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    private void sendToPlayer(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        startService(intent);
    }

    private void showFragment(Fragment fragment) {
        // commit() is asynchronous: the fragment is attached when the transaction runs on the main
        // thread.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void showCurrentTrack() {
        // The server request blocks, so it runs on a plain thread; only setText is posted back to
        // the UI thread.
        new Thread() {
            @Override
            public void run() {
                JSONObject nowPlaying = APIManager.getDataFromServer("NowPlaying");
                // A null result (server unreachable or not a JSON object) leaves the previous text
                // in place.
                if (nowPlaying != null) {
                    try {
                        // Expects {"current_track":{"title":...}}; a missing key throws
                        // JSONException, which is only logged.
                        final String title = nowPlaying.getJSONObject("current_track").getString("title");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentTrack.setText(title);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
