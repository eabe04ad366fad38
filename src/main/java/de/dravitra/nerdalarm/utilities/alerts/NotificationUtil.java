package de.dravitra.nerdalarm.utilities.alerts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import de.dravitra.nerdalarm.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Posts and removes the ongoing notifications for alarms ("channel-01") and timers ("channel-02").
 */
public class NotificationUtil {

    private static final String TAG = "NotificationUtil";

    /**
     * Creates the notification appropriate to the alarm time
     *
     * @param context           - app context
     * @param notifyTime        - alarm time shown in the notification
     * @param notifyId          - for the notification
     * @param active            - true to add notification, false to remove it
     * @param pendingNotifyIntent - the pending intent that brings the user to
     *                            the corresponding alarm
     */
    public static void setNotification(Context context, Date notifyTime, int notifyId, boolean active, PendingIntent pendingNotifyIntent) {

        // create date from shared prefs
        SharedPreferences sharedPref = context.getSharedPreferences("ClockSettingsFile", Context.MODE_PRIVATE);
        // The clock setting picks 24-hour "14:05" or 12-hour "02:05 PM"; default is 24-hour.
        boolean format24 = sharedPref.getBoolean("format_24", true);
        SimpleDateFormat notifyDateFormat;
        if (format24) {
            notifyDateFormat = new SimpleDateFormat("HH:mm");
        } else {
            notifyDateFormat = new SimpleDateFormat("hh:mm a");
        }
        // create notification manager
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // for newer Android version notifications need to be delivered through a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create a channel
            NotificationChannel channel = new NotificationChannel("channel-01", "Alert Channel", NotificationManager.IMPORTANCE_HIGH);
            // create the channel
            mNotifyMgr.createNotificationChannel(channel);
        }
       // build the notification
        if (active) {
            // get the alarm time as string to display in content text
            String notifyDateString = notifyDateFormat.format(notifyTime);
            String notifyTitle = context.getResources().getString(R.string.notify_title);
            String notifyText = context.getResources().getString(R.string.notify_text);
            // creates notification builder with the generated channel id
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, "channel-01")
                            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                            .setContentTitle(notifyTitle)
                            .setContentText(notifyText + " " + notifyDateString) //appends time to text
                            .setAutoCancel(false) //clicking on notification does not cancel it
                            .setContentIntent(pendingNotifyIntent);

            // send notification
            mNotifyMgr.notify(notifyId, mBuilder.build());
        } else {
            //stop the notification
            mNotifyMgr.cancel(notifyId);
        }
    }

    /**
     * Shows the timer's start and end times read from the timer settings; notifyTime is not used
     * here.
     */
    public static void setTimerNotification(Context context, Date notifyTime, int notifyId, boolean active, PendingIntent pendingNotifyIntent) {
        // create the start- and endtime
        SharedPreferences sharedPref = context.getSharedPreferences("TimerSettingsFile", Context.MODE_PRIVATE);
        // Both values are epoch/duration milliseconds; with no stored values both are 0, so start
        // and end show the same time.
        long initialTime = sharedPref.getLong("initialTime", 0);
        long countdownTime = sharedPref.getLong("initialCountdownTime", 0);
        SimpleDateFormat notifyDateFormat;
        SharedPreferences sharedClockPref = context.getSharedPreferences("ClockSettingsFile", Context.MODE_PRIVATE);
        if (sharedClockPref.getBoolean("format_24", true)) {
            notifyDateFormat = new SimpleDateFormat("HH:mm");
        } else {
            notifyDateFormat = new SimpleDateFormat("hh:mm a");
        }

        // create notification manager
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // for newer Android version notifications need to be delivered through a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create a channel
            NotificationChannel channel = new NotificationChannel("channel-02", "Timer Channel", NotificationManager.IMPORTANCE_HIGH);
            // create the channel
            mNotifyMgr.createNotificationChannel(channel);
        }

        // build the notification
        if (active) {
            // get the timer start and end time as strings to display in content text
            String notifyDateStart = notifyDateFormat.format(initialTime);
            // End time is start plus duration, e.g. 10:00 plus 900000 ms gives 10:15.
            String notifyDateEnd = notifyDateFormat.format(initialTime + countdownTime);

            String notifyTitle = context.getString(R.string.notify_timer_title);
            // The string resource takes start and end as its two format arguments, in that order.
            String notifyText = String.format(context.getString(R.string.notify_timer_text), notifyDateStart, notifyDateEnd);
            // creates notification builder with the generated channel id
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, "channel-02")
                            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                            .setContentTitle(notifyTitle)
                            .setContentText(notifyText)
                            .setAutoCancel(false) //clicking on notification does not cancel it
                            .setContentIntent(pendingNotifyIntent);

            // send notification
            if (mNotifyMgr != null) {
                mNotifyMgr.notify(notifyId, mBuilder.build());
            }
        } else {
            //stop the notification
            if (mNotifyMgr != null) {
                mNotifyMgr.cancel(notifyId);
            }
        }
    }
}
