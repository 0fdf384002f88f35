/*
 * Retries a dropped stream from its own looper thread: every 5 seconds it calls reconnectMedia, at
 * most five times, and stops once the player reports playing. If the sixth check still finds no
 * playback, it stops the media, forces a stop and ends.
 */
package com.melnetor.ha7a4fe3;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {

    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton configSingleton){
        this.config = configSingleton;
    }

    @Override
    public void run() {
        Looper.prepare();
        final int[] timesTried = {0};
        final Handler handler = new Handler();

        //Try for 5 times to reconnect every 5 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(config.getMediaPlayerPlaying())
                {
                    Thread.currentThread().interrupt();
                }
                if(!config.getMediaPlayerPlaying() && timesTried[0] > 4)
                {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }

                // isInterrupted is this thread's own flag, set just above, so either earlier
                // branch ends the loop here.
                if (!isInterrupted() && timesTried[0] <= 4) {

                    timesTried[0]++;
                    config.reconnectMedia();

                    handler.postDelayed(this, 5000);
                } else {
                    Looper.myLooper().quit();
                }
            }
        }, 5000);
        Looper.loop();
    }
}
