/*
 * Robolectric tests that drive the alarm screens end to end. They seed alarms straight into the
 * data source, start MainActivity, AlarmSetActivity or WakeUpActivity through ActivityController
 * and click their views. They then check the shadow AlarmManager, the posted notifications, the
 * started and stopped services and the stored rows. Shared helpers seed or read the table, bring
 * up the alarm page, toggle a row's switch and compute the time at which an alarm is expected to
 * fire. Each test takes its activities through pause, stop and destroy at the end.
 */
package de.dravitra.nerdalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import de.dravitra.nerdalarm.utilities.PlayService;
import de.dravitra.nerdalarm.utilities.alerts.AlertController;
import de.dravitra.nerdalarm.utilities.countdown.CountdownService;
import de.dravitra.nerdalarm.utilities.data.AlarmDataObject;
import de.dravitra.nerdalarm.utilities.data.AlarmListDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Alarm list, alarm editor, wake-up and alarm notifications. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets tests read and fire scheduled alarms without waiting for them.
     */
    private final ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Arguments come in threes (time, name, path), and each triple becomes a row whose sound is
     * always "Lied"; called with no arguments it only reads. It returns every stored row, e.g.
     * saved("14:05", "Arbeit", "/a.mp3") adds one row and returns all of them.
     */
    private List<AlarmDataObject> saved(String... timeNamePath) {
        AlarmListDataSource dataSource = new AlarmListDataSource(app);
        dataSource.open();
        for (int i = 0; i < timeNamePath.length; i += 3) {
            dataSource.createAlarmEntry(timeNamePath[i], timeNamePath[i + 1], "Lied", timeNamePath[i + 2]);
        }
        List<AlarmDataObject> entries = dataSource.getAllEntries();
        dataSource.close();
        return entries;
    }

    /**
     * Page 2 of the pager is the alarm list; idling the main looper lets the fragment build its
     * rows before the list is looked up.
     */
    private ListView alarmPage(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) activity.findViewById(R.id.alarmList);
    }

    /**
     * The switch is held pressed around the click, as it would be under a finger, and released
     * afterwards.
     */
    private static void flip(View row) {
        Switch switcher = (Switch) row.findViewById(R.id.switcher);
        switcher.setPressed(true);
        switcher.performClick();
        switcher.setPressed(false);
    }

    /**
     * Expected trigger time: today at hour:minute with the seconds set to 1, moved to the next day
     * if that is not later than now. Milliseconds keep their current value, so callers compare
     * with a 1000 ms tolerance. At 15:00, at(14, 5) gives tomorrow at 14:05:01.
     */
    private static long at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 1);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    @Test
    public void listSwitchesOneActiveAlarmAndLongPressDeletes() {
        // With the 24-hour setting off, the stored "14:05" is shown as "02:05 PM".
        MainScreenTest.clockSettings("format_24", false);
        saved("14:05", "Arbeit", "/sdcard/a.mp3", "06:30", "Sport", "/sdcard/b.mp3");
        ActivityController<MainActivity> controller = MainScreenTest.launch();
        ListView list = alarmPage(controller.get());
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("02:05 PM", ((TextView) first.findViewById(R.id.time)).getText().toString());
        assertEquals("Arbeit", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("Lied", ((TextView) first.findViewById(R.id.title)).getText().toString());

        flip(first);
        // Switching the first row on schedules it and posts one notification.
        assertEquals(at(14, 5), alarmManager.peekNextScheduledAlarm().triggerAtTime, 1000);
        assertEquals(1, notifications.getActiveNotifications().length);
        // Switching on the second row turns the first off: still one scheduled alarm and one
        // notification, and the stored active flags swap.
        flip(list.getChildAt(1));
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        assertEquals(at(6, 30), alarmManager.peekNextScheduledAlarm().triggerAtTime, 1000);
        assertEquals(1, notifications.getActiveNotifications().length);
        List<AlarmDataObject> entries = saved();
        assertFalse(entries.get(0).isActive());
        assertTrue(entries.get(1).isActive());

        // The long-press listener is called directly for row 1, the active alarm, and then the
        // confirmation dialog's positive button is pressed.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, saved().size());
        // Deleting the active alarm also removes its schedule and its notification.
        assertEquals(0, alarmManager.getScheduledAlarms().size());
        assertEquals(0, notifications.getActiveNotifications().length);

        // The add button is the second child of the list's parent.
        Button add = (Button) ((android.view.ViewGroup) list.getParent()).getChildAt(1);
        add.performClick();
        ShadowActivity.IntentForResult editor = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(AlarmSetActivity.class.getName(), editor.intent.getComponent().getClassName());
        // An editor intent without an "Entry" extra starts a new alarm.
        assertFalse(editor.intent.hasExtra("Entry"));
        controller.pause().stop().destroy();
    }

    @Test
    public void editorSavesNewAlarmsUpdatesEditedOnesAndSetsActiveOnesAgain() {
        ActivityController<AlarmSetActivity> controller = Robolectric.buildActivity(AlarmSetActivity.class).setup();
        AlarmSetActivity editor = controller.get();
        editor.findViewById(R.id.radio_music).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MusicListActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(editor).receiveResult(picker, AlarmSetActivity.RESULT_OK,
                new Intent().putExtra("Title", "Lied.mp3").putExtra("Url", "/sdcard/Music/Lied.mp3"));
        // Saving without a name shows the missing-name toast and leaves the editor open.
        editor.findViewById(R.id.save).performClick();
        assertEquals(editor.getString(R.string.alert_missing_entries_name), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.alarm_name)).setText("Arbeit");
        ((TimePicker) editor.findViewById(R.id.timePicker)).setHour(7);
        ((TimePicker) editor.findViewById(R.id.timePicker)).setMinute(5);
        editor.findViewById(R.id.save).performClick();
        assertTrue(editor.isFinishing());
        AlarmDataObject alarm = saved().get(0);
        assertEquals("07:05", alarm.getTime());
        assertEquals("Arbeit", alarm.getName());
        // The stored sound is the picked title without its ".mp3" extension.
        assertEquals("Lied", alarm.getSound());
        assertEquals("/sdcard/Music/Lied.mp3", alarm.getPath());
        controller.pause().stop().destroy();

        new AlertController(app).setAlert(alarm);
        ActivityController<MainActivity> main = MainScreenTest.launch();
        ListView list = alarmPage(main.get());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent edit = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Opening an alarm in the editor cancels its scheduled alarm until it is saved again.
        assertEquals(0, alarmManager.getScheduledAlarms().size());
        controller = Robolectric.buildActivity(AlarmSetActivity.class, edit).setup();
        assertEquals("Arbeit", ((EditText) controller.get().findViewById(R.id.alarm_name)).getText().toString());
        ((TimePicker) controller.get().findViewById(R.id.timePicker)).setHour(8);
        controller.get().findViewById(R.id.chooseSound).performClick();
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
                AlarmSetActivity.RESULT_OK, new Intent().putExtra("Title", "Neu.mp3").putExtra("Url", "/sdcard/Music/Neu.mp3"));
        // Recreating the activity checks that the new hour and sound survive a rotation.
        controller.recreate(); // the screen turns
        controller.get().findViewById(R.id.save).performClick();
        controller.pause().stop().destroy();
        List<AlarmDataObject> entries = saved();
        assertEquals(1, entries.size());
        assertEquals("08:05", entries.get(0).getTime());
        assertEquals("Neu", entries.get(0).getSound());
        assertEquals("/sdcard/Music/Neu.mp3", entries.get(0).getPath());
        // Saving an edited active alarm keeps it active and schedules it at its new time.
        assertTrue(entries.get(0).isActive());
        assertEquals(at(8, 5), alarmManager.peekNextScheduledAlarm().triggerAtTime, 1000);
        main.pause().stop().destroy();
    }

    @Test
    public void leavingTheEditorByTheBackKeyKeepsAnActiveAlarmOn() {
        new AlertController(app).setAlert(saved("14:05", "Arbeit", "/a.mp3").get(0));
        ActivityController<MainActivity> main = MainScreenTest.launch();
        ListView list = alarmPage(main.get());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The main activity is paused and stopped as if the editor covered it, so its resume later
        // reloads the list.
        main.pause().stop();
        ActivityController<AlarmSetActivity> editor = Robolectric.buildActivity(AlarmSetActivity.class,
                shadowOf(main.get()).getNextStartedActivityForResult().intent).setup();
        // Leaving by the back key must leave the alarm on, even though opening it in the editor
        // cancelled its schedule.
        editor.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(editor.get().isFinishing());
        editor.pause();
        // Restart and resume reload the list through onResume, so the switch shows the current
        // stored state.
        main.restart().resume();
        assertTrue(((Switch) alarmPage(main.get()).getChildAt(0).findViewById(R.id.switcher)).isChecked());
        assertEquals(at(14, 5), alarmManager.peekNextScheduledAlarm().triggerAtTime, 1000);
        assertEquals(1, notifications.getActiveNotifications().length);
        editor.stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void batteryHintShowsUntilTickedAwayAndLinksToHelp() {
        ActivityController<AlarmSetActivity> controller = Robolectric.buildActivity(AlarmSetActivity.class).setup();
        View hints = controller.get().findViewById(R.id.ll_hints);
        assertEquals(View.VISIBLE, hints.getVisibility());
        ((android.view.ViewGroup) hints).getChildAt(2).performClick();
        Intent help = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("TROUBLE", false));
        ((android.view.ViewGroup) hints).getChildAt(1).performClick();
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(AlarmSetActivity.class).setup();
        assertEquals(View.GONE, controller.get().findViewById(R.id.ll_hints).getVisibility());
        controller.pause().stop().destroy();
    }

    /**
     * Sets the alarm, fires its scheduled intent at once and expects WakeUpActivity to start with
     * the alarm's id, then builds that activity from the intent.
     */
    private ActivityController<WakeUpActivity> ring(AlarmDataObject alarm) {
        new AlertController(app).setAlert(alarm);
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent wakeUp = shadowOf(app).getNextStartedActivity();
        assertEquals(WakeUpActivity.class.getName(), wakeUp.getComponent().getClassName());
        assertEquals(alarm.getId(), wakeUp.getLongExtra("alarmId", -1));
        return Robolectric.buildActivity(WakeUpActivity.class, wakeUp).setup();
    }

    @Test
    public void alarmWakesPlaysItsSoundStopClearsAndSnoozeRingsAgain() throws Exception {
        // A real file makes the first alarm play its own path; the second alarm points to a path
        // with no file behind it.
        File sound = new File(app.getFilesDir(), "Hahn.3gp");
        sound.createNewFile();
        List<AlarmDataObject> alarms = saved("06:30", "Arbeit", sound.getPath(), "07:00", "Sport", "/weg.mp3");
        ActivityController<WakeUpActivity> controller = ring(alarms.get(0));
        assertNotNull(MainScreenTest.find(controller.get().findViewById(R.id.container), CustomView.class));
        // The first started service is skipped, so the next one read is the player with its PATH
        // extra.
        shadowOf(app).getNextStartedService(); // the autostop countdown
        assertEquals(sound.getPath(), shadowOf(app).getNextStartedService().getStringExtra("PATH"));

        controller.get().findViewById(R.id.button_stop).performClick();
        assertTrue(controller.get().isFinishing());
        // Stop turns the alarm off in the table, clears its notification and schedule, and stops
        // PlayService.
        assertFalse(saved().get(0).isActive());
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(0, alarmManager.getScheduledAlarms().size());
        assertEquals(PlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.pause().stop().destroy();

        app.getSharedPreferences(MainActivity.ALERT_SETTINGS_NAME, Context.MODE_PRIVATE).edit().putInt("pref_snooze", 5).commit();
        // Clearing the started services lets the second ring's services be read from the start
        // again.
        shadowOf(app).clearStartedServices();
        controller = ring(alarms.get(1));
        shadowOf(app).getNextStartedService();
        // With no file at its path, the second alarm plays the bundled coocoo sound instead.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.coocoo,
                shadowOf(app).getNextStartedService().getStringExtra("PATH"));
        controller.get().findViewById(R.id.button_snooze).performClick();
        assertTrue(controller.get().isFinishing());
        // With a snooze of 5 minutes, the alarm is set again 300000 ms from now, within a second.
        assertEquals(System.currentTimeMillis() + 5 * 60000, alarmManager.peekNextScheduledAlarm().triggerAtTime, 1000);
        controller.pause().stop().destroy();
    }

    @Test
    public void snoozeStopsTheAutostopCountdownToo() {
        ActivityController<WakeUpActivity> controller = ring(saved("06:30", "Arbeit", "/weg.mp3").get(0));
        controller.get().findViewById(R.id.button_snooze).performClick();
        List<String> stopped = new ArrayList<>();
        // Drains every stopped service so the check does not depend on the order in which they
        // stopped.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        assertTrue(stopped.toString(), stopped.contains(CountdownService.class.getName()));
        controller.pause().stop().destroy();
    }

    @Test
    public void notificationShowsTheAlarmTimeIn24Or12Hours() {
        AlarmDataObject alarm = saved("14:05", "Arbeit", "/a.mp3").get(0);
        new AlertController(app).setAlert(alarm);
        // With no clock setting stored, the notification shows the time as stored, in 24-hour
        // form.
        StatusBarNotification posted = notifications.getActiveNotifications()[0];
        assertEquals(app.getString(R.string.notify_text) + " 14:05",
                shadowOf(posted.getNotification()).getContentText().toString());

        MainScreenTest.clockSettings("format_24", false);
        // Setting the alarm again replaces its notification, which now uses the 12-hour form.
        new AlertController(app).setAlert(alarm);
        posted = notifications.getActiveNotifications()[0];
        assertEquals(app.getString(R.string.notify_text) + " 02:05 PM",
                shadowOf(posted.getNotification()).getContentText().toString());
    }
}
