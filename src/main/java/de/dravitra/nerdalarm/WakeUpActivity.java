package de.dravitra.nerdalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import de.dravitra.nerdalarm.utilities.PlayService;
import de.dravitra.nerdalarm.utilities.WakeLocker;
import de.dravitra.nerdalarm.utilities.alerts.AlertController;
import de.dravitra.nerdalarm.utilities.countdown.CountdownService;
import de.dravitra.nerdalarm.utilities.data.AlarmDataObject;
import de.dravitra.nerdalarm.utilities.data.AlarmListDataSource;

import java.io.File;
import java.util.List;

public class WakeUpActivity extends AppCompatActivity
		implements ClockFragment.ClockFragmentListener {

	private AlertController controller;

	private AlarmDataObject alarmEntry;
	private List<AlarmDataObject> alarmList;
	private int defaultRingermode;
	private long alarmId;
	/* ************************************************
	 * onCreate()
	 * ************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wake_up);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				// prevent screen from falling asleep
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				// dismiss default keyguard
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				// dismiss custom keyguard
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// choose clock face
		SharedPreferences sharedPreferences = getSharedPreferences(
				"ClockSettingsFile", MODE_PRIVATE);
		sharedPreferences.getString("pref_clock_key",
				"analog1");
		// get preferences from Settings menu
		SharedPreferences sharedPreferencesAlerts = getSharedPreferences(
				"AlertSettingsFile", MODE_PRIVATE);
		// determine snooze time
		int snoozetime = sharedPreferencesAlerts.getInt("pref_snooze", 8);
		// determine general volume
		float volume = sharedPreferencesAlerts.getInt("pref_volume", 30);
		// determine autostop time
		int autostoptime = sharedPreferencesAlerts.getInt(
				"pref_autostop", 30);
		// start countdown for possible stop
		long millis = (long) autostoptime * 60 * 1000;
		// Starts the autostop timer; when CountdownService broadcasts countdown_finished,
		// onStopEverything ends the alarm. Example: autostop 30 gives 1800000 ms.
		startCountdown(millis); // start autostop countdown
		// check if volume can be changed
		takeCareForVolume(volume);

		// open alarm entry database
		Intent intent = getIntent();
		alarmId = intent.getLongExtra("alarmId", -1);
		AlarmListDataSource dataSource = new AlarmListDataSource(getApplicationContext());
		dataSource.open();
		// get all alarms from database
		alarmList = dataSource.getAllEntries();
		dataSource.close();
		// find the specific alarm responsible for the current wakeup
		for (AlarmDataObject entry : alarmList) {
			// Ids are compared against -1 when the intent carried no alarmId, so no entry matches
			// and alarmEntry stays null.
			if (entry.getId() == alarmId) {
				alarmEntry = entry;
				break;
			} else
				alarmEntry = null;
		}

		// controller to cancel or snooze the chosen alarm entry
		controller = new AlertController(this);

		Button btn_stop = (Button) findViewById(R.id.button_stop); // stop the alarm
		btn_stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStopEverything();
			}
		});
		final Button btn_snooze = (Button) findViewById(R.id.button_snooze); // snooze
		btn_snooze.setText(String.format(getString(R.string.snooze_wakeup), snoozetime));
		btn_snooze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Releases wake lock, sound, autostop countdown and window flags before scheduling
				// the snooze, so the device can sleep until the next alert.
				WakeLocker.release();
				releasePlayer();
				releaseCountdown();
				btn_snooze.setVisibility(View.INVISIBLE);
				clearFlags();

				// start new alarm timer for the same alarm entry
				controller.snoozeOn(alarmEntry);
				finish();
			}
		});

		// Fragment part
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Bundle args = new Bundle();
		// These args are never attached to the fragment; visibility is passed through
		// clockIsVisible instead.
		args.putBoolean("is_visible", true);
		ClockFragment clockFragment = ClockFragment.newInstance();
		clockFragment.clockIsVisible = true;
		ft.replace(R.id.container, clockFragment);
		ft.commit();
	}

    /* ************************************************
     * onResume()
     * ************************************************/

	@Override
	protected void onResume() {
		super.onResume();

		// BroadcastReceivers
		registerReceiver(countdownFinishedReceiver, new IntentFilter(
				"de.dravitra.nerdalarm.countdown_finished"));
	}

	private void startCountdown(long time) {
		// send Intent to CountdownService
		Intent countdownIntent = new Intent(WakeUpActivity.this,
				CountdownService.class);
		countdownIntent.putExtra("time", time);
		startService(countdownIntent);
	}

	private void playAudioFile(String ringtonePath) {
		// fallback audiofile path
		String defaultPath;

		File tmp_sound = new File(ringtonePath);

		// no path available of audiofile
		if (!tmp_sound.exists()) {
			// take chosen alarm sound from settings
			SharedPreferences sharedPreferences = getSharedPreferences(
					"TimerSettingsFile", MODE_PRIVATE);
			int sound = sharedPreferences.getInt("pref_sound_timer", 1);

			int defaultSoundId;
			switch (sound) {
				case 0:
					defaultSoundId = R.raw.cock;
					break;
				case 1:
					defaultSoundId = R.raw.coocoo;
					break;
				case 2:
					defaultSoundId = R.raw.trainwhistle;
					break;
				default:
					defaultSoundId = R.raw.coocoo;
					break;
			}
			// Builds a resource URI for the bundled sound; setting 0, 1, 2 select a sound,
			// anything else falls back to the setting-1 sound.
			defaultPath = "android.resource://" + getPackageName() + "/"
					+ defaultSoundId;
			ringtonePath = defaultPath;
		}

		// Looping is set even when playback is already running; the service is started only once.
		PlayService.looped = true;
		if (PlayService.isStarted)
			return;
		Intent playIntent = new Intent(WakeUpActivity.this,
				PlayService.class);
		playIntent.putExtra("PATH", ringtonePath);
		startService(playIntent);
	}

	private void takeCareForVolume(float volume_percent) {
		// checks if current system volume is less than "volume" and if
		// so, sets it to "volume"
		int currentVolume, maxVolume;
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		currentVolume = am != null ? am
				.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;

		maxVolume = am != null ? am
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0;

		// Volume preference is a percentage of the stream maximum. Example: 30 with maximum 15
		// gives 4.5, set as 4; it is only raised, never lowered.
		float volume = (volume_percent / 100) * maxVolume;
		if (currentVolume < volume) {
			// Reached only when currentVolume < volume, which needs maxVolume > 0, so am is
			// non-null here.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volume, 0);
		}
	}

	// stop playback service
	private void releasePlayer() {
		stopService(new Intent(WakeUpActivity.this, PlayService.class));
	}

	private void releaseCountdown() {
		stopService(new Intent(WakeUpActivity.this, CountdownService.class));
	}

	// either STOP has been pressed or auto stop reached
	private void onStopEverything() {
		controller.cancelAlert(alarmEntry);
		releasePlayer(); // stop Mediaplayer
		releaseCountdown(); // don't need to autostop anymore
		clearFlags(); // clear window flags set in onCreate
		WakeLocker.release();
		finish();
	}

	private void clearFlags() {
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
						// prevent screen from falling asleep
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						// dismiss default keyguard
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						// dismiss custom keyguard
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	/*
	 * Broadcast receivers
	 */
	private final BroadcastReceiver countdownFinishedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// shut down everything when auto stop reached
			onStopEverything();
		}
	};

	/* ************************************************
	 * onPause()
	 * ************************************************/
	@Override
	protected void onPause() {
		super.onPause();

		// Paired with registration in onResume; autostop is only handled while the activity is in
		// the foreground.
		unregisterReceiver(countdownFinishedReceiver);
	}

	@Override
	public int[] sendClockDetails() {

		// play ringtone
		if (alarmEntry != null) {
			String ringtonePath = alarmEntry.getPath();
			playAudioFile(ringtonePath);
		}

		// choose clock face
		SharedPreferences sharedPreferences = getSharedPreferences(
				"ClockSettingsFile", MODE_PRIVATE);
		String pref_clock = sharedPreferences.getString("pref_clock_key",
				"analog1");

		int code = 0;
		// Maps the clock-face preference to a layout and draw method; unknown values fall back to
		// the analog layout with method 1.
		switch (pref_clock) {
			case "analog1":
				code = 0;
				break;
			case "analog2":
				code = 1;
				break;
			case "binary1":
				code = 2;
				break;
			case "binary2":
				code = 3;
				break;
			default:
				code = -1;
				break;
		}

		switch (code) {
			case 0: // analog 1
				return new int[]{R.layout.fragment_analog,
						1};
			case 1: // analog 2
				return new int[]{R.layout.fragment_analog,
						2};
			case 2: // binary 1
				return new int[]{R.layout.fragment_binary,
						1};
			case 3: // binary 2
				return new int[]{R.layout.fragment_binary,
						2};
		}
		// default (analog1)
		return new int[]{R.layout.fragment_analog, 1};

	}
}
