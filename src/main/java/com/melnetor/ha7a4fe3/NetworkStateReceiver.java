/*
 * On a connectivity broadcast whose no-connectivity extra is true, stops the stream through the
 * shared config, but only while its playing flag is set. An absent extra counts as connected.
 */
package com.melnetor.ha7a4fe3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Registered by PlayerService: a lost connection stops the music that plays.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigSingleton config = ConfigSingleton.getInstance();
        if (config.getIsMusicPlaying() && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            config.stopMedia();
        }
    }
}
