/*
 * Lets the user edit the alarm clock and timer preferences, and writes every change straight back
 * to shared preferences with no separate save step. onCreate reads the stored clock and timer
 * styles into activeClockView and activeTimerView. These fields are shared by initImageViews, the
 * style dialog and the two change handlers, so they must be set before initImageViews runs. Each
 * check box, radio group and seek bar is first filled from its stored value and only then gets its
 * listener. Values go to three files: ClockSettingsFile holds the styles and the 24-hour flag,
 * AlertSettingsFile holds snooze, autostop and volume, and TimerSettingsFile holds the timer sound
 * and timer autostop.
 */
package de.dravitra.nerdalarm;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * This activity enables the user to configure some prefs for the alarm clock.
 */
public class SettingsActivity extends AppCompatActivity {


    public static final String TAG = "SettingsActivity";
    private ImageView clockButton;
    private ImageView timerButton;
    /**
     * Style key of the alarm clock view. The only values written are analog1, analog2, binary1 and
     * binary2, set by onClockPrefChanged; analog1 is used when nothing is stored yet.
     */
    private String activeClockView;
    /**
     * Style key of the timer view, with the same four values written by onTimerPrefChanged;
     * analog2 is used when nothing is stored yet.
     */
    private String activeTimerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //read prefs
        SharedPreferences prefs = getSharedPreferences("ClockSettingsFile", MODE_PRIVATE);
        activeClockView = prefs.getString("pref_clock_key", "analog1");
        // The analog2 default matches the default TimeOutActivity uses when it reads
        // pref_timer_key, so an unset preference shows the same style here and on the timeout
        // screen.
        activeTimerView = prefs.getString("pref_timer_key", "analog2");

        boolean format24 = prefs.getBoolean("format_24", true);


        clockButton = (ImageView) findViewById(R.id.iv_clock);
        clockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current style and this view's id. The dialog compares the id against
                // clockButton's id to decide which preference a choice updates.
                showRadioButtonDialog(activeClockView, clockButton.getId());
            }
        });

        timerButton = (ImageView) findViewById(R.id.iv_timer);
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRadioButtonDialog(activeTimerView, timerButton.getId());
            }
        });

        // Must run after both style fields are read and both image views are found, because it
        // switches on the fields and sets images on the views.
        initImageViews();

        CheckBox cb_24 = (CheckBox) findViewById(R.id.checkbox_24);
        // The stored value is set before the listener is attached, so restoring it does not
        // trigger a write.
        cb_24.setChecked(format24);


        cb_24.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences sp_24 = getSharedPreferences("ClockSettingsFile", MODE_PRIVATE);
                // Every toggle rewrites format_24 at once; apply() stores it asynchronously.
                sp_24.edit().putBoolean("format_24", isChecked).apply();
            }
        });


        // Each init method opens its own preference file and wires its own views, so their order
        // does not matter.
        initAlertSettings();
        initTimerSettings();
        initVolumeSettings();

        Intent intent = getIntent();
        // Callers can pass the boolean extra TIMER to land on the timer section; without it the
        // scroll view stays at the top.
        if (intent.getBooleanExtra("TIMER", false)) {
            final ScrollView sView = (ScrollView) findViewById(R.id.scrollview);
            final View timerDivider = findViewById(R.id.timerpart);
            // Posted so it runs after layout, when timerDivider.getTop() returns a real position;
            // read directly in onCreate it would still be 0.
            sView.post(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator scroller = ObjectAnimator.ofInt(sView, "scrollY", timerDivider.getTop());
                    // Waits 800 ms, then animates scrollY to the divider's top over another 800
                    // ms.
                    scroller.setStartDelay(800);
                    scroller.setDuration(800);
                    scroller.start();

                }
            });

        }

    }

    /**
     * Volume is stored as the raw bar progress, default 30. TimeOutActivity reads the same
     * pref_volume key and treats it as a percentage of the music stream's maximum.
     */
    private void initVolumeSettings() {

        final SharedPreferences alertPrefs = getSharedPreferences("AlertSettingsFile", MODE_PRIVATE);

        int volume = alertPrefs.getInt("pref_volume", 30);

        final TextView tv_volume = (TextView) findViewById(R.id.tv_volume);
        tv_volume.setText(String.format(getString(R.string.pref_volume_summary), volume));

        final SeekBar bar = (SeekBar) findViewById(R.id.volumeBar);
        bar.setProgress(volume);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the drag; nothing is stored until the touch ends.
                tv_volume.setText(String.format(getString(R.string.pref_volume_summary), progress));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Writes once per drag, when the finger lifts, using the bar's final progress. A
                // programmatic setProgress never reaches this callback, so it stores nothing.
                alertPrefs.edit().putInt("pref_volume", bar.getProgress()).apply();
            }
        });
    }

    /**
     * The timer sound is kept as an index from 0 to 2, and the timer autostop with a +10 offset
     * between bar and storage. Both live in TimerSettingsFile, where TimeOutActivity reads them.
     */
    private void initTimerSettings() {

        final SharedPreferences timerPrefs = getSharedPreferences("TimerSettingsFile", MODE_PRIVATE);


        int autostopTimer = timerPrefs.getInt("pref_autostop_timer", 30);
        int soundTimer = timerPrefs.getInt("pref_sound_timer", 1);

        Log.d(TAG, "initTimerSettings: " + soundTimer);

        final RadioGroup rg_sounds = (RadioGroup) findViewById(R.id.rg_timersound);
        final RadioButton rb_0 = (RadioButton) findViewById(R.id.rb_timersound_0);
        final RadioButton rb_1 = (RadioButton) findViewById(R.id.rb_timersound_1);
        final RadioButton rb_2 = (RadioButton) findViewById(R.id.rb_timersound_2);

        // Any stored value other than 0 or 1 checks the third button, so an out-of-range value
        // shows as sound 2.
        switch (soundTimer) {
            case 0:
                rb_0.setChecked(true);
                break;
            case 1:
                rb_1.setChecked(true);
                break;
            default:
                rb_2.setChecked(true);
                break;

        }

        // Maps the checked button back to its index. Any id other than the first two buttons is
        // stored as 2, which mirrors the default branch above.
        rg_sounds.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == rb_0.getId()) {
                    timerPrefs.edit().putInt("pref_sound_timer", 0).apply();
                } else if (checkedId == rb_1.getId()) {
                    timerPrefs.edit().putInt("pref_sound_timer", 1).apply();
                } else {
                    timerPrefs.edit().putInt("pref_sound_timer", 2).apply();
                }
            }
        });

        final TextView tv_timerStop = (TextView) findViewById(R.id.tv_stopAlert_timer);
        tv_timerStop.setText(String.format(getString(R.string.pref_timerstop_summary), autostopTimer));

        final SeekBar bar = (SeekBar) findViewById(R.id.alarmStopBar_timer);
        // the stored value is the bar progress plus 10
        bar.setProgress(autostopTimer - 10);
        // With the default 30 the bar starts at 20. Dragging to progress 0 shows and stores 10, so
        // 10 is the lowest value this bar can produce.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // progress is the callback's local copy, so adding 10 changes only the label value
                // and never the bar itself.
                progress += 10;
                tv_timerStop.setText(String.format(getString(R.string.pref_timerstop_summary), progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The offset is added again here because the bar still holds the unshifted
                // progress.
                timerPrefs.edit().putInt("pref_autostop_timer", bar.getProgress() + 10).apply();
            }
        });


    }


    /**
     * Reads snooze and autostop from AlertSettingsFile and wires two offset seek bars, following
     * the same pattern as the timer bar: update the label while dragging, store on release.
     */
    private void initAlertSettings() {

        final SharedPreferences alertPrefs = getSharedPreferences("AlertSettingsFile", MODE_PRIVATE);

        int snooze = alertPrefs.getInt("pref_snooze", 8);
        alertPrefs.getInt("pref_volume", 30);
        int autostop = alertPrefs.getInt("pref_autostop", 30);


        final TextView tv_snooze = (TextView) findViewById(R.id.tv_snooze);
        tv_snooze.setText(String.format(getString(R.string.pref_snooze_summary), snooze));
        final SeekBar bar = (SeekBar) findViewById(R.id.snoozeBar);
        // the stored value is the bar progress plus 1
        bar.setProgress(snooze - 1);
        // The default 8 puts the bar at 7. Progress 0 shows and stores 1, so the stored snooze
        // never drops below 1.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress += 1;
                tv_snooze.setText(String.format(getString(R.string.pref_snooze_summary), progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Adding 1 undoes the offset subtracted when the bar was filled, so storing and
                // reloading returns the same number.
                alertPrefs.edit().putInt("pref_snooze", bar.getProgress() + 1).apply();
            }
        });


        final TextView tv_autostop = (TextView) findViewById(R.id.tv_stopAlert);
        tv_autostop.setText(String.format(getString(R.string.pref_alarmstop_summary), autostop));
        final SeekBar alarmStopBar = (SeekBar) findViewById(R.id.alarmStopBar);
        // the stored value is the bar progress plus 10
        alarmStopBar.setProgress(autostop - 10);
        // Uses the same mapping as the timer autostop: a stored 30 becomes progress 20, and
        // progress 0 becomes 10.
        alarmStopBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress += 10;
                tv_autostop.setText(String.format(getString(R.string.pref_alarmstop_summary), progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                alertPrefs.edit().putInt("pref_autostop", alarmStopBar.getProgress() + 10).apply();
            }
        });
    }

    /**
     * A style string outside the four cases matches nothing, and the image view keeps whatever
     * image the layout gave it.
     */
    private void initImageViews() {


        switch (activeClockView) {

            case "analog1":
                clockButton.setImageResource(R.drawable.radio_analog1);
                break;
            case "analog2":
                clockButton.setImageResource(R.drawable.radio_analog2);
                break;
            case "binary1":
                clockButton.setImageResource(R.drawable.radio_binary1);
                break;
            case "binary2":
                clockButton.setImageResource(R.drawable.radio_binary2);
                break;
        }


        switch (activeTimerView) {
            case "analog1":
                timerButton.setImageResource(R.drawable.radio_analog1);
                break;
            case "analog2":
                timerButton.setImageResource(R.drawable.radio_analog2);
                break;
            case "binary1":
                timerButton.setImageResource(R.drawable.radio_binary1);
                break;
            case "binary2":
                timerButton.setImageResource(R.drawable.radio_binary2);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Starts MainActivity explicitly and finishes this activity, then plays the slide-right
        // animation. overridePendingTransition takes effect only when called right after
        // startActivity or finish.
        startActivity(new Intent(this, MainActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled, but every item returns true and is reported as consumed.
        switch (item.getItemId()) {
// Respond to the action bar's Up/Home button
            case android.R.id.home:
                super.onBackPressed();
                // Leaves through the same path as onBackPressed, so Up and Back both end in
                // MainActivity with the same animation.
                startActivity(new Intent(this, MainActivity.class));
                finish();
                overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
                super.onBackPressed();
                break;
        }
        return true;
    }


    /**
     * Builds a new dialog on every click. activeView only marks the current choice, and callerId
     * routes the pick to the clock or timer handler.
     */
    private void showRadioButtonDialog(String activeView, final int callerId) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the layout's own drawing is visible around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_clock_radio);

        dialog.show();

        RadioGroup group = (RadioGroup) dialog.findViewById(R.id.rg_analog);
        final RadioGroup binaryGroup = (RadioGroup) dialog.findViewById(R.id.rg_binary);

        // Both groups route the same way. A check in either group saves the choice and closes the
        // dialog at once, so each dialog accepts a single pick.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // callerId was captured from the clicked view, so any id other than clockButton's
                // is treated as the timer.
                if (callerId == clockButton.getId()) {
                    onClockPrefChanged(checkedId);
                } else {
                    onTimerPrefChanged(checkedId);
                }
                dialog.cancel();

            }
        });

        binaryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (callerId == clockButton.getId()) {
                    onClockPrefChanged(checkedId);
                } else {
                    onTimerPrefChanged(checkedId);
                }
                dialog.cancel();

            }
        });


        RadioButton rb_analog1 = (RadioButton) dialog.findViewById(R.id.rb_analog1);
        RadioButton rb_analog2 = (RadioButton) dialog.findViewById(R.id.rb_analog2);
        RadioButton rb_binary1 = (RadioButton) dialog.findViewById(R.id.rb_binary1);
        RadioButton rb_binary2 = (RadioButton) dialog.findViewById(R.id.rb_binary2);

        // The code here checks no button. It only gives the active style's button the colorOff
        // background as a marker, so picking that same style still fires onCheckedChanged and
        // rewrites the same value.
        switch (activeView) {

            case "analog1":
                rb_analog1.setBackgroundColor(getResources().getColor(R.color.colorOff));
                break;
            case "analog2":
                rb_analog2.setBackgroundColor(getResources().getColor(R.color.colorOff));
                break;
            case "binary1":
                rb_binary1.setBackgroundColor(getResources().getColor(R.color.colorOff));
                break;
            case "binary2":
                rb_binary2.setBackgroundColor(getResources().getColor(R.color.colorOff));
                break;

        }


    }

    /**
     * Stores the chosen timer style in ClockSettingsFile and updates activeTimerView, so the next
     * dialog marks the new choice. It also swaps timerButton's image to match. An id outside the
     * four radio buttons matches no case and changes nothing.
     */
    private void onTimerPrefChanged(int checkedId) {

        SharedPreferences sharedPrefs = getSharedPreferences("ClockSettingsFile", MODE_PRIVATE);

        switch (checkedId) {

            case R.id.rb_analog1:
                sharedPrefs.edit().putString("pref_timer_key", "analog1").apply();
                activeTimerView = "analog1";
                timerButton.setImageResource(R.drawable.radio_analog1);
                break;

            case R.id.rb_analog2:
                sharedPrefs.edit().putString("pref_timer_key", "analog2").apply();
                activeTimerView = "analog2";
                timerButton.setImageResource(R.drawable.radio_analog2);
                break;

            case R.id.rb_binary1:
                sharedPrefs.edit().putString("pref_timer_key", "binary1").apply();
                activeTimerView = "binary1";
                timerButton.setImageResource(R.drawable.radio_binary1);
                break;

            case R.id.rb_binary2:
                sharedPrefs.edit().putString("pref_timer_key", "binary2").apply();
                activeTimerView = "binary2";
                timerButton.setImageResource(R.drawable.radio_binary2);
                break;
        }

    }

    /**
     * called when a radiobutton in a alarm clock view prefs dialog has been clicked
     *
     * @param checkedId
     */
    private void onClockPrefChanged(int checkedId) {

        // Works like onTimerPrefChanged, but for pref_clock_key, activeClockView and clockButton.
        // Both handlers write the same file under different keys, so their case lists must stay in
        // step with initImageViews.
        SharedPreferences sharedPrefs = getSharedPreferences("ClockSettingsFile", MODE_PRIVATE);

        switch (checkedId) {

            case R.id.rb_analog1:
                sharedPrefs.edit().putString("pref_clock_key", "analog1").apply();
                activeClockView = "analog1";
                clockButton.setImageResource(R.drawable.radio_analog1);
                break;

            case R.id.rb_analog2:
                sharedPrefs.edit().putString("pref_clock_key", "analog2").apply();
                activeClockView = "analog2";
                clockButton.setImageResource(R.drawable.radio_analog2);
                break;

            case R.id.rb_binary1:
                sharedPrefs.edit().putString("pref_clock_key", "binary1").apply();
                activeClockView = "binary1";
                clockButton.setImageResource(R.drawable.radio_binary1);
                break;

            case R.id.rb_binary2:
                sharedPrefs.edit().putString("pref_clock_key", "binary2").apply();
                activeClockView = "binary2";
                clockButton.setImageResource(R.drawable.radio_binary2);
                break;
        }

    }


}
