/*
 * On a phone-state broadcast, stops the stream through the shared config when the state is ringing
 * or off-hook and the playing flag is set. An idle state, a missing state or a stopped stream
 * leave everything as it is.
 */
package com.melnetor.ha7a4fe3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Registered by PlayerService: a call ringing or taken stops the music that plays.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();
        if (config.getIsMusicPlaying() && (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))) {
            config.stopMedia();
        }
    }
}
