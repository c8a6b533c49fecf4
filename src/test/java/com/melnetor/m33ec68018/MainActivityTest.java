/*
 * Tests the main screen with a real PlayerService behind it. Each test builds MainActivity with a
 * launch action, delivers the started intents through Host, and checks the notification, the play
 * control's label, the pages opened from the notification, the history list and the sleep timer.
 * The singleton is reset before each test so that settings, player and timer do not carry over
 * between tests.
 */
package com.melnetor.m33ec68018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Host host = new Host();

    @Before
    public void setUp() {
        // A test that assigns settings must do so before its first open, because loadSettings
        // reads resources only while apiUrl is null.
        ConfigSingleton.resetInstance();
    }

    MainActivity open(String action) {
        // setup runs create, start and resume, so the start intent from onCreate is already
        // recorded when this returns.
        return Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup().get();
    }

    String startedAction() {
        // peek leaves the intent queued, so a later deliver still hands it to the service.
        return shadowOf(host.app).peekNextStartedService().getAction();
    }

    @Test
    public void launchStartsServiceInForeground() {
        open(Intent.ACTION_MAIN);
        // Intent.ACTION_MAIN differs from PlayerService.ACTION_MAIN, so this launch takes the
        // branch that starts the service.
        assertEquals(PlayerService.INTENT_START, startedAction());
        PlayerService service = host.deliver();
        // The notification posted under id 1337 is the one the service placed in the foreground.
        assertEquals(host.notification(), shadowOf(service).getLastForegroundNotification());
        // The middle action reads Play because nothing is playing yet.
        assertEquals(Arrays.asList("Alarm", "Play", "Song History"), host.actionTitles());
    }

    @Test
    public void playControlFollowsPlayback() {
        MainActivity activity = open(Intent.ACTION_MAIN);
        host.deliver();
        // Registered after open because the stream URL comes from resources, which onCreate loads.
        Host.registerStream(ConfigSingleton.getInstance().streamUrl);
        Button play = activity.findViewById(R.id.playButton);
        play.performClick();
        // The flag is false, so the tap sends play. The label changes only when deliver runs the
        // service and its broadcasts arrive.
        assertEquals(PlayerService.INTENT_PLAY, startedAction());
        host.deliver();
        assertEquals("Pause", play.getText().toString());
        play.performClick();
        assertEquals(PlayerService.INTENT_PAUSE, startedAction());
        host.deliver();
        assertEquals("Play", play.getText().toString());
        // Sent by hand, because during a play the buffering label is replaced by Pause before the
        // test can see it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(PlayerService.BROADCAST_AUDIO_BUFFERING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buffering...", play.getText().toString());
    }

    /** The notification's buttons and body open their pages; the service that runs is not started again. */
    @Test
    public void notificationOpensItsPages() {
        open(Intent.ACTION_MAIN);
        host.deliver();
        Notification notification = host.notification();
        // actions[0] and actions[2] are Alarm and Song History, in the order asserted in the
        // launch test. Each pending intent's saved intent opens a fresh activity.
        assertTrue(page(notification.actions[0].actionIntent) instanceof SleepFragment);
        assertTrue(page(notification.actions[2].actionIntent) instanceof SongHistoryContentFragment);
        // The body's intent opens the screen with no page. None of the three creations started the
        // service again, so the start queue is empty.
        assertNull(page(notification.contentIntent));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    Fragment page(PendingIntent pendingIntent) {
        // When setup returns, the replace has run, so the container holds the page if one was
        // chosen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(pendingIntent).getSavedIntent()).setup().get();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void historyPageListsRowsWithImages() throws Exception {
        host.serve();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Set before open so loadSettings keeps the loopback URL. live is set here too because
        // nothing is read from resources once apiUrl is set.
        config.apiUrl = host.url;
        config.live = true;
        // Served at red.png. The first row's pixel must then equal the rgb(200, 40, 40) awaited
        // below.
        host.answers.put("/red.png", Files.readAllBytes(Paths.get("src/main/res/drawable/exomedia_ic_pause_white.png")));
        // Three rows: a title with one separator, one with none, and one with two separators.
        host.answers.put("/History", ("{\"tracks\": [{\"title\": \"A - B\", \"artwork_url\": \"" + host.url
                + "red.png\"}, {\"title\": \"Solo\", \"artwork_url\": \"\"}, {\"title\": \"C - D - E\", \"artwork_url\": \"\"}]}").getBytes());
        MainActivity activity = open(PlayerService.INTENT_HISTORY);
        ListView list = activity.findViewById(R.id.lvMain);
        // Waits for both the rows and the first row's downloaded image, since both come from
        // background threads.
        Host.await(() -> list.getChildCount() == 3 && centre(list.getChildAt(0)) == Color.rgb(200, 40, 40));
        assertEquals("B", ((TextView) list.getChildAt(0).findViewById(R.id.songTitle)).getText().toString());
        // A - B gives artist A and title B.
        assertEquals("A", ((TextView) list.getChildAt(0).findViewById(R.id.songArtist)).getText().toString());
        assertEquals("Solo", ((TextView) list.getChildAt(1).findViewById(R.id.songTitle)).getText().toString());
        // An empty artwork URL leaves the placeholder in that row.
        assertEquals(Color.rgb(120, 120, 120), centre(list.getChildAt(1)));
        // C - D - E splits at its first separator only, so D - E remains as the title.
        assertEquals("D - E", ((TextView) list.getChildAt(2).findViewById(R.id.songTitle)).getText().toString());

        // The next resume's rows replace these on the UI thread, not while the list shows them.
        host.answers.put("/History", "{\"tracks\": [{\"title\": \"Solo\", \"artwork_url\": \"\"}]}".getBytes());
        // Calling onResume by hand starts another fetch of /History with the new one-row answer.
        activity.getSupportFragmentManager().findFragmentById(R.id.container).onResume();
        // Up to 400 rounds of 10 ms, about 4 s, waiting for the fetch to queue its result on the
        // main looper without running it.
        for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The result is queued but has not run, so the adapter still holds the three old rows.
        assertEquals(3, list.getAdapter().getCount());
        // Host.await runs the looper, which applies the one-row answer.
        Host.await(() -> list.getChildCount() == 1);
    }

    static int centre(View row) {
        ImageView image = row.findViewById(R.id.songImage);
        // Requires that the row shows a BitmapDrawable, either the placeholder or a downloaded
        // image.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(12, 12);
    }

    @Test
    public void sleepTimerStopsPlaybackResumesAndCancels() {
        // Opened with the alarm action, so the sleep page shows and the screen starts nothing.
        // host.send starts the service instead.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, new Intent(PlayerService.INTENT_ALARM)).setup();
        MainActivity activity = first.get();
        // onCreate ran loadSettings, so the stream URL from resources is available now.
        Host.registerStream(ConfigSingleton.getInstance().streamUrl);
        host.send(PlayerService.INTENT_START);
        host.send(PlayerService.INTENT_PLAY);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(1);
        // The picker's 1 minute makes a 60 s timer, which the dialog confirms.
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());

        // After 20 s of looper time, 40 s remain on the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Closing the page ends its display; the reopened page resumes it.
        TextView closed = activity.findViewById(R.id.sleepTimerView);
        String shown = closed.getText().toString();
        first.pause().stop().destroy();
        MainActivity reopened = open(PlayerService.INTENT_ALARM);
        assertEquals("Stop", ((Button) reopened.findViewById(R.id.sleepTimerBtn)).getText().toString());
        // The remaining 40 s, less the time the page took to open.
        assertTrue(((TextView) reopened.findViewById(R.id.sleepTimerView)).getText().toString().matches("00:00:(39|40)"));
        // 41 s passes the end, so onFinish queues the pause intent, which waits until deliver
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        // The closed page's text did not move after it was closed, so its display stopped with it.
        assertEquals(shown, closed.getText().toString());
        host.deliver();
        // The timer's pause stopped playback.
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());

        host.send(PlayerService.INTENT_PLAY);
        ((NumberPicker) reopened.findViewById(R.id.minutePicker)).setValue(1);
        Button button = reopened.findViewById(R.id.sleepTimerBtn);
        button.performClick();
        // A second tap on a running timer cancels it, which returns the label to Start and leaves
        // ConfigSingleton with no timer.
        button.performClick();
        assertEquals("Start", button.getText().toString());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // After the full minute no pause was queued, so the cancelled timer never fired and
        // playback goes on.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
    }
}
