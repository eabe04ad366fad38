package de.dravitra.nerdalarm.utilities.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import de.dravitra.nerdalarm.MainActivity;
import de.dravitra.nerdalarm.utilities.data.AlarmDataObject;
import de.dravitra.nerdalarm.utilities.data.AlarmListDataSource;

import java.util.Calendar;

/**
 * Schedules, snoozes and cancels alarm broadcasts; the alarm id is the request code for both the
 * receiver and the notification pending intents, so one pending intent per alarm.
 */
public class AlertController {

    private static final String TAG = "AlertController";
    private final Context context;
    private AlertController alertController;

    public AlertController(Context context) {
        this.context = context;
    }

    /**
     * Gets the alarm from database and sets up for alert
     *
     * @param alarm the alarm to activate
     */
    public void setAlert(AlarmDataObject alarm) {
        //get current alarm from db and set active as true
        AlarmListDataSource alarmListDataSource = new AlarmListDataSource(context);
        alarmListDataSource.open();
        // Marks the row active and reads it back, so the time used below is the stored one rather
        // than the passed object's.
        AlarmDataObject alarmDataObject = alarmListDataSource.updateState(alarm.getId(), true);
        alarmListDataSource.close();

        //Get time from alarm object
        String[] timeArray = alarmDataObject.getTime().split(":");
        //create instance of current calendar
        Calendar alarmCal = Calendar.getInstance();
        //set alarm time to calendar
        alarmCal.set(Calendar.SECOND, 1);
        // Time is stored as "HH:mm"; for "07:30" hour is 7 and minute 30, with seconds fixed at 1.
        alarmCal.set(Calendar.MINUTE, Integer.parseInt(timeArray[1]));
        alarmCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeArray[0]));

        // Adds 1 day to the alarm if the set time is not after the current time
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());
        // A time equal to or before now moves to tomorrow: at 08:00, an alarm for 07:30 fires the
        // next day at 07:30:01.
        if (currentTime.getTimeInMillis() >= alarmCal.getTimeInMillis()) {
            alarmCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Sets up the alert for the computed time
        startAlert(alarmCal, alarmDataObject);
    }

    /**
     * Sets the alarm with start time and id of alarm
     *
     * @param calendar        time the alarm goes off
     * @param alarmDataObject the alarm
     */
    private void startAlert(Calendar calendar, AlarmDataObject alarmDataObject) {

        // creates intent for broadcast receiver
        Intent intent = new Intent(context, AlertReceiver.class);
        // The receiver reads this id and passes it on to the wake-up screen.
        intent.putExtra("alarmId", alarmDataObject.getId());

        // creates pending intent and sets it as FLAG_UPDATE_CURRENT to update if manipulated
        PendingIntent alertIntent = PendingIntent.getBroadcast(context, (int) alarmDataObject.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock time; newer APIs are needed for exact
        // delivery and delivery while idle.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alertIntent);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alertIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alertIntent);
        }

        // creates intent for notify action
        Intent notifyIntent = new Intent(context, MainActivity.class);
        // creates pending intent for notification
        PendingIntent pendingNotifyIntent = PendingIntent.getActivity(context, (int) alarmDataObject.getId(), notifyIntent, 0);

        // dispatches notification using NotificationUtil utility class
        NotificationUtil.setNotification(context, calendar.getTime(), (int) alarmDataObject.getId(), true, pendingNotifyIntent);
    }

    /**
     * Reschedules the same alarm for now plus the snooze minutes (default 8), replacing any
     * pending broadcast for this id; the database state is left as it is.
     */
    public void snoozeOn(AlarmDataObject alarmDataObject) {
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());

        //Get snooze time from shared_pref
        SharedPreferences sharedPreferences = context.getSharedPreferences("AlertSettingsFile", Context.MODE_PRIVATE);
        int snoozeTime = sharedPreferences.getInt("pref_snooze", 8);

        currentTime.add(Calendar.MINUTE, snoozeTime);

        startAlert(currentTime, alarmDataObject);
    }

    /**
     * Clears the active flag, then removes the scheduled broadcast, the notification's pending
     * intent and the notification itself.
     */
    public void cancelAlert(AlarmDataObject alarmDataObject) {
        //get current alarm from db and set active as false
        AlarmListDataSource alarmListDataSource = new AlarmListDataSource(context);
        alarmListDataSource.open();
        AlarmDataObject storedAlarm = alarmListDataSource.updateState(alarmDataObject.getId(), false);
        alarmListDataSource.close();

        //creates intent for broadcast receiver
        Intent intent = new Intent(context, AlertReceiver.class);
        // The intent has to match the scheduled one for the lookup below to find it; extras do not
        // count in that match.
        intent.putExtra("alarmId", storedAlarm.getId());

        //looks up the pending intent from broadcast receiver
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) storedAlarm.getId(), intent, PendingIntent.FLAG_NO_CREATE //returns null if no matching pending intent exists
        );
        //check whether there's a pending intent
        if(pendingIntent != null) {
            //cancel the pending intent
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling at both the alarm manager and the pending intent stops the broadcast and
            // also frees the token.
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }

        //create intent for notification pending intent
        Intent notifyIntent = new Intent(context, MainActivity.class);
        //create pending intent for canceling the notification
        PendingIntent pendingNotifyIntent = PendingIntent.getActivity(context, (int) storedAlarm.getId(), notifyIntent, PendingIntent.FLAG_NO_CREATE);
        //check whether there's a pending intent
        if(pendingNotifyIntent != null) {
            //cancel the pending intent
            pendingNotifyIntent.cancel();
        }

        //delete the notification from notification bar
        NotificationUtil.setNotification(context, null, (int) storedAlarm.getId(), false, null);
    }

}
