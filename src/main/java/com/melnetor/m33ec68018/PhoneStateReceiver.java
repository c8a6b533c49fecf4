/*
 * Reads the call state from a phone-state broadcast and stops a playing stream on RINGING or
 * OFFHOOK. IDLE, a missing extra or a stopped player leave everything as it is.
 */
package com.melnetor.m33ec68018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback when the phone rings or a call is taken.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();
        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
                && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
