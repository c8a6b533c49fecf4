/*
 * Provides the device side for the tests. It registers stream URLs with ShadowMediaPlayer so the
 * shadow player can prepare them. It feeds every intent recorded by startService into a single
 * PlayerService controller. It also runs a JDK HTTP server on a loopback port whose answers the
 * tests set per path. Tests call serve before pointing apiUrl at url, then send or deliver
 * intents, then inspect the notification.
 */
package com.melnetor.m33ec68018;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Android host's part that Robolectric leaves to its caller: the stream known to the media
 * player, started-service intents delivered to one PlayerService, and a loopback HTTP server.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first delivered intent creates the service. Later intents reach the same
     * instance, as they would on a device.
     */
    ServiceController<PlayerService> service;
    /** Paths served by the loopback server, and how many times each was asked for. */
    final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /**
     * A base URL ending in a slash, set by serve, so API method names and image paths append
     * directly.
     */
    String url;

    static void registerStream(String streamUrl) {
        // The MediaInfo gives a 600000 ms duration and no preparation delay, so prepareAsync
        // completes as soon as the main looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** Starts the loopback server; unknown paths answer 404. */
    void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before answering, so paths that answer 404 are counted too.
            requests.merge(path, 1, Integer::sum);
            byte[] body = answers.get(path);
            // A length of -1 tells the JDK server that no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Delivers the intents started so far to the service, which is created on the first. */
    PlayerService deliver() {
        Intent intent;
        // Intents started from anywhere are taken, including the sleep timer's pause, until none
        // are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class).create();
            }
            service.withIntent(intent).startCommand(0, 0);
            // Runs what the command posted to the main looper, such as prepare callbacks and local
            // broadcasts, before the next intent is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Requires that at least one intent was started at some point; otherwise service is still
        // null.
        return service.get();
    }

    void send(String action) {
        app.startService(new Intent(app, PlayerService.class).setAction(action));
        deliver();
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with id 1337 is posted, as after a quit.
        return shadowOf(manager).getNotification(1337);
    }

    List<String> actionTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /** Waits for work of background threads, while the main looper runs and its clock moves. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 50 ms real sleep, about 20 s in total. Each round also advances
        // the main looper's clock by 100 ms so posted callbacks and timers fire. The final assert
        // fails the test if the condition never holds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }
}
