package de.dravitra.nerdalarm.utilities.countdown;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

/**
 * Runs one countdown and reports the remaining milliseconds by broadcast each second, then a
 * finished broadcast.
 */
public class CountdownService extends Service {

    public final static String COUNTDOWN_RECEIVE = "de.dravitra.nerdalarm.countdown_receive";
    public final static String COUNTDOWN_FINISHED = "de.dravitra.nerdalarm.countdown_finished";
    public final static String TAG = "CountdownService";

    /**
     * One intent is reused for every tick; only its "countdown" extra changes.
     */
    Intent timerCountdownIntent = new Intent(COUNTDOWN_RECEIVE);
    CountDownTimer cdt = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //this data should be passed from intent to service
        init(intent.getLongExtra("time", 1));
        // The countdown is not restarted if the system kills the service.
        return START_NOT_STICKY;
    }

    private void init(long time_in_milli) {
        // A new start replaces a running countdown.
        if (cdt != null) {
            cdt.cancel();
        }
        //this block is to start time
        cdt = new CountDownTimer(time_in_milli, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                timerCountdownIntent.putExtra("countdown", millisUntilFinished);
                sendBroadcast(timerCountdownIntent);
            }

            @Override
            public void onFinish() {
                // Sends an explicit zero so listeners see the end even if the last tick came above
                // zero.
                timerCountdownIntent.putExtra("countdown", 0L);
                sendBroadcast(timerCountdownIntent);

                //then send a final signal telling the counter has finished
                Intent finishedIntent = new Intent(COUNTDOWN_FINISHED);
                sendBroadcast(finishedIntent);

                // Stopping here leads to onDestroy, where the timer is cancelled.
                stopSelf();
            }
        };
        cdt.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        //returning null is ok because we can send broadcast via intent
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cdt.cancel();
    }
}
