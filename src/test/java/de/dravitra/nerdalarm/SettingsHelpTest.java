/*
 * Robolectric tests of the settings and help screens on a 320 by 320 dp screen, where both screens
 * are taller than the window and must scroll. The first test goes from the main screen's timer
 * page through the options menu into settings. It checks that settings scrolls to its timer part,
 * that each changed control is already in SharedPreferences before the screen is left, and that
 * back reopens the main screen. The second test checks that the help screen's manufacturer button
 * depends on whether the package manager resolves one set component, and which screens its buttons
 * open. Both tests end by checking the scroll position after two seconds of main-looper time.
 */
package de.dravitra.nerdalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Settings and help, on a screen small enough that both scroll. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-xhdpi")
public class SettingsHelpTest {

    /**
     * The activities write their preferences through this same application, so reading them here
     * by file name sees what the screen stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A programmatic setProgress alone does not look like a finished drag, so the listener's
     * onStopTrackingTouch is called by hand. The listener comes from the Robolectric shadow, so
     * the bar must already have one set or this throws a NullPointerException.
     */
    private static void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * A ScrollView cannot scroll past its child's height minus its own height, so the expected
     * offset is the target's top clamped to that maximum. With a 1200 px child, a 640 px window
     * and a target at 900, this gives min(900, 560) = 560. getTop is relative to the view's
     * parent, so the target must sit directly in the scroll view's single child.
     */
    private static int scrollTarget(ScrollView scroll, View target) {
        return Math.min(target.getTop(), scroll.getChildAt(0).getHeight() - scroll.getHeight());
    }

    /**
     * getLatestDialog returns the dialog shown most recently, so it must be read right after the
     * click that opened it. Picking a style is expected to close the dialog at once.
     */
    private static void pickStyle(SettingsActivity settings, int image, int style) {
        settings.findViewById(image).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(style).performClick();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void settingsAreStoredAtOnceAndBackReturnsToTheMainScreen() {
        // Page 0 of the pager is the timer page, and the TIMER extra checked below is expected
        // only because that page is showing when settings is chosen.
        ActivityController<MainActivity> main = MainScreenTest.launch();
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(0);
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra("TIMER", false));
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();

        // setup runs create, start and resume with the intent the main screen sent, so the
        // activity sees the TIMER extra.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, opened).setup();
        SettingsActivity settings = controller.get();
        ScrollView scroll = (ScrollView) settings.findViewById(R.id.scrollview);
        // The scroll to the timer part happens after a delay, so main-looper time is moved on two
        // seconds before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Checking for a non-zero offset first rules out a target at the top, where zero would
        // match the expected value without any scroll.
        assertTrue(scroll.getScrollY() > 0);
        assertEquals(scrollTarget(scroll, settings.findViewById(R.id.timerpart)), scroll.getScrollY());

        pickStyle(settings, R.id.iv_clock, R.id.rb_binary2);
        pickStyle(settings, R.id.iv_timer, R.id.rb_analog1);
        settings.findViewById(R.id.checkbox_24).performClick();
        settings.findViewById(R.id.rb_timersound_0).performClick();
        // Stored values are not the raw progress: snooze progress 4 is expected to be stored as 5,
        // and autostop progress 5 as 15.
        release((SeekBar) settings.findViewById(R.id.snoozeBar), 4);
        release((SeekBar) settings.findViewById(R.id.alarmStopBar_timer), 5);
        release((SeekBar) settings.findViewById(R.id.volumeBar), 80);

        SharedPreferences clock = app.getSharedPreferences(MainActivity.CLOCK_SETTINGS_NAME, Context.MODE_PRIVATE);
        assertEquals("binary2", clock.getString("pref_clock_key", null));
        assertEquals("analog1", clock.getString("pref_timer_key", null));
        // The default of true means a missing key fails here, so the click must have written
        // false.
        assertEquals(false, clock.getBoolean("format_24", true));
        // getCreatedFromResId shows which drawable resource the clock image was set from, proving
        // the image follows the picked style.
        assertEquals(R.drawable.radio_binary2,
                shadowOf(((ImageView) settings.findViewById(R.id.iv_clock)).getDrawable()).getCreatedFromResId());
        SharedPreferences alert = app.getSharedPreferences(MainActivity.ALERT_SETTINGS_NAME, Context.MODE_PRIVATE);
        assertEquals(5, alert.getInt("pref_snooze", 0));
        assertEquals(80, alert.getInt("pref_volume", 0));
        assertEquals("Schlummerzeit: 5 Minuten", ((TextView) settings.findViewById(R.id.tv_snooze)).getText().toString());
        SharedPreferences timer = app.getSharedPreferences(MainActivity.TIMER_SETTINGS_NAME, Context.MODE_PRIVATE);
        assertEquals(15, timer.getInt("pref_autostop_timer", 0));
        // The default of 1 makes a missing key fail, so choosing sound 0 must have written it.
        assertEquals(0, timer.getInt("pref_sound_timer", 1));

        // Back is expected to start MainActivity explicitly and finish, not just pop the task.
        settings.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void makerSectionShowsOnlyWhereTheMakersScreenResolves() {
        ComponentName miui = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // With the manufacturer set but the component not yet known to the package manager, the
        // button and its summary stay hidden.
        ShadowBuild.setManufacturer("Xiaomi");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(View.GONE, help.findViewById(R.id.manufactor_button).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.manufactor_summary).getVisibility());

        // Registering the activity makes the component resolve; the same manufacturer is then
        // expected to show the button.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(miui);
        // The TROUBLE extra is expected to make the help screen scroll to its trouble part,
        // checked at the end of the test.
        help = Robolectric.buildActivity(HelpActivity.class, new Intent().putExtra("TROUBLE", true)).setup().get();
        assertEquals(View.VISIBLE, help.findViewById(R.id.manufactor_button).getVisibility());
        help.findViewById(R.id.manufactor_button).performClick();
        assertEquals(miui, shadowOf(help).getNextStartedActivity().getComponent());
        help.findViewById(R.id.battery_button).performClick();
        // The battery button opens the system screen for battery optimisation by action, not by
        // class.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(help).getNextStartedActivity().getAction());
        help.findViewById(R.id.tv_settings_hint).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());

        ScrollView scroll = (ScrollView) help.findViewById(R.id.scrollview);
        // As in settings, the scroll is delayed, so two seconds of looper time pass before the
        // offset is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(scroll.getScrollY() > 0);
        assertEquals(scrollTarget(scroll, help.findViewById(R.id.troubleview)), scroll.getScrollY());
        help.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }
}
