/*
 * Lets the user set a countdown by touching a custom clock view and start or stop it with one
 * button, while text fields show the chosen hours, minutes and seconds. The host must implement
 * TimerFragmentListener: onAttach reads the layout, draw method and running flag from it, and
 * start and stop requests go back through it. Tick broadcasts carry the remaining milliseconds,
 * which are split into hours, minutes and seconds and pushed to the view and the text fields. A
 * finish broadcast resets the mode. The time and running flag are restored from default shared
 * preferences in onResume, and the time is saved in onPause.
 */
package de.dravitra.nerdalarm;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.dravitra.nerdalarm.utilities.ScreenUtility;

public class TimerFragment extends Fragment {
    // countdown information for this activity
    private long visibleViewTime; // milliseconds

    /**
     * Drives the button icon; while INACTIVE a button press does nothing and leaves the icon
     * unchanged.
     */
    private TIMER_MODE timer_mode = TIMER_MODE.INACTIVE;
    /**
     * While true, touches on the clock view are not handled, so the time cannot be changed during
     * a countdown.
     */
    private boolean countdownRunning; // countdown service is currently running

    /**
     * Copied into clockView.chosenDrawMethod on every onResume.
     */
    public int drawMethod;

    public static final String TAG = "TimerFragment";

    // initial layout
    private int clockLayout;

    // custom countdown view
    private TimerView clockView;
    // countdown information
    private int[] displayValues;
    private TextView text_H;
    private TextView text_M;
    private TextView text_S;

    // control button
    private ImageView startButton;

    /**
     * Set in onAttach and cleared in onDetach, so start and stop calls rely on the fragment being
     * attached.
     */
    private TimerFragmentListener timerFragmentListener;

    public interface TimerFragmentListener {

        public void startCountdown(long finishTime);

        public void stopCountdown();

        public long[] sendTimerDetails();

    }

    /**
     * Touch release moves between INACTIVE and READY_TO_COUNTDOWN, the button toggles
     * COUNTING_DOWN and STOPPED, and the finish broadcast returns to INACTIVE.
     */
    public enum TIMER_MODE {
        INACTIVE, READY_TO_COUNTDOWN, COUNTING_DOWN, STOPPED
    }

    // factory constructor
    public static TimerFragment newInstance() {
        return new TimerFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The returned array holds the layout resource at index 0, the draw method at 1, and 1
            // at index 2 when a countdown is running.
            timerFragmentListener = (TimerFragmentListener) context;
            long[] chosenDetails = timerFragmentListener.sendTimerDetails();
            drawMethod = (int) chosenDetails[1];
            clockLayout = (int) chosenDetails[0];

            countdownRunning = chosenDetails[2] == 1;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement timerFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        timerFragmentListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        new ScreenUtility(getActivity());

        // timer view
        View v = inflater.inflate(clockLayout, container, false);

        startButton = (ImageView) v.findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onControlClick(v);
            }
        });

        text_H = (TextView) v.findViewById(R.id.text_H);
        text_M = (TextView) v.findViewById(R.id.text_M);
        text_S = (TextView) v.findViewById(R.id.text_S);

        // The inflated layout must contain a TimerView subclass under this id.
        clockView = (TimerView) v
                .findViewById(R.id.customView);

        return v;
    }

    // buttons
    private void onControlClick(View v) {

        // Any mode other than INACTIVE or COUNTING_DOWN, meaning READY_TO_COUNTDOWN or STOPPED,
        // starts a countdown with the currently shown time.
        if (v.getId() == R.id.startButton) {
            // 1. inactive state, do nothing
            if (timer_mode == TIMER_MODE.INACTIVE)
                return;
            // 2. counting down, stop
            if (timer_mode == TIMER_MODE.COUNTING_DOWN) {

                // stop
                timerFragmentListener.stopCountdown();
                timer_mode = TIMER_MODE.STOPPED;
                countdownRunning = false;
            }
            else {

                timer_mode = TIMER_MODE.COUNTING_DOWN;

                // Passes the displayed duration in milliseconds, taken from a touch selection, a
                // restored value or the last tick.
                timerFragmentListener.startCountdown(visibleViewTime);

                countdownRunning = true;
            }
        }
        updateButtonView(timer_mode);
    }

    private void updateButtonView(TIMER_MODE mode) {
        switch (mode) {
            case INACTIVE:
                startButton.setImageResource(R.drawable.ic_play_inactive);
                break;
            case READY_TO_COUNTDOWN:
                startButton.setImageResource(R.drawable.ic_play_active);
                break;
            case COUNTING_DOWN:
                startButton.setImageResource(R.drawable.ic_stop_active);
                break;
            case STOPPED:
                startButton.setImageResource(R.drawable.ic_play_active);
                break;
        }
    }

    // show chosen time beside digital clock, for helping user to set exact time
    @SuppressLint("DefaultLocale")
    private void showHelpTimedisplay(int[] values) {

        // TimerView.checkOrbit returns an empty array by default, so shorter arrays are ignored
        // instead of being indexed.
        if (values.length < 3)
            return;

        int hoursValue = values[0];
        int minutesValue = values[1];
        int secondsValue = values[2];

        // Pads to two digits, so 5 is shown as "05".
        text_H.setText(String.format("%02d", hoursValue));
        text_M.setText(String.format("%02d", minutesValue));
        text_S.setText(String.format("%02d", secondsValue));
    }

    private long convertForMillis() {
        // A selection that has not produced three values yields 0 milliseconds.
        if (displayValues.length < 3)
            return 0;
        int h, m, s;

        // For example, 1 h 2 m 3 s gives 3600000 + 120000 + 3000 = 3723000 ms.
        h = displayValues[0];
        m = displayValues[1];
        s = displayValues[2];

        // convert into milliseconds
        return (long) (h * 1000 * 3600) + (m * 1000 * 60) + (s * 1000);
    }

    private int[] convertForDisplay() {
        int h, m, s;
        // Each unit is taken from the whole time and the larger units are subtracted. For example,
        // 3723000 ms gives h = 1, m_temp = 62 so m = 2, and s_temp = 3723 so s = 3723 - 120 - 3600
        // = 3.
        h = (int) (visibleViewTime / (1000 * 3600));
        int m_temp = (int) (visibleViewTime / (1000 * 60));
        m = m_temp - h * 60;
        int s_temp = (int) (visibleViewTime / 1000);
        s = s_temp - m * 60 - h * 3600;

        return new int[]{h, m, s};
    }

    // Broadcastreceivers
    private BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra holds the remaining milliseconds and falls back to 0 when it is missing.
            visibleViewTime = intent.getLongExtra(
                    "countdown", 0);

            // convert time for display
            displayValues = convertForDisplay();

            // The clock view and the text fields are both refreshed on every tick.
            clockView.countItDown(displayValues);

            showHelpTimedisplay(displayValues);
        }
    };

    private BroadcastReceiver endReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reset activity for next countdown
            timer_mode = TIMER_MODE.INACTIVE;
            // Clearing the flag lets the clock view accept touches again for the next countdown.
            countdownRunning = false;
            updateButtonView(timer_mode);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // register the BroadcastReceivers
        getActivity()
                .registerReceiver(tickReceiver, new IntentFilter("de.dravitra.nerdalarm.countdown_receive"));
        // Both receivers are registered here and unregistered in onPause, so ticks are only
        // handled while the fragment is resumed.
        getActivity()
                .registerReceiver(endReceiver, new IntentFilter("de.dravitra.nerdalarm.countdown_finished"));

        // get sharedpreferences
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Restores the last shown time, so onResume can rebuild the display and choose the mode
        // from it.
        visibleViewTime = sharedPreferences.getLong("viewTime", 0);
        countdownRunning = sharedPreferences.getBoolean("countdownRunning", false);

        // get current screen density in order to scale graphics
        clockView.density = getActivity().getResources().getDisplayMetrics().density;

        // Touch handling is installed here rather than in onCreateView, so it is set again on each
        // resume.
        clockView.chosenDrawMethod = drawMethod;
        clockView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Returning false leaves the event unconsumed while counting down.
                if (countdownRunning)
                    return false;

                int x, y;

                x = (int) event.getX();
                y = (int) event.getY();

                switch (event.getAction()) {

                    // A press first lets the view pick the orbit under the finger, then reads the
                    // time it maps to.
                    case MotionEvent.ACTION_DOWN:

                        // check if user touched orbit and store it
                        clockView.chooseOrbit(new Point(x, y));
                        // help display
                        displayValues = clockView.checkOrbit(new Point(x, y));
                        showHelpTimedisplay(displayValues);

                        break;

                    case MotionEvent.ACTION_MOVE:
                        // dragging
                        // help display
                        displayValues = clockView.checkOrbit(new Point(x, y));
                        showHelpTimedisplay(displayValues);
                        break;

                    case MotionEvent.ACTION_UP:
                        // check if there is a timing set by user
                        // if yes, change timer_mode to READY_TO_COUNTDOWN
                        // else INACTIVE
                        timer_mode = TIMER_MODE.INACTIVE;
                        // The countdown becomes startable if any of hours, minutes or seconds is
                        // positive; all zeros or an empty array leave it INACTIVE.
                        for (int i : displayValues) {
                            // found a timing
                            if (i > 0) {
                                timer_mode = TIMER_MODE.READY_TO_COUNTDOWN;
                                break;
                            }
                        }
                        // store the chosen time
                        if (displayValues.length > 0) {
                            // An empty array from checkOrbit keeps the previous time instead of
                            // replacing it.
                            visibleViewTime = convertForMillis();
                        }

                        updateButtonView(timer_mode);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // The view is initialised with the restored time before the text fields show it.
        displayValues = convertForDisplay();

        // setup custom view
        clockView.init(getContext(), displayValues);
        showHelpTimedisplay(displayValues);

        // With no countdown running, the button is enabled only if a restored time above 0 exists.
        if (!countdownRunning) {
            // readyToCountdown only if anything displayed
            timer_mode = visibleViewTime > 0 ? TIMER_MODE.READY_TO_COUNTDOWN : TIMER_MODE.INACTIVE;
        }
        else {
            timer_mode = TIMER_MODE.COUNTING_DOWN;
            countdownRunning = true;
        }
        updateButtonView(timer_mode);
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregister BroadcastReceivers
        getActivity().unregisterReceiver(tickReceiver);
        getActivity().unregisterReceiver(endReceiver);

        // Only the shown time is written here; the running flag is read in onResume but is not
        // saved by this method.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

        editor.putLong("viewTime", visibleViewTime);

        editor.apply();
    }

    /**
     * Only delegates to the superclass and adds no behaviour.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
