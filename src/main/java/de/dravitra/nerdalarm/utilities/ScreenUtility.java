/*
 * Captures the display density once, in the constructor, from the activity's default display;
 * getDensity returns the stored value without reading the display again.
 */
package de.dravitra.nerdalarm.utilities;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Reads the metrics of the activity's display.
 */
public class ScreenUtility {

    private final float density;

    public ScreenUtility(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        density = outMetrics.density;
    }

    public float getDensity() {
        return density;
    }
}
