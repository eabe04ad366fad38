/*
 * Robolectric tests of the timer page, its countdown service, the handover to an alarm and a
 * notification while paused, and the timeout screen's sound, autostop and faces. Touches are sent
 * to the dials at points computed with the same geometry the dials use, so changing that geometry
 * means changing these numbers. Time moves by idling the main looper, and each service the app
 * starts is run by taking its intent from the queue in the order started. The faces also draw on
 * their own thread, so those checks wait real time.
 */
package de.dravitra.nerdalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.dravitra.nerdalarm.utilities.PlayService;
import de.dravitra.nerdalarm.utilities.countdown.CountdownService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Timer, timer in the background and timeout screen. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Moves the main looper's clock on and runs every message due within that span, for example
     * countdown ticks.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the service that the app started last, as Android would. */
    static <T extends android.app.Service> ServiceController<T> runStartedService(Class<T> type) {
        // Started-service intents are consumed in start order, so a caller must take them in that
        // order; the class check fails when they come in a different order. If nothing was
        // started, the intent is null and this throws. startCommand uses flags 0 and start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * A down and an up at the same point and time make a tap. Coordinates are relative to the
     * view, and each event is recycled after dispatch.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Opens the timer page and sets 15 seconds by touching the outer (seconds) ring at three o'clock. */
    private ActivityController<MainActivity> timerSetTo15Seconds() throws Exception {
        // The maximum radius mirrors the dial's geometry: the smaller side less 32, halved, less
        // 20. On a 600 by 600 dial that is 264, so the touch lands at (564, 300).
        ActivityController<MainActivity> controller = MainScreenTest.launch();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(0);
        AnalogTimerView dial = MainScreenTest.find(controller.get().findViewById(R.id.pager), AnalogTimerView.class);
        int maxRadius = (Math.min(dial.getWidth(), dial.getHeight()) - 32) / 2 - 20;
        touch(dial, dial.getWidth() / 2f + maxRadius, dial.getHeight() / 2f);
        return controller;
    }

    /**
     * The minute and second labels are looked up in the TimerView's parent, so they must stay
     * siblings of the dial.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) ((View) MainScreenTest.find(activity.findViewById(R.id.pager), TimerView.class)
                .getParent()).findViewById(id)).getText().toString();
    }

    @Test
    public void touchSetsTheTimeStartCountsDownAndTheEndOpensTheTimeout() throws Exception {
        ActivityController<MainActivity> controller = timerSetTo15Seconds();
        MainActivity activity = controller.get();
        AnalogTimerView dial = MainScreenTest.find(activity.findViewById(R.id.pager), AnalogTimerView.class);
        assertEquals("00", text(activity, R.id.text_M));
        assertEquals("15", text(activity, R.id.text_S));
        Bitmap before = MainScreenTest.picture(dial);

        ((View) dial.getParent()).findViewById(R.id.startButton).performClick();
        // peek leaves the intent in the queue, so runStartedService can still take it.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(15000, started.getLongExtra("time", 0));
        ServiceController<CountdownService> countdown = runStartedService(CountdownService.class);
        // After 5 of the 15 seconds the label reads 10, and the dial's picture must differ from
        // the one taken before the start.
        idle(5000);
        assertEquals("10", text(activity, R.id.text_S));
        assertFalse(before.sameAs(MainScreenTest.picture(dial)));

        // Another 11 seconds, 16 in all, pass the end: the label shows 00 and the timeout screen
        // is started.
        idle(11000);
        assertEquals("00", text(activity, R.id.text_S));
        assertEquals(TimeOutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        countdown.destroy();
        controller.pause().stop().destroy();
    }

    @Test
    public void pauseHandsTheRestToAnAlarmAndResumeCountsOn() throws Exception {
        ActivityController<MainActivity> controller = timerSetTo15Seconds();
        MainActivity activity = controller.get();
        ((View) MainScreenTest.find(activity.findViewById(R.id.pager), AnalogTimerView.class).getParent())
                .findViewById(R.id.startButton).performClick();
        ServiceController<CountdownService> countdown = runStartedService(CountdownService.class);
        idle(5000);

        controller.pause();
        countdown.destroy(); // stopped by onPause
        // While paused, the remaining 10 seconds are expected to move to a wake-up alarm whose
        // PendingIntent opens the timeout screen. The trigger time may be off by up to one second.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(System.currentTimeMillis() + 10000, alarm.triggerAtTime, 1000);
        assertEquals(TimeOutActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals(activity.getString(R.string.notify_timer_title),
                shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentTitle());

        // Clearing the queue makes the next started service the one resume starts, with about
        // 10000 ms left.
        shadowOf(app).clearStartedServices();
        controller.resume();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(10000, shadowOf(app).getNextStartedService().getLongExtra("time", 0), 1000);

        controller.pause();
        // Firing the pending alarm while paused opens the timeout screen through the application
        // context.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals(TimeOutActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.stop().destroy();
    }

    @Test
    public void aRebuiltTimerPageKeepsTheSetTimeForTheNextTouch() throws Exception {
        ActivityController<MainActivity> controller = timerSetTo15Seconds();
        MainActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        AnalogTimerView before = MainScreenTest.find(pager, AnalogTimerView.class);
        // swiping on to the alarms page drops the timer page, swiping back builds it anew
        for (int page : new int[]{1, 2, 1, 0}) {
            // The short idle after each page change lets the pager drop and rebuild fragments;
            // assertNotSame then proves the dial is a new view.
            pager.setCurrentItem(page);
            idle(100);
        }
        AnalogTimerView dial = MainScreenTest.find(pager, AnalogTimerView.class);
        assertNotSame(before, dial);
        int maxRadius = (Math.min(dial.getWidth(), dial.getHeight()) - 32) / 2 - 20;
        // At 0.66 of the maximum radius the touch hits the minutes ring, so minutes become 15.
        // Seconds must still show the 15 set on the old dial.
        touch(dial, dial.getWidth() / 2f + maxRadius * .66f, dial.getHeight() / 2f); // minutes at three o'clock
        assertEquals("15", text(activity, R.id.text_M));
        assertEquals("15", text(activity, R.id.text_S));
        controller.pause().stop().destroy();

        // a new start builds the page anew too, with the binary dots
        MainScreenTest.clockSettings("pref_timer_key", "binary1");
        controller = MainScreenTest.launch();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        BinaryTimerView dots = MainScreenTest.find(activity.findViewById(R.id.pager), BinaryTimerView.class);
        // dot 16 is the second of the seconds row, one row below the middle
        int radius = Math.min(dots.getWidth(), dots.getHeight()) / 20, step = 30 + 2 * radius;
        // The left edge of a six-dot row is the centre less half of 6 * 2 * (radius + 15) - 15;
        // adding half a step reaches dot 0 and one more step reaches dot 1. The top of the three
        // rows is the centre less one and a half rows, and two rows down is the seconds row. With
        // a 400 px side: radius 20, step 70, row 55. Seconds go from 15 to 31, that is 16 more.
        touch(dots, dots.getWidth() / 2 - (6 * 2 * (radius + 15) - 15) / 2 + step / 2 + step,
                dots.getHeight() / 2 - (15 + 2 * radius) * 3 / 2 + 2 * (15 + 2 * radius));
        assertEquals("15", text(activity, R.id.text_M));
        assertEquals("31", text(activity, R.id.text_S));
        controller.pause().stop().destroy();
    }

    private ActivityController<TimeOutActivity> timeout(int sound) {
        // commit writes the preferences synchronously, so the screen reads them on creation.
        // Volume is 60, and autostop is 1, which the autostop test below treats as one minute.
        app.getSharedPreferences(MainActivity.TIMER_SETTINGS_NAME, Context.MODE_PRIVATE).edit()
                .putInt("pref_sound_timer", sound).putInt("pref_autostop_timer", 1).commit();
        app.getSharedPreferences(MainActivity.ALERT_SETTINGS_NAME, Context.MODE_PRIVATE).edit()
                .putInt("pref_volume", 60).commit();
        ActivityController<TimeOutActivity> controller = Robolectric.buildActivity(TimeOutActivity.class).setup();
        // The screen is given window focus as when it is shown, and the idle runs what that posts.
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void timeoutPlaysTheChosenSoundLouderAndStopsOnTapOrByItself() {
        // Each sound lasts one second, so during one minute it plays many times, and the listener
        // records every player created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        ActivityController<TimeOutActivity> controller = timeout(0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A volume of 60 is expected to set the music stream to 60 percent of its maximum,
        // truncated; with a maximum of 15 that is 9.
        assertEquals((int) (0.6f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The timeout screen starts the autostop countdown before the sound, and the services are
        // run in that order.
        ServiceController<CountdownService> autostop = runStartedService(CountdownService.class);
        ServiceController<PlayService> player = runStartedService(PlayService.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlayService.isStarted);
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.cock, PlayService.getAudioPath());

        // After one minute the autostop finishes the screen and stops the player. Every player
        // created along the way must then be in the END state, that is, released.
        idle(60000);
        assertTrue(controller.get().isFinishing());
        assertEquals(PlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        player.destroy();
        assertTrue(players.size() > 2); // the sound went round, each round with a new player
        for (ShadowMediaPlayer each : players) {
            assertEquals(ShadowMediaPlayer.State.END, each.getState());
        }
        autostop.destroy();
        controller.pause().stop().destroy();

        // the system restarts the sticky player without an intent after killing the process
        PlayService restarted = Robolectric.buildService(PlayService.class).create().get();
        // A null intent with start id 2 is how the system restarts a service; the player must then
        // stop itself instead of playing.
        restarted.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted).isStoppedBySelf());

        shadowOf(app).clearStartedServices();
        controller = timeout(2);
        // The autostop intent comes first and is taken off the queue so the next one is the
        // sound's.
        shadowOf(app).getNextStartedService(); // the autostop countdown
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.trainwhistle,
                shadowOf(app).getNextStartedService().getStringExtra("PATH"));
        // Tapping the face ends the timeout screen at once.
        controller.get().findViewById(R.id.customView).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void aTurnedTimeoutScreenStopsByItselfOnlyAtItsNewAutostop() {
        // Timeline: autostop starts at 0 s and the screen is recreated at 30 s. The new countdown
        // replaces the old one, so at 70 s, past the old 60 s end, the screen must still be open.
        // At 100 s, past the new end at 90 s, it must have finished.
        ActivityController<TimeOutActivity> controller = timeout(0); // autostop after a minute
        ServiceController<CountdownService> autostop = runStartedService(CountdownService.class);
        idle(30000);
        controller.recreate(); // the screen turns and starts the autostop anew
        shadowOf(app).getNextStartedService(); // the first sound
        // The recreated screen's countdown intent is fed to the running service as a second start,
        // as the system would deliver it.
        autostop.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle(40000);
        assertFalse(controller.get().isFinishing());
        idle(30000);
        assertTrue(controller.get().isFinishing());
        autostop.destroy();
        controller.pause().stop().destroy();
    }

    @Test
    public void timeoutFacesDrawTheTimeInPlace() throws Exception {
        // Density turns the 8 dp ring margin below into pixels.
        float density = app.getResources().getDisplayMetrics().density;
        for (String style : new String[]{"binary1", "analog1", "analog2"}) {
            MainScreenTest.clockSettings("pref_timer_key", style);
            ActivityController<TimeOutActivity> controller = timeout(0);
            View face = controller.get().findViewById(R.id.customView);
            // The face draws its first frame on its own thread with a random time, so this real
            // sleep comes before the capture.
            Thread.sleep(700); // past the first frame, a random time
            Bitmap picture = MainScreenTest.picture(face);
            int w = face.getWidth(), h = face.getHeight();
            if (style.startsWith("binary")) {
                // the 4 hour, 6 minute and 6 second dots in three centred rows
                int radius = Math.min(w, h) / 20, step = 30 + 2 * radius, line = 15 + 2 * radius;
                int[] lengths = {4, 6, 6};
                for (int row = 0; row < 3; row++) {
                    for (int i = 0; i < lengths[row]; i++) {
                        assertTrue(style + " dot " + row + "/" + i, coloured(picture.getPixel(
                                w / 2 - (lengths[row] * 2 * (radius + 15) - 15) / 2 + step / 2 + i * step,
                                h / 2 - line * 3 / 2 + row * line)));
                    }
                }
            } else {
                // the rings round the middle, arcs and dots on them, nothing beyond
                int maxRadius = (Math.min(w, h) - 32) / 2 - 20;
                assertTrue(style, coloured(picture.getPixel(w / 2, h / 2 - maxRadius)));
                for (int y = 0; y < h; y += 2) {
                    for (int x = 0; x < w; x += 2) {
                        if (coloured(picture.getPixel(x, y))) {
                            assertTrue(style + " at " + x + "," + y, Math.hypot(x - w / 2, y - h / 2) < maxRadius + 8 * density + 2);
                        }
                    }
                }
            }
            // Tapping ends the screen before the next style is tried.
            face.performClick();
            controller.pause().stop().destroy();
        }
    }

    /**
     * A pixel counts as drawn when it is neither opaque black, the background, nor fully
     * transparent.
     */
    private static boolean coloured(int pixel) {
        return pixel != Color.BLACK && Color.alpha(pixel) != 0;
    }
}
