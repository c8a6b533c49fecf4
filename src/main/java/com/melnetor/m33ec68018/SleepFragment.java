/*
 * Lets the user pick a sleep duration between 0:00 and 23:59 and shows it counting down.
 * ConfigSingleton holds the timer that outlives the view (setCountDownTimer, getCountDownRemains,
 * cancelCountDownTimer); this fragment only runs a local CountDownTimer that redraws the remaining
 * time each second and is rebuilt from ConfigSingleton whenever the view is created. The button
 * label is the state: "Stop" while counting, "Start" while the pickers show.
 */
package com.melnetor.m33ec68018;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    View rootView;

    TextView sleepTimer;
    TextView hourText;
    TextView minuteText;
    NumberPicker hours;
    NumberPicker minutes;

    Button timerBtn;

    ConfigSingleton config;
    CountDownTimer countDownTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container,  false);

        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);

        // With wrapping off, scrolling stops at 0 and 23 instead of cycling; minutes likewise stop
        // at 0 and 59.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);
        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // A timer already set in ConfigSingleton means the view was recreated mid-countdown; the
        // display resumes from the remaining time it reports.
        if (config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        }
        else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the label, not a field: "Stop" means a countdown is showing.
                if ("Stop".equals(String.valueOf(timerBtn.getText()))) {
                    //stop logic
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                }
                else {
                    hidePickers();
                    showMsg();
                    // Duration in milliseconds: 1 h 30 min gives 3,600,000 + 1,800,000 =
                    // 5,400,000. A 0:00 choice gives 0, and the display timer finishes at once.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return rootView;
    }

    private void startTimer(long duration) {
        // Ticks every 1000 ms; it drives only the on-screen text.
        countDownTimer = new CountDownTimer(duration, 1000) {

            public void onTick(long millisUntilFinished) {
                // Splits the remaining time by subtracting whole larger units: 5,400,000 ms gives
                // 1 h, 90 − 60 = 30 min and 5400 − 5400 = 0 s, shown as 01:30:00.
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Ending only resets the view; ConfigSingleton is not touched here.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);

    }

    /**
     * Confirmation only: the OK button just closes the dialog.
     */
    public void showMsg() {

        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle("Sleep Timer Set");
        adb.setMessage("Your sleep timer has been set.");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } });
        AlertDialog alert = adb.create();
        alert.show();
    }

    // The display timer ends with its views; a new view resumes from the remaining time.
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
