/*
 * Runs when the alarm broadcast scheduled by AlertController fires: it takes a wake lock, then
 * opens WakeUpActivity and passes on the incoming "alarmbytes" and "alarmId" extras, with -1 when
 * the id is missing.
 */
package de.dravitra.nerdalarm.utilities.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.dravitra.nerdalarm.WakeUpActivity;
import de.dravitra.nerdalarm.utilities.WakeLocker;

public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WakeLocker.acquire(context);

        Intent myIntent = new Intent(context, WakeUpActivity.class);
        myIntent.putExtra("alarmbytes", intent.getByteArrayExtra("alarmbytes"));
        myIntent.putExtra("alarmId", intent.getLongExtra("alarmId", -1));
        // A BroadcastReceiver context is not an activity, so the activity can only be started in a
        // new task.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }
}
