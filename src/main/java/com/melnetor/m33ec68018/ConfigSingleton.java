/*
 * Holds one process-wide instance with the station settings and the stream's single MediaPlayer,
 * plus the sleep timer. Screens and receivers read getIsMusicPlaying and call startMedia or
 * stopMedia. The player reports back through three listeners, each with one slot, so a later
 * setter replaces the earlier listener. Every start, stop and error first releases the player, so
 * at most one MediaPlayer exists. resetInstance discards everything, and the next getInstance
 * builds an empty instance for loadSettings to fill again.
 */
package com.melnetor.m33ec68018;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

/**
 * Process-wide state: the station settings, the player of the stream and the sleep timer.
 */
public class ConfigSingleton {
    private static ConfigSingleton instance;

    // Station settings, read from res/values/settings.xml by loadSettings.
    String streamUrl, apiUrl, logoImage, artwork;
    /**
     * These fields are package-private like the strings above, so tests assign them directly
     * instead of going through loadSettings.
     */
    boolean live;

    private MediaPlayer mediaPlayer;
    /**
     * True only from onPrepared until the next release, so it stays false while a stream is still
     * preparing.
     */
    private boolean isMusicPlaying;
    private CountDownTimer countDownTimer;
    /**
     * This is an elapsed-realtime instant. It is set on each start and is not cleared by cancel or
     * finish.
     */
    private long countDownEnd;
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    /**
     * The instance is created lazily under the class lock, so callers on different threads share
     * one instance.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Reads the station settings once per instance, so settings pointed elsewhere stay.
     */
    void loadSettings(Context context) {
        // apiUrl serves as the loaded flag. Once it is non-null, none of the five fields is read
        // from resources, so values assigned before the first screen opens are kept, including
        // null ones.
        if (apiUrl == null) {
            streamUrl = context.getString(R.string.stream_url);
            apiUrl = context.getString(R.string.api_url);
            logoImage = context.getString(R.string.logo_image);
            artwork = context.getString(R.string.artwork);
            live = context.getResources().getBoolean(R.bool.live);
        }
    }

    /**
     * Opens the stream asynchronously and starts it once prepared. A stream that cannot be opened
     * or fails later calls the connection error listener.
     */
    public void startMedia() {
        // Releasing first means a second play request replaces the running player instead of
        // leaving two streams open.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                isMusicPlaying = true;
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener. The broken player is released here.
                connectionError();
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(streamUrl);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            connectionError();
        }
    }

    /**
     * The stop listener fires even when nothing was playing.
     */
    public void stopMedia() {
        releasePlayer();
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    private void connectionError() {
        releasePlayer();
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    /**
     * Does nothing for a null player but always clears the playing flag.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isMusicPlaying = false;
    }

    public boolean getIsMusicPlaying() {
        return isMusicPlaying;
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

    /**
     * Starts the sleep timer; when it ends, the service is told to pause playback.
     */
    public void setCountDownTimer(long millis, Context context) {
        // Only one sleep timer runs at a time, because a new start cancels the previous one.
        cancelCountDownTimer();
        // The application context outlives the screen that set the timer, so onFinish can still
        // start the service after that screen is destroyed.
        final Context appContext = context.getApplicationContext();
        // For example, millis 60000 set at elapsed time 5000 gives countDownEnd 65000. At 25000,
        // getCountDownRemains returns 40000.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before the pause is sent, so getCountDownTimer reports no timer once it
                // has fired.
                countDownTimer = null;
                Intent intent = new Intent(appContext, PlayerService.class);
                intent.setAction(PlayerService.INTENT_PAUSE);
                appContext.startService(intent);
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        // Clamped at 0 once the end has passed. For example, with countDownEnd 65000 at 70000 it
        // returns 0, not -5000.
        return Math.max(0, countDownEnd - SystemClock.elapsedRealtime());
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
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

    public String getApiUrl() {
        return apiUrl;
    }
}
