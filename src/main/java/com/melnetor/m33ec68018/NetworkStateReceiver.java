/*
 * Handles connectivity broadcasts by checking the active network. If there is none, or it is not
 * connected, while the stream plays, playback stops through ConfigSingleton and its stop listener
 * is notified.
 */
package com.melnetor.m33ec68018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stops playback when the device loses its network.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        if ((network == null || !network.isConnected()) && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
