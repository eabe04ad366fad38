/*
 * Robolectric tests of the main screen and its clock faces. Preferences are written before launch,
 * the activity is started and settled on the main looper, and the resulting view tree is searched
 * for the clock view. Faces are checked by drawing the view into a bitmap and counting runs of
 * coloured pixels along a row, since the clock draws on its own thread and a frame may come late.
 */
package de.dravitra.nerdalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Main screen and clock faces. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Idling the main looper runs the work posted during setup, so the pager and its fragments
     * exist when the test looks for them.
     */
    static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Writes to the clock preferences; a Boolean is stored as a boolean and anything else as a
     * string. commit writes synchronously, so the next launch reads the new value.
     */
    static void clockSettings(String key, Object value) {
        android.content.SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.CLOCK_SETTINGS_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /**
     * Depth-first search starting with the root itself; returns the first view of the type, or
     * null if there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view as the window shows it, once its drawing thread has posted a frame. */
    static Bitmap picture(View view) throws InterruptedException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Retries up to 40 times, 50 ms apart (about two seconds), until something coloured shows.
        // The first check sees an empty bitmap, so at least one draw always happens, and the
        // bitmap is returned even if it never shows anything.
        for (int tries = 0; tries < 40 && !drawn(bitmap); tries++) {
            Thread.sleep(50);
            // Erasing first keeps the pixels of an earlier try from counting in this one.
            bitmap.eraseColor(Color.TRANSPARENT);
            view.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    static boolean drawn(Bitmap bitmap) {
        // Only every second row is checked.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            if (countRuns(bitmap, y) > 0) return true;
        }
        return false;
    }

    /** Number of runs of coloured (not black, not empty) pixels along row y. */
    static int countRuns(Bitmap bitmap, int y) {
        int runs = 0;
        boolean inRun = false;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int pixel = bitmap.getPixel(x, y);
            // A pixel counts only if it is not transparent and its RGB part is not zero, so opaque
            // black 0xFF000000 does not count but 0xFFFF0000 does.
            boolean coloured = Color.alpha(pixel) > 0 && (pixel & 0xFFFFFF) != 0;
            // A run is counted where a coloured pixel follows an uncoloured one: coloured,
            // coloured, black, coloured gives 2.
            if (coloured && !inRun) runs++;
            inRun = coloured;
        }
        return runs;
    }

    @Test
    public void introOnceTitleFollowsPageAndPageIsRemembered() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // The intro dialog shows on the first launch only; the second launch finds no fragment
        // with that tag.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("first_dialog"));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals(activity.getString(R.string.label_alert), activity.getSupportActionBar().getTitle());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        assertEquals(activity.getString(R.string.label_timer), activity.getSupportActionBar().getTitle());
        controller.pause().stop().destroy();

        controller = launch();
        activity = controller.get();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("first_dialog"));
        // The page left open last time, here page 0, is shown again with its title.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(activity.getString(R.string.label_timer), activity.getSupportActionBar().getTitle());
        controller.pause().stop().destroy();
    }

    @Test
    public void clockStyleGivesItsViewAndDrawMethodAndTheFaceIsDrawn() throws Exception {
        // Each row gives the stored style, the clock view class expected and its draw method.
        Object[][] styles = {{"analog1", AnalogView.class, 1}, {"analog2", AnalogView.class, 2},
                {"binary1", BinaryView.class, 1}, {"binary2", BinaryView.class, 2}};
        for (Object[] style : styles) {
            clockSettings("pref_clock_key", style[0]);
            ActivityController<MainActivity> controller = launch();
            CustomView clock = find(controller.get().findViewById(R.id.pager), CustomView.class);
            assertEquals(style[1], clock.getClass());
            assertEquals(style[2], clock.chosenDrawMethod);
            assertTrue(style[0] + " drawn", drawn(picture(clock)));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void binaryHourRowFollowsThe24HourSetting() throws Exception {
        clockSettings("pref_clock_key", "binary1");
        for (boolean format24 : new boolean[]{true, false}) {
            clockSettings("format_24", format24);
            ActivityController<MainActivity> controller = launch();
            BinaryView clock = find(controller.get().findViewById(R.id.pager), BinaryView.class);
            Bitmap face = picture(clock);
            // the hour row sits one and a half row heights above the middle
            int radius = Math.min(clock.getWidth(), clock.getHeight()) / 20;
            int hourRow = clock.getHeight() / 2 - (15 + 2 * radius) * 3 / 2;
            // One run per hour circle: five in 24-hour mode, as 23 needs five bits, and four
            // otherwise, as 12 needs four.
            assertEquals(format24 ? 5 : 4, countRuns(face, hourRow));
            controller.pause().stop().destroy();
        }
    }
}
