package de.dravitra.nerdalarm.utilities;

import android.content.Context;
import android.os.PowerManager;

/**
 * holds a single wake lock for the app
 */
public abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Only one lock is held at a time; a held lock is released before it is replaced.
        if (wakeLock != null) wakeLock.release();

        //replace any previous lock with a new one
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "LocationManagerService");
        wakeLock.acquire();
    }

    public static void release() {
        // Safe to call repeatedly; null leaves nothing to release.
        if(wakeLock != null) wakeLock.release();
        wakeLock = null;
    }
}
