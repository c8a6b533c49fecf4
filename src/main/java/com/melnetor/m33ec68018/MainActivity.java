/*
 * Turns taps into started-service intents for PlayerService and shows pages in R.id.container. The
 * play control picks play or pause from ConfigSingleton's playing flag, while its label is driven
 * by the service's local broadcasts. The launch intent's action decides what the first creation
 * does: open the sleep page, open the history page, do nothing, or start the service.
 */
package com.melnetor.m33ec68018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Main screen: the play control and the sleep timer and song history pages. Started by the
 * launcher, it starts PlayerService; opened from the service's notification, it only shows a page.
 */
public class MainActivity extends AppCompatActivity {
    Button playButton;
    ConfigSingleton config;

    // The play control's label follows playback through the service's local broadcasts.
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playButton.setText("Pause");
            }
            else if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                playButton.setText("Buffering...");
            }
            else {
                // Under the filter below, this branch is reached only by BROADCAST_AUDIO_STOP.
                playButton.setText("Play");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        config = ConfigSingleton.getInstance();
        // Settings load before any control can use them. Later creations keep the settings already
        // loaded.
        config.loadSettings(this);

        playButton = findViewById(R.id.playButton);
        // The initial label comes from the flag, because broadcasts sent before this screen
        // registered its receiver are never received.
        playButton.setText(config.getIsMusicPlaying() ? "Pause" : "Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at tap time. While the stream is buffering it is still false,
                // so a tap then sends INTENT_PLAY.
                sendToService(config.getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.sleepButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(new SleepFragment());
            }
        });
        findViewById(R.id.historyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(new SongHistoryContentFragment());
            }
        });

        // On the first creation only. Opened from the service's notification (its three actions),
        // the service runs already, and each INTENT_START would start another poll thread.
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            if (PlayerService.INTENT_ALARM.equals(action)) {
                showPage(new SleepFragment());
            }
            else if (PlayerService.INTENT_HISTORY.equals(action)) {
                showPage(new SongHistoryContentFragment());
            }
            else if (!PlayerService.ACTION_MAIN.equals(action)) {
                sendToService(PlayerService.INTENT_START);
            }
        }

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Unregistered in onDestroy, so a destroyed screen's button gets no further label changes.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    private void sendToService(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        // startService hands every action to the one service instance and creates it on the first
        // intent.
        startService(intent);
    }

    private void showPage(Fragment page) {
        // replace keeps a single page in the container. commit runs asynchronously, after the
        // current work on the main thread.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, page).commit();
    }
}
