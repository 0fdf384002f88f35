/*
 * Shows the sleep timer: two pickers choose hours and minutes, Start hands the total milliseconds
 * to ConfigSingleton and runs a local CountDownTimer that only updates the on-screen clock, and
 * Stop cancels both. The real timer lives in ConfigSingleton, so a recreated view resumes its
 * display from getCountDownRemains. The button's own text, Start or Stop, is the fragment's state:
 * hidePickers and showPickers set it, and the click handler branches on it.
 */
package com.melnetor.ha7a4fe3;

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

    NumberPicker hours;
    NumberPicker minutes;
    Button timerBtn;
    ConfigSingleton config;
    View view;
    TextView sleepTimer;
    TextView hourText;
    TextView minuteText;
    /**
     * Display-only timer for this view; null after it finishes.
     */
    CountDownTimer countDownTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sleep, container, false);
        hours = view.findViewById(R.id.hourPicker);
        minutes = view.findViewById(R.id.minutePicker);
        hourText = view.findViewById(R.id.hourText);
        minuteText = view.findViewById(R.id.minuteText);
        // With wrapping off, the values stay within 0 to 23 hours and 0 to 59 minutes, so the
        // longest timer is 23:59.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);
        sleepTimer = view.findViewById(R.id.sleepTimerView);
        timerBtn = view.findViewById(R.id.sleepTimerBtn);
        config = ConfigSingleton.getInstance();
        // A timer set earlier, even from another view, shows its remaining time instead of the
        // pickers.
        if(config.getCountDownTimer() != null)
        {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else
        {
            showPickers();
        }
        timerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ("Stop".equals(timerBtn.getText().toString())) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // Duration is hours plus minutes in milliseconds: 1 h 30 min gives 3,600,000 +
                    // 1,800,000 = 5,400,000. With 0 h 0 min the display timer finishes at once and
                    // brings the pickers back.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });
        return view;
    }

    private void startTimer(long duration) {
        // Ticks every 1000 ms; each field is the remainder after the larger units, so 5,399,000 ms
        // shows 01:29:59.
        countDownTimer = new CountDownTimer(duration, 1000) {
            public void onTick(long millisUntilFinished) {

                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Clearing the field leaves onDestroyView nothing to cancel; the ConfigSingleton
                // timer runs on its own.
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

    public void showMsg() {
        // Confirmation only; the OK button just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set")
                .setMessage("Your sleep timer has been set.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        // The display timer ticks into this view; a new view starts its own from ConfigSingleton.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }
}
