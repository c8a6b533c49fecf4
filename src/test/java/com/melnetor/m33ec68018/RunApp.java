/*
 * Drives one scripted run of MainActivity under Robolectric and prints what it ends up showing.
 * The action property chooses the launch intent. host.deliver runs after activity setup and again
 * after the play click. The main looper is then advanced before the notification, the play
 * control's label, the sleep timer label (for alarm only) and the lvMain rows are read.
 */
package com.melnetor.m33ec68018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as the Android host, against the stand-in server of stubs/:
 * mvn test -Dtest=RunApp -Daction=main|alarm|history
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        String action = System.getProperty("action", "main");
        Host.registerStream(host.app.getString(R.string.stream_url));
        if (!action.equals("main")) {
            // The notification that opens these pages belongs to a service that runs already.
            host.send(PlayerService.INTENT_START);
        }
        // Only the exact values alarm and history pick their own intent. Anything else, a mistyped
        // name included, launches with ACTION_MAIN even though the service was started above.
        Intent intent = new Intent(action.equals("alarm") ? PlayerService.INTENT_ALARM
                : action.equals("history") ? PlayerService.INTENT_HISTORY : Intent.ACTION_MAIN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        host.deliver();
        activity.findViewById(R.id.playButton).performClick();
        host.deliver();
        // 120 steps of 100 ms advance the main looper by 12 s of simulated time, while the 25 ms
        // sleeps add about 3 s of real time for work off the main looper.
        for (int i = 0; i < 120; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }

        Notification notification = host.notification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", actions " + host.actionTitles());
        System.out.println("Play control: " + ((TextView) activity.findViewById(R.id.playButton)).getText());
        if (action.equals("alarm")) {
            System.out.println("Sleep timer: " + ((TextView) activity.findViewById(R.id.sleepTimerBtn)).getText());
        }
        ListView list = activity.findViewById(R.id.lvMain);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Song song = (Song) list.getItemAtPosition(i);
            System.out.println("History: " + song.title + " - " + song.artist + " (" + song.imageUrl + ")");
        }
    }
}
