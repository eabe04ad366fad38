/*
 * Runs the timeout screen: it appears over the lock screen, plays the chosen timer sound and shows
 * a changing clock until the user stops it. onCreate reads the timer, alert and clock preferences,
 * raises the music stream volume if it is too low, starts CountdownService with the autostop time
 * and adds TimeOutFragment, then starts PlayService. Each time the window gains focus, the
 * fragment's random display starts and the timer state in default preferences is reset. A tap in
 * the fragment or the back key calls onStopEverything, which stops both services, releases the
 * wake lock and clears the window flags. The end of the autostop countdown, heard while the screen
 * is in front, stops everything too.
 */
package de.dravitra.nerdalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import de.dravitra.nerdalarm.utilities.PlayService;
import de.dravitra.nerdalarm.utilities.WakeLocker;
import de.dravitra.nerdalarm.utilities.countdown.CountdownService;
import de.dravitra.nerdalarm.utilities.timer.TimerController;

public class TimeOutActivity extends AppCompatActivity implements TimeOutFragment.OnTimeoutClickListener {


    private boolean silentPref;
    private int defaultRingermode;
    /**
     * Raw resource id of the sound, chosen in onCreate from pref_sound_timer.
     */
    private int songID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_out);
        // Lets the window appear over the keyguard, dismiss it, switch the display on and keep it
        // on. onStopEverything clears exactly this set of flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        //Get prefs set in SettingsActivity.
        SharedPreferences prefs = getSharedPreferences("TimerSettingsFile", MODE_PRIVATE);
        SharedPreferences alertPrefs = getSharedPreferences("AlertSettingsFile", MODE_PRIVATE);
        // Read as an int but held as a float, so the division by 100 in takeCareForVolume keeps
        // its fraction.
        float volume = alertPrefs.getInt("pref_volume", 30);
        int autostop = prefs.getInt("pref_autostop_timer", 30);
        int soundStyle = prefs.getInt("pref_sound_timer", 1);
        String style = getSharedPreferences("ClockSettingsFile", MODE_PRIVATE).getString("pref_timer_key", "analog2");

        // A style string outside the four cases leaves clockStyle at 0 and drawStyle at 1.
        int clockStyle = 0;
        // The draw style is 1 for analog1 and binary1 and 2 for analog2 and binary2; the layout
        // depends only on analog versus binary.
        int drawStyle = 1;

        switch (style) {
            case "analog1":
                clockStyle = R.layout.fragment_analogtimeout;
                break;
            case "analog2":
                clockStyle = R.layout.fragment_analogtimeout;
                drawStyle = 2;
                break;
            case "binary1":
                clockStyle = R.layout.fragment_binarytimeout;
                break;
            case "binary2":
                clockStyle = R.layout.fragment_binarytimeout;
                drawStyle = 2;
                break;
        }

        // The indexes match the three radio buttons in SettingsActivity. Any other value falls
        // back to the same sound as index 1.
        switch (soundStyle) {
            case 0:
                songID = R.raw.cock;
                break;
            case 1:
                songID = R.raw.coocoo;
                break;
            case 2:
                songID = R.raw.trainwhistle;
                break;
            default:
                songID = R.raw.coocoo;
                break;
        }

        takeCareForVolume(volume);
        // Converts minutes to milliseconds: the default 30 gives 1,800,000. The long literal makes
        // the last multiplication, and so the result, a long.
        startCountdown(autostop * 60 * 1000L);
        buildFragment(savedInstanceState, clockStyle, drawStyle, songID);
    }

    private void startCountdown(long time) {

        Intent intent = new Intent(this, CountdownService.class);
        intent.putExtra("time", time);
        startService(intent);
    }

    /**
     * On first creation, adds a new fragment under the tag timeout, with the layout id and draw
     * style as its arguments. After recreation the fragment manager has already restored the
     * fragment, so it is only looked up by that tag, which onWindowFocusChanged also uses.
     */
    private void buildFragment(final Bundle savedInstanceState, int clockStyle, int drawStyle, int songId) {

        Fragment fragment;

        if (savedInstanceState == null) {
            fragment = new TimeOutFragment();
            Bundle bundle = new Bundle();
            bundle.putIntArray("clockView", new int[]{clockStyle, drawStyle});
            fragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment, "timeout")
                    .commit();

        } else {
            fragment = getSupportFragmentManager().findFragmentByTag("timeout");
        }

        // Runs on both paths; playAudioFile sends no start intent while PlayService.isStarted is
        // true.
        playAudioFile("android.resource://" + getPackageName() + "/" + songId);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus gain, not just the first. Each time, it starts the fragment's random
        // display, cancels the timer and clears the timer keys.
        if (hasFocus) {
            TimeOutFragment frag = (TimeOutFragment) this.getSupportFragmentManager().findFragmentByTag("timeout");
            if (frag != null) {
                frag.initRandomClock();
            }

            TimerController tc = new TimerController(this);
            tc.cancelTimer();

            // These keys live in the default shared preferences, a different store from the named
            // files read in onCreate.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("countdownRunning", false);
            editor.putLong("timerAlarmInitTime", 0L);
            editor.putLong("viewTime", 0L);
            editor.putBoolean("alarmSet", false);
            editor.apply();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(countdownFinishedReceiver, new IntentFilter("de.dravitra.nerdalarm.countdown_finished"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(countdownFinishedReceiver);
    }

    /**
     * Autostop: shuts everything down when the countdown started in onCreate ends.
     */
    private final BroadcastReceiver countdownFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStopEverything();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onBackPressed() {
        onStopEverything();
        super.onBackPressed();
    }


    private void playAudioFile(String audioFile) {

        // Set before the isStarted check, so it is true even when no new start intent is sent.
        PlayService.looped = true;

        if (PlayService.isStarted) {
            return;
        }
        Intent mediaService = new Intent(this, PlayService.class);
        mediaService.putExtra("PATH", audioFile);
        startService(mediaService);
    }


    /**
     * Manage the sound volume of the user, based on the prefs set in SettingsActivity
     *
     * @param percVolume
     */
    private void takeCareForVolume(float percVolume) {

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Both stay 0 when there is no AudioManager; the target then also becomes 0, and the
        // setStreamVolume branch is never reached.
        float streamVolumeCurrent = 0;
        float streamVolumeMax = 0;

        if (audioManager != null) {
            streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        if (audioManager != null) {
            streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        // For example, a stored 30 and a stream maximum of 15 give 4.5. With a current volume of 3
        // the stream is set to 4, because the cast truncates.
        float volume = (percVolume / 100) * streamVolumeMax;

        // Only ever raises the volume and leaves a louder setting alone. Flags 0 means no volume
        // UI is shown.
        if (streamVolumeCurrent < volume) {

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volume,
                    0);
        }
    }

    private void releasePlayer() {
        Intent mediaService = new Intent(this, PlayService.class);
        stopService(mediaService);
    }

    private void releaseCountdown() {

        Intent countdownService = new Intent(this, CountdownService.class);
        stopService(countdownService);

    }

    /**
     * Callback on click in Fragment
     */
    @Override
    public void onTimeoutClick() {
        onStopEverything();

    }

    /**
     * Releases the wake lock, stops the sound and countdown services, clears the flags set in
     * onCreate, and then finishes.
     */
    private void onStopEverything() {

        WakeLocker.release();
        releasePlayer();
        releaseCountdown();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        finish();
    }
}
