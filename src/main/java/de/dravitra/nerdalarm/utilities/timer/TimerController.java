package de.dravitra.nerdalarm.utilities.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.dravitra.nerdalarm.MainActivity;
import de.dravitra.nerdalarm.TimeOutActivity;
import de.dravitra.nerdalarm.utilities.alerts.NotificationUtil;

import java.util.Date;

/**
 * Hands a running countdown to the AlarmManager, so that TimeOutActivity opens at its end while
 * the app is away, and shows the timer notification meanwhile.
 */
public class TimerController {

    private static final String TAG = "TimerController";
    /**
     * Request code and notification id of the timer; alarm ids start at 1.
     */
    private static final int TIMER_ID = 0;
    private final Context context;

    public TimerController(Context context) {
        this.context = context;
    }

    /**
     * Schedules the end of the countdown
     *
     * @param time wall-clock time in milliseconds at which the countdown ends
     */
    public void startTimer(long time) {
        Intent intent = new Intent(context, TimeOutActivity.class);
        PendingIntent timeoutIntent = PendingIntent.getActivity(context, TIMER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, timeoutIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, timeoutIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, timeoutIntent);
        }

        Intent notifyIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingNotifyIntent = PendingIntent.getActivity(context, TIMER_ID, notifyIntent, 0);
        NotificationUtil.setTimerNotification(context, new Date(time), TIMER_ID, true, pendingNotifyIntent);
    }

    /**
     * Removes the scheduled end and the timer notification.
     */
    public void cancelTimer() {
        Intent intent = new Intent(context, TimeOutActivity.class);
        PendingIntent timeoutIntent = PendingIntent.getActivity(context, TIMER_ID, intent, PendingIntent.FLAG_NO_CREATE);
        if (timeoutIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(timeoutIntent);
            timeoutIntent.cancel();
        }

        NotificationUtil.setTimerNotification(context, null, TIMER_ID, false, null);
    }
}
