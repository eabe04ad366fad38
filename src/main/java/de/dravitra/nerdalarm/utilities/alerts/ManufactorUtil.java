package de.dravitra.nerdalarm.utilities.alerts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Finds the settings screen with which some device makers keep apps, and so their alarms, from
 * being stopped in the background.
 */
public class ManufactorUtil {

    private static final String TAG = "ManufactorUtil";

    /**
     * Maker (lower case) and the package and activity of its screen.
     */
    private static final String[][] MANUFACTOR_SCREENS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"asus", "com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
            {"samsung", "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"}
    };

    /**
     * @return the intent of this maker's screen, or null if the maker is not known to stop apps
     * or its screen is not on the device
     */
    public static Intent getManufactor(Context context) {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        for (String[] screen : MANUFACTOR_SCREENS) {
            if (manufacturer.equals(screen[0])) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(screen[1], screen[2]));
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    return intent;
                }
            }
        }
        return null;
    }
}
