/*
 * Shows a three-page swipe screen (timer, clock, alarm list) and serves as the callback target for
 * those fragments. It also hands a running countdown between CountdownService and a
 * TimerController alarm. While the activity is in front, the service's tick broadcasts keep
 * countdownTime current. On a real pause (not a rotation), the service is stopped and an alarm is
 * scheduled for now plus the remaining time, recorded as "timerAlarmInitTime" and "alarmSet" in
 * the default preferences. onResume reverses this: it recomputes the remaining time, cancels the
 * alarm and restarts the service. The current page is saved in ClockSettingsFile on stop and
 * before opening AlarmSetActivity, and restored in onResume.
 */
package de.dravitra.nerdalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.dravitra.nerdalarm.utilities.alerts.AlertController;
import de.dravitra.nerdalarm.utilities.countdown.CountdownService;
import de.dravitra.nerdalarm.utilities.data.AlarmDataObject;
import de.dravitra.nerdalarm.utilities.timer.TimerController;

import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements AlarmListFragment.AlarmSetListener, ClockFragment.ClockFragmentListener, TimerFragment.TimerFragmentListener {
  /**
   * Clears the running state in the field and in the default preferences ("countdownSet" and
   * "running" set to 0, "countdownRunning" false) before opening TimeOutActivity. Because the
   * field is cleared, sendTimerDetails reports the timer as stopped and onPause schedules no
   * alarm.
   */
  private final BroadcastReceiver countdownFinishedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      countdownRunning = false;
      SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
      preferences.putLong("countdownSet", 0L);
      preferences.putLong("running", 0L);
      preferences.putBoolean("countdownRunning", false);
      preferences.apply();
      Intent intentTimeout = new Intent(getApplication(), TimeOutActivity.class);
      startActivity(intentTimeout);
    }
  };
  /**
   * Each tick carries the remaining milliseconds under "countdown". initTimerAlarm uses this value
   * on pause and onSaveInstanceState keeps it across rotation. A tick without the extra sets it to
   * 0.
   */
  private final BroadcastReceiver tickReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      countdownTime = intent.getLongExtra("countdown", 0);
    }
  };
  private static final String TAG = "MainActivity";
  private static final int NUM_PAGES = 3;
  private static final int REQ_SETTINGS = 123;
  private static final int REQ_SET_ALERT = 124;
  public static final String CLOCK_SETTINGS_NAME = "ClockSettingsFile";
  public static final String TIMER_SETTINGS_NAME = "TimerSettingsFile";
  public static final String ALERT_SETTINGS_NAME = "AlertSettingsFile";
  private SharedPreferences preferences;
  private SharedPreferences.Editor editor;
  private String timerPref;
  private String clockPref;
  /**
   * Page index read from ClockSettingsFile in onResume; the default 1 is the clock page.
   */
  private int activePage;
  private ViewPager viewPager;
  /**
   * Mirrors the "countdownRunning" default preference. It is set by startCountdown, stopCountdown
   * and the finished receiver, reloaded in onResume, and in onPause decides whether a background
   * alarm must be scheduled.
   */
  private boolean countdownRunning;
  /**
   * Remaining countdown in milliseconds: updated by ticks, restored after rotation, and recomputed
   * in onResume from the stored alarm time.
   */
  private long countdownTime;

  @SuppressWarnings("ConstantConditions")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_screen_slide);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    preferences = getPreferences(MODE_PRIVATE);

    // May queue the intro dialog before the pager is built, via openIntroDialog.
    checkFirstRun();

    // After a rotation the remaining time counts until the next tick brings a new one.
    if (savedInstanceState != null) {
      countdownTime = savedInstanceState.getLong("countdownTime");
    }

    viewPager = (ViewPager) findViewById(R.id.pager);
    // Fragment order here (timer 0, clock 1, alarm list 2) must match the indices in
    // chooseActionbarTitle and the "TIMER" check in onOptionsItemSelected.
    PagerAdapter pagerAdapter = new MyScreenSlideAdapter(getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        // Keeps the title in step with swipes; onResume sets it separately for the restored page.
        getSupportActionBar().setTitle(chooseActionbarTitle(position));
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  /**
   * Shows the intro dialog when the "version_code" stored in MyPrefsFile is missing (-1) or lower
   * than the hard-coded 4, then stores 4. Example: a saved 3 shows the dialog and becomes 4, and
   * the next start returns early on 4 == 4. A saved 5 shows nothing but is overwritten with 4.
   */
  private void checkFirstRun() {
    final String PREFS_NAME = "MyPrefsFile";
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    int currentVersionCode = 4;
    int savedVersionCode = settings.getInt("version_code", -1);

    if (currentVersionCode == savedVersionCode) {
      return;
    }

    if (savedVersionCode == -1) {
      openIntroDialog();
    } else if (currentVersionCode > savedVersionCode) {
      //show update hints dialog
      openIntroDialog();
    }
    settings.edit().putInt("version_code", currentVersionCode).apply();
  }

  /**
   * The "first_dialog" tag check stops a second copy being added while one is already attached.
   * commitAllowingStateLoss lets the commit go ahead even after the activity state has been saved.
   */
  private void openIntroDialog() {
    if (getSupportFragmentManager().findFragmentByTag("first_dialog") != null) {
      return;
    }
    HintFirstRunFragment dialog = new HintFirstRunFragment();
    FragmentManager manager = getSupportFragmentManager();
    FragmentTransaction transaction = manager.beginTransaction();
    transaction.add(dialog, "first_dialog");
    transaction.commitAllowingStateLoss();
  }

  /**
   * Stores the pager's current index as "activePage", which onResume reads back, so the same page
   * shows on return.
   */
  private void updateSettingsFile() {
    ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
    SharedPreferences sharedPref = getSharedPreferences(CLOCK_SETTINGS_NAME, MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putInt("activePage", viewPager.getCurrentItem());
    editor.apply();
  }

  @Override
  protected void onResume() {
    super.onResume();

    //register receiver
    registerReceiver(countdownFinishedReceiver, new IntentFilter("de.dravitra.nerdalarm.countdown_finished"));
    registerReceiver(tickReceiver, new IntentFilter("de.dravitra.nerdalarm.countdown_receive"));

    SharedPreferences sharedPref = getSharedPreferences(CLOCK_SETTINGS_NAME, MODE_PRIVATE);
    // With no stored value, the clock page opens.
    activePage = sharedPref.getInt("activePage", 1);
    viewPager.setCurrentItem(activePage);
    getSupportActionBar().setTitle(chooseActionbarTitle(activePage));

    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    countdownRunning = sharedPreferences.getBoolean("countdownRunning", false);
    final boolean alarmSet = sharedPreferences.getBoolean("alarmSet", false);
    // An absolute wall-clock time in milliseconds, written by initTimerAlarm.
    final long time = sharedPreferences.getLong("timerAlarmInitTime", 0);

    // alarmSet means the countdown was handed to an alarm when the activity left the screen.
    // Example: an alarm due at 10:05:00 and a resume at 10:03:30 give countdownTime 90000, so the
    // alarm is cancelled and the service restarts with 90000. If the time has already passed
    // (countdownTime <= 0), nothing restarts.
    if(alarmSet) {
      countdownTime = time - Calendar.getInstance().getTimeInMillis();
      if (countdownTime > 0) {
        //stop timer alarm if there is a time to be saved
        TimerController timerController = new TimerController(this);
        timerController.cancelTimer();
        startCountdown(countdownTime);
      }

      // Cleared in both branches so the same stored alarm is not restored on a later resume.
      SharedPreferences.Editor preferences = sharedPreferences.edit();
      preferences.putBoolean("alarmSet", false);
      preferences.apply();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @SuppressWarnings("ConstantConditions")
  private static boolean compareCurrentWithStoredVersionCode(Context ctx, SharedPreferences prefs, String prefsKey) throws PackageManager.NameNotFoundException {
    boolean result = true;    //Return true if versionCode not changed or false if versionCode changed
    int currentVersionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
    if (prefs.getInt(prefsKey, -1) != currentVersionCode) {
      result = false;
      // update the last known version code
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt(prefsKey, currentVersionCode);
      editor.apply();
    }
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      // The "TIMER" extra is added only when the timer page (index 0) is showing; this activity
      // finishes after launching the next one.
      Intent intent = new Intent(this, SettingsActivity.class);
      if (viewPager.getCurrentItem() == 0) {
        intent.putExtra("TIMER", true);
      }
      startActivity(intent);
      finish();
      overridePendingTransition(R.anim.slide_left_in, 0);
    }

    if (id == R.id.action_help) {
      Intent intent = new Intent(this, HelpActivity.class);
      startActivity(intent);
      finish();
      overridePendingTransition(R.anim.slide_left_in, 0);
    }

    return super.onOptionsItemSelected(item);
  }

  public void onFABClick(View view) {
    // The floating button opens AlarmSetActivity for a new alarm, with no "Entry" extra.
    onLeaveToAlarmSettings();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pairs with the registrations in onResume.
    unregisterReceiver(countdownFinishedReceiver);
    unregisterReceiver(tickReceiver);

    // During rotation the service keeps running and countdownTime travels in the saved state. Only
    // a real exit hands the countdown to an alarm.
    if (countdownRunning && !isChangingConfigurations()) {
      initTimerAlarm();
    }
  }

  /**
   * Stops the service, which also clears countdownRunning, then schedules the alarm at now plus
   * the last remaining time. Example: 45000 ms left at 12:00:00 gives an alarm at 12:00:45. That
   * time is stored with alarmSet true for onResume.
   */
  private void initTimerAlarm() {
    stopCountdown();

    long time = Calendar.getInstance().getTimeInMillis() + countdownTime;
    TimerController timerController = new TimerController(this);
    timerController.startTimer(time);

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor prefEditor = preferences.edit();
    prefEditor.putLong("timerAlarmInitTime", time);
    prefEditor.putBoolean("alarmSet", true);
    prefEditor.apply();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreate when the activity is recreated.
    outState.putLong("countdownTime", countdownTime);
  }

  @Override
  protected void onStop() {
    super.onStop();
    updateSettingsFile();
  }

  @Override
  public void onBackPressed() {
    // Back finishes the activity directly instead of using the default handling; onKeyDown does
    // the same for the back key.
    finish();

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Cancels the entry's scheduled alert first if it is active, then passes the entry as "Entry"
   * and requests a result with REQ_SET_ALERT.
   */
  @Override
  public void onLeaveToAlarmSettings(AlarmDataObject entry) {
    updateSettingsFile();
    if (entry.isActive()) {
      AlertController alertController = new AlertController(this);
      alertController.cancelAlert(entry);
    }
    Intent intent = new Intent(this, AlarmSetActivity.class);
    intent.putExtra("Entry", entry);
    startActivityForResult(intent, REQ_SET_ALERT);
    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
  }

  @Override
  public void onLeaveToAlarmSettings() {
    updateSettingsFile();
    Intent intent = new Intent(this, AlarmSetActivity.class);
    startActivityForResult(intent, REQ_SET_ALERT);
    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
  }

  /**
   * Maps "pref_clock_key" (default "analog1") to {layout, face}: analog1 and analog2 use the
   * analog layout with faces 1 and 2, and binary1 and binary2 use the binary layout. Any unknown
   * string leaves switchParam at 0, which gives analog face 1. Example: "binary2" yields
   * {fragment_binary, 2}.
   */
  @Override
  public int[] sendClockDetails() {

    SharedPreferences sharedPref = getSharedPreferences(CLOCK_SETTINGS_NAME, MODE_PRIVATE);
    clockPref = sharedPref.getString("pref_clock_key", "analog1");
    int layoutResource;
    int face;

    int switchParam = 0;
    switch (clockPref) {
      case "analog1":
        switchParam = 0;
        break;
      case "analog2":
        switchParam = 1;
        break;
      case "binary1":
        switchParam = 2;
        break;
      case "binary2":
        switchParam = 3;
        break;
    }
    switch (switchParam) {
      case 0:
        layoutResource = R.layout.fragment_analog;
        face = 1;
        break;
      case 1:
        layoutResource = R.layout.fragment_analog;
        face = 2;
        break;
      case 2:
        layoutResource = R.layout.fragment_binary;
        face = 1;
        break;
      case 3:
        layoutResource = R.layout.fragment_binary;
        face = 2;
        break;
      default:
        layoutResource = R.layout.fragment_analog;
        face = 1;
        break;
    }
    return new int[]{layoutResource, face};
  }

  /**
   * Same mapping using the timer layouts, but the default key "analog2" yields
   * {fragment_analog_timer, 2}. A third element is 1 when the countdown is running, otherwise 0.
   * Everything is returned as longs, so the layout ids are widened.
   */
  @Override
  public long[] sendTimerDetails() {
    SharedPreferences sharedPref = getSharedPreferences(CLOCK_SETTINGS_NAME, MODE_PRIVATE);
    timerPref = sharedPref.getString("pref_timer_key", "analog2");
    int layoutResource;
    int face;

    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    final long timerSet = sharedPreferences.getLong("countdownSet", 0);
    long running = 0;
    if (countdownRunning) running = 1;

    int switchParam = 0;
    switch (timerPref) {
      case "analog1":
        switchParam = 0;
        break;
      case "analog2":
        switchParam = 1;
        break;
      case "binary1":
        switchParam = 2;
        break;
      case "binary2":
        switchParam = 3;
        break;
    }

    switch (switchParam) {
      case 0:
        layoutResource = R.layout.fragment_analog_timer;
        face = 1;
        break;
      case 1:
        layoutResource = R.layout.fragment_analog_timer;
        face = 2;
        break;
      case 2:
        layoutResource = R.layout.fragment_binary_timer;
        face = 1;
        break;
      case 3:
        layoutResource = R.layout.fragment_binary_timer;
        face = 2;
        break;
      default:
        layoutResource = R.layout.fragment_analog_timer;
        face = 1;
        break;
    }
    return new long[]{layoutResource, face, running};
  }

  /**
   * Records the start wall time and the initial duration in TimerSettingsFile, starts the service
   * with the "time" extra, and marks the countdown running in both the field and the preferences
   * so onPause will hand it over.
   */
  @Override
  public void startCountdown(long time) {
    SharedPreferences.Editor prefEditor = getSharedPreferences(TIMER_SETTINGS_NAME, MODE_PRIVATE).edit();
    prefEditor.putLong("initialTime", Calendar.getInstance().getTimeInMillis());
    prefEditor.putLong("initialCountdownTime", time).apply();

    Intent countdown = new Intent(this, CountdownService.class);
    countdown.putExtra("time", time);
    startService(countdown);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor preferences = prefs.edit();
    preferences.putBoolean("countdownRunning", true);
    preferences.apply();
    countdownRunning = true;
  }

  /**
   * Leaves countdownTime untouched, so initTimerAlarm can still use the last tick value after
   * calling this.
   */
  @Override
  public void stopCountdown() {
    Intent timerService = new Intent(this, CountdownService.class);
    stopService(timerService);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor preferences = prefs.edit();
    preferences.putBoolean("countdownRunning", false);
    preferences.apply();
    countdownRunning = false;
  }

  /**
   * Indices 0 to 2 give the timer, clock and alert labels; any other index gives label_default.
   */
  private int chooseActionbarTitle(int page) {
    int res = R.string.label_default;

    switch (page) {
      case 0:
        res = R.string.label_timer;
        break;
      case 1:
        res = R.string.label_clock;
        break;
      case 2:
        res = R.string.label_alert;
        break;
    }

    return res;
  }

  /**
   * instantiateItem overwrites the array slot with the fragment the FragmentManager actually
   * attaches. After recreation this can be a restored instance rather than the one built in the
   * constructor, so getFragment returns the live page.
   */
  protected class MyScreenSlideAdapter extends FragmentPagerAdapter {
    private final Fragment[] fragments = new Fragment[NUM_PAGES];

    MyScreenSlideAdapter(FragmentManager fm) {
      super(fm);
      fragments[0] = TimerFragment.newInstance();
      fragments[1] = ClockFragment.newInstance();
      fragments[2] = AlarmListFragment.newInstance();
    }

    @Override
    public Fragment getItem(int position) {
      return fragments[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      fragments[position] = fragment;
      return fragment;
    }

    public Fragment getFragment(int position) {
      return fragments[position];
    }

    @Override
    public int getCount() {
      return NUM_PAGES;
    }

  }

}
