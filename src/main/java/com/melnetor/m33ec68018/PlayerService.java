/*
 * Runs the playback service that owns the media notification, a media session and a background
 * poll that refreshes the track, artist and artwork shown in that notification. Work arrives as
 * start intents, and onStartCommand picks the path by action: INTENT_START shows the notification,
 * starts polling and hooks the player listeners, INTENT_PLAY and INTENT_PAUSE drive
 * ConfigSingleton's media, and INTENT_QUIT tears everything down. Player changes come back through
 * listeners registered on ConfigSingleton, which swap the notification's buttons, set the
 * session's playback state and send local broadcasts. One notification builder is shared by the
 * main thread and the poll thread, so after onCreate each change to it goes through a synchronized
 * method. INTENT_QUIT and onTaskRemoved interrupt the poll thread that INTENT_START creates.
 */
package com.melnetor.m33ec68018;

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
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    // Defines a custom Intent action
    public static final String BROADCAST_UPDATE = "com.melnetor.m33ec68018.player.broadcast.update";
    /**
     * Sent through LocalBroadcastManager: PLAY when the player reports playing, STOP when it
     * reports stopped, BUFFERING as soon as INTENT_PLAY arrives; BROADCAST_UPDATE follows each
     * parsed now-playing poll.
     */
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.m33ec68018.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.m33ec68018.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.m33ec68018.player.broadcast.audio.buffering";
    /**
     * One id for startForeground and every notify call, so each state change replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;
    /**
     * Actions handled by onStartCommand; PLAY, PAUSE and QUIT are also sent by the notification's
     * buttons through service PendingIntents.
     */
    public static final String INTENT_START = "com.melnetor.m33ec68018.player.intent.start";
    public static final String INTENT_PLAY = "com.melnetor.m33ec68018.player.intent.play";
    public static final String INTENT_PAUSE = "com.melnetor.m33ec68018.player.intent.pause";
    public static final String INTENT_QUIT = "com.melnetor.m33ec68018.player.intent.quit";
    /**
     * Actions set on the MainActivity intents fired by the notification body, the Alarm button and
     * the Song History button.
     */
    public static final String ACTION_MAIN  = "com.melnetor.m33ec68018.player.action.main";
    public static final String INTENT_ALARM = "com.melnetor.m33ec68018.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.melnetor.m33ec68018.player.intent.history";
    private NotificationManager notificationManager;
    private ConfigSingleton configSingleton;
    /**
     * Poll thread from startUpdaterThread; interrupted on quit, on task removal and when a newer
     * one replaces it.
     */
    private Thread thread;
    /**
     * getBitmapFromURL checks this by URL before downloading, so artwork seen before is not
     * fetched again.
     */
    private MemoryCache cache = new MemoryCache();
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    private PendingIntent alarmIntent;
    private MediaSessionCompat mSession;
    /**
     * One builder reused for every state: the get*Notification methods reset its buttons, while
     * updateNowPlaying sets title, text and icon, so track info survives a button change.
     */
    private NotificationCompat.Builder builder;
    private PendingIntent historyIntent;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is refused and all commands come through onStartCommand.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away repeats the INTENT_QUIT teardown, and in addition cancels the
        // notification and resets the ConfigSingleton instance.
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        thread.interrupt();
        // unregisterReceiver throws for a receiver that is no longer registered, for example after
        // an earlier INTENT_QUIT; the catch lets the rest of the teardown run, though the second
        // receiver is skipped if the first throws.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The session made in onCreate is released only here.
        mSession.release();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // Builds what later calls reuse: both receivers, the PendingIntents for the buttons, the
        // channel, the session and the shared builder; no notification shows until INTENT_START.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // Both receivers stay registered for the service's lifetime and are unregistered on quit
        // and in onTaskRemoved.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        configSingleton = ConfigSingleton.getInstance();

        // Tapping the notification body opens MainActivity in a new, cleared task.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);  // A string containing the action name
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent,
                0);

        // The MediaStyle cancel button sends INTENT_QUIT back to this service.
        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        PendingIntent pquitIntent = PendingIntent.getService(this, 0,
                quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Build notification
        //-----------------------------------------
        // Alarm button
        // "Alarm" launches the alarm activity-page
        //-----------------------------------------
        Intent aIntent = new Intent(this, MainActivity.class);
        aIntent.setAction(INTENT_ALARM);
        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The alarm and history intents share request code 0 but differ by action, so Android
        // keeps them as separate PendingIntents; FLAG_UPDATE_CURRENT refreshes an existing match
        // instead of making a new one.
        this.alarmIntent = PendingIntent.getActivity(this,
                0, aIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        //-----------------------------------------
        // History button
        // "History" launches the song history page
        //-----------------------------------------
        Intent hIntent = new Intent(this, MainActivity.class);
        hIntent.setAction(INTENT_HISTORY);
        hIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.historyIntent = PendingIntent.getActivity(this,
                0, hIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        int icon = configSingleton.getIsMusicPlaying() ? R.drawable.ic_play_arrow_white_24dp : R.drawable.ic_play_arrow_white_24dp;
        // Channels exist only from Android O, and the id here must match the one given to the
        // builder below; low importance keeps the frequent updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Playback Notification";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(
                    "media_playback_channel", name, importance);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Made before the builder because MediaStyle takes its token, which lets the system treat
        // the notification as media controls. The compact view's slots 0, 1 and 2 are the three
        // buttons each get*Notification adds, in that order.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Add an active media session token to MediaStyle
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(
                        new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                .setCancelButtonIntent(pquitIntent)
                                .setShowCancelButton(true)
                                .setCancelButtonIntent(pquitIntent)
                                .setShowActionsInCompactView(0,1,2)
                                .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Now Playing")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Idle layout whose middle button sends INTENT_PLAY. Clearing mActions first is needed because
     * addAction appends to the reused builder; without it the buttons would pile up with every
     * state change.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", this.alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", this.historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Shown while INTENT_PLAY waits for the player: it keeps the Play button and shows bold
     * "Buffering..." until onPlay swaps in the pause layout.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", this.alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", this.historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Playing layout: the middle button sends INTENT_PAUSE instead.
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PAUSE);
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();
        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", this.alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", this.historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Not synchronized itself; its only caller, updateNowPlaying, holds the lock while it changes
     * the builder.
     */
    private NotificationCompat.Builder getUpdatedNotification(String track, String artist, Bitmap bitmap) {
        return builder
                .setContentTitle(track)
                .setContentText(artist)
                .setLargeIcon(bitmap);
    }

    // Runs on the poll thread; synchronized with the methods above, which change the actions.
    private synchronized void updateNowPlaying(String track, String artist, Bitmap bitmap) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(track, artist, bitmap).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; returning START_STICKY keeps the service
        // without acting on it.
        if (intent == null) {
            return Service.START_STICKY;
        }
        if (intent.getAction() == null) {
            return Service.START_STICKY;
        }
        // Goes foreground with the Play layout first, then starts polling and hooks the player
        // callbacks; a repeated INTENT_START replaces the poll thread.
        if(intent.getAction().equals(INTENT_START)) {
            startForeground(NOTIFICATION_ID, getPlayNotification().build());
            startUpdaterThread();
            bindAudioEvents();
        }
        // Buffering is reported at once by broadcast, session state and notification; the pause
        // layout and STATE_PLAYING follow only when ConfigSingleton calls onPlay.
        if(intent.getAction().equals(INTENT_PLAY)) {
            PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
            mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));
            configSingleton.startMedia();
            notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
        }
        if(intent.getAction().equals(INTENT_PAUSE)) {
            // The notification is left as is here; onStop switches it once the player reports it
            // stopped.
            configSingleton.stopMedia();
        }
        if(intent.getAction().equals(INTENT_QUIT)) {
            // Same teardown as onTaskRemoved except that the ConfigSingleton instance is kept;
            // stopForeground(true) also removes the notification.
            configSingleton.stopMedia();
            thread.interrupt();
            try {
                unregisterReceiver(networkStateReceiver);
                unregisterReceiver(phoneStateReceiver);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            stopForeground(true);
            stopSelf();
        }
        return Service.START_STICKY;
    }

    /**
     * Registers the callbacks through which ConfigSingleton reports player changes. All three
     * share one PlaybackState.Builder, whose state is overwritten on each call.
     */
    private void bindAudioEvents() {
        PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // stopForeground(false) drops the foreground state but keeps the idle notification
                // visible.
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                // Playing: the notification's middle button becomes Pause.
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // A connection error restores the Play layout like onStop, but sends no broadcast
                // and leaves the session state unchanged.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });
    }

    /**
     * The thread runs its own Looper so the poll can reschedule itself through a Handler, keeping
     * the network and bitmap work off the main thread. The first poll runs 5 seconds after start,
     * not at once.
     */
    private void startUpdaterThread() {
        // A repeated start replaces the thread; the older one stops polling.
        if (thread != null)
            thread.interrupt();
        thread = new Thread() {
            @Override
            public void run() {
                // Prepare the loop for the looper
                Looper.prepare();
                // Create a handler for this thread
                final Handler handler = new Handler();
                // Poll the now-playing data every 5 seconds on this thread
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A null response skips this round's update, but the next poll is still
                        // scheduled below.
                        JSONObject data = APIManager.getDataFromServer("NowPlaying");
                        // interrupt() does not wake the looper; the flag is read here and below at
                        // the next tick, so an interrupted thread skips its update and quits
                        // within 5 seconds.
                        if(data != null && !Thread.currentThread().isInterrupted()) {
                            try {
                                JSONObject current_track = data.getJSONObject("current_track");
                                String title, artist;
                                // Titles are "Artist - Title": "A - B" gives artist "A", title
                                // "B". With "A - B - C" the title is "B - C".
                                // Without the separator the whole string is the title and the
                                // artist is empty.
                                if (!current_track.getString("title").contains(" - ")) {
                                    title = current_track.getString("title");
                                    artist = "";
                                } else {
                                    String[] separated = current_track.getString("title").split(" - ", 2);
                                    title = separated[1];
                                    artist = separated[0];
                                }
                                // Large live artwork is used only when the artwork setting is
                                // present and not "none"; otherwise the logo URL is shown.
                                if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                    updateNowPlaying(title, artist, getBitmapFromURL(current_track.getString("artwork_url_large")));
                                }
                                else {
                                    updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                }

                                // Sent after every parsed poll, even when the track has not
                                // changed.
                                LocalBroadcastManager.getInstance(getApplicationContext())
                                        .sendBroadcast(new Intent(BROADCAST_UPDATE));

                            } catch (JSONException e) {
                                // A malformed payload costs only this round; the reschedule below
                                // still runs.
                                e.printStackTrace();
                            }
                        }
                        // Repeat this the same runnable code block again another 5 seconds
                        // Note: do not call the handler again if the thread was interrupted;
                        // its looper then ends
                        if(!Thread.currentThread().isInterrupted())
                            handler.postDelayed(this, 5000);
                        else
                            Looper.myLooper().quit();
                    }
                }, 5000);
                // Run the loop
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Returns the cached bitmap for a URL or downloads, decodes and caches it. It runs on the poll
     * thread, so the blocking download never touches the UI thread. Any IOException, a malformed
     * URL included, gives null, and nothing is cached, so the next poll tries again.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        Bitmap myBitmap = null;
        try {
            myBitmap = cache.get(strURL);

            if (cache.get(strURL) == null) {
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                // Stored only after the download and decode finished without an exception.
                cache.put(strURL, myBitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
            myBitmap = null;
        }

        return myBitmap;
    }

}
