/*
 * Tests PlayerService through Host. Each test starts from a fresh singleton pointed at a loopback
 * server and a fixed stream URL that only the shadow player opens. A receiver records the
 * service's local broadcasts by the last segment of their action, and the service is started
 * before every test body. The tests cover play and pause, stream errors, quit, task removal, the
 * now-playing poll with its artwork downloads, stopping on calls and network loss, and APIManager
 * returning null for bad answers.
 */
package com.melnetor.m33ec68018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Never fetched over the network: the shadow player either plays it once registered or throws
     * whatever addException set for it.
     */
    static final String STREAM = "http://127.0.0.1:1/stream";
    final Host host = new Host();
    final List<String> broadcasts = new CopyOnWriteArrayList<>();
    ConfigSingleton config;

    @Before
    public void setUp() throws Exception {
        ConfigSingleton.resetInstance();
        config = ConfigSingleton.getInstance();
        host.serve();
        // Assigned directly, since no activity runs here to load settings from resources.
        config.apiUrl = host.url;
        config.streamUrl = STREAM;
        config.logoImage = host.url + "logo.png";
        config.artwork = "large";
        config.live = true;
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so actions are recorded as short names
                // such as play or buffering.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        // Every test body begins with the service created and its poll running.
        host.send(PlayerService.INTENT_START);
    }

    int sessionState() {
        // Reads the service's private mSession field by reflection.
        MediaSessionCompat session = ReflectionHelpers.getField(host.service.get(), "mSession");
        return session.getController().getPlaybackState().getState();
    }

    @Test
    public void playThenPause() {
        Host.registerStream(STREAM);
        // With the stream registered, prepare completes during deliver, so buffering and then play
        // are broadcast and the flag is set.
        host.send(PlayerService.INTENT_PLAY);
        assertTrue(config.getIsMusicPlaying());
        assertEquals(Arrays.asList("buffering", "play"), broadcasts);
        // The middle notification action switches between Play and Pause with the playing state.
        assertEquals(Arrays.asList("Alarm", "Pause", "Song History"), host.actionTitles());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());

        host.send(PlayerService.INTENT_PAUSE);
        assertFalse(config.getIsMusicPlaying());
        // The third broadcast, after buffering and play.
        assertEquals("stop", broadcasts.get(2));
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"), host.actionTitles());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
    }

    @Test
    public void streamErrorGivesPlayBackAndLeavesForeground() {
        // Makes opening the stream throw, so startMedia takes its error path and the connection
        // error listener fires.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        host.send(PlayerService.INTENT_PLAY);
        assertFalse(config.getIsMusicPlaying());
        assertEquals("Play", host.actionTitles().get(1));
        // A failed stream also takes the service out of the foreground.
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    }

    /** A repeated start leaves one poll thread; quit ends it, and no poll posts the notification again. */
    @Test
    public void quitRemovesNotificationAndStopsService() throws Exception {
        host.answers.put("/NowPlaying", "{\"current_track\": {\"title\": \"A - B\", \"artwork_url_large\": \"\"}}".getBytes());
        // The poll thread from the first start is kept so it can be compared with the one after a
        // repeated start.
        Thread first = ReflectionHelpers.getField(host.service.get(), "thread");
        host.send(PlayerService.INTENT_START);
        Thread second = ReflectionHelpers.getField(host.service.get(), "thread");
        Host.registerStream(STREAM);
        host.send(PlayerService.INTENT_PLAY);
        // Quitting while playing must clear the flag, remove the notification, stop the service
        // and unregister its receivers.
        host.send(PlayerService.INTENT_QUIT);
        assertFalse(config.getIsMusicPlaying());
        assertNull(host.notification());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
        // Both threads must end within await's limit of about 20 s.
        Host.await(() -> !first.isAlive() && !second.isAlive());
        // Checked again after the threads have ended, so a late poll cannot have reposted the
        // notification.
        assertNull(host.notification());
    }

    @Test
    public void taskRemovalUnregistersReceiversAndResetsConfig() {
        host.service.get().onTaskRemoved(null);
        assertNull(host.notification());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
        // getInstance now returns a new instance, so task removal reset the singleton.
        assertNotSame(config, ConfigSingleton.getInstance());
    }

    @Test
    public void nowPlayingPollShowsTrackAndDownloadsArtworkOnce() throws Exception {
        host.answers.put("/art.png", Files.readAllBytes(Paths.get("src/main/res/drawable/exomedia_ic_pause_white.png")));
        host.answers.put("/NowPlaying", ("{\"current_track\": {\"title\": \"A - B\", \"artwork_url_large\": \"" + host.url + "art.png\"}}").getBytes());
        // poll(1) waits until the first update broadcast arrives.
        poll(1);
        Notification notification = host.notification();
        // Text before the first separator is the artist, and the text after it is the title.
        assertEquals("B", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The downloaded art.png became the notification's large icon.
        assertNotNull(notification.getLargeIcon());
        assertEquals(Arrays.asList("update"), broadcasts);
        poll(2);
        // Two polls with the same artwork URL fetched art.png only once.
        assertEquals(1, (int) host.requests.get("/art.png"));

        // Not live: the station logo, and a title without " - " is shown whole.
        config.live = false;
        host.answers.put("/NowPlaying", "{\"current_track\": {\"title\": \"Solo\", \"artwork_url_large\": \"\"}}".getBytes());
        poll(3);
        assertEquals("Solo", host.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // When not live, the station logo's URL is downloaded instead of the track's artwork.
        assertEquals(1, (int) host.requests.get("/logo.png"));

        // Split at the first separator only: nothing after it gives an empty title.
        host.answers.put("/NowPlaying", "{\"current_track\": {\"title\": \"X - \", \"artwork_url_large\": \"\"}}".getBytes());
        poll(4);
        // X - gives artist X and an empty title.
        assertEquals("X", host.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Moves the clock in small steps, as the poll thread posts its first poll when it gets to run. */
    void poll(int count) throws InterruptedException {
        Host.await(() -> {
            // Each round moves the looper clock 500 ms here plus await's 100 ms, so 600 ms per
            // round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Counts every broadcast, and only update arrives in this test because nothing plays.
            return broadcasts.size() == count;
        });
    }

    @Test
    public void callAndNetworkLossStopPlayback() {
        Host.registerStream(STREAM);
        host.send(PlayerService.INTENT_PLAY);
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // The broadcast reaches its receivers only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // IDLE leaves playback running.
        assertTrue(config.getIsMusicPlaying());
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        // RINGING stops playback, and the service then broadcasts stop.
        assertFalse(config.getIsMusicPlaying());
        assertEquals("stop", broadcasts.get(2));
        assertEquals("Play", host.actionTitles().get(1));

        host.send(PlayerService.INTENT_PLAY);
        assertTrue(config.getIsMusicPlaying());
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as lost.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(config.getIsMusicPlaying());
    }

    @Test
    public void apiGivesNullForBadAnswers() {
        host.answers.put("/NowPlaying", "not json".getBytes());
        // A body that is not JSON fails to parse, so the result is null.
        assertNull(APIManager.getDataFromServer("NowPlaying"));
        // No answer is set for Missing, so the server's 404 makes the read fail and the result is
        // null.
        assertNull(APIManager.getDataFromServer("Missing"));
    }
}
