/*
 * Starts the app the way the launcher would: it resolves the activity the manifest marks for the
 * launcher and builds it with that intent. It then checks the first screen, which shows the clock
 * page, the clock title and the first-start dialog. Last, it draws the whole window into a bitmap
 * and writes it as a PNG.
 */
package de.dravitra.nerdalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start: opens the launcher activity as Android does and saves its window as
 * target/start.png for a person to look at. README: mvn -B test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheClockPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage restricts resolution to this app, so the test finds the app's own launcher
        // activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // If no activity answers the launcher intent this is null and the next line fails.
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(context, info.activityInfo.name);

        // The activity class is only known by name from the manifest, so it is loaded by
        // reflection and the cast cannot be checked.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherClass, launcher).setup();
        AppCompatActivity activity = (AppCompatActivity) controller.get();
        // The idle lets posted work finish, and the real sleep lets the clock's own thread draw
        // before the window is captured.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300); // the clock draws on its own thread

        // Item 1 is the clock page; the timer page is item 0.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(activity.getString(R.string.label_clock), activity.getSupportActionBar().getTitle());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("first_dialog"));

        View window = activity.getWindow().getDecorView();
        // The decor view has its size after setup, and a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target directory must already exist; try-with-resources closes the stream even if
        // compress fails.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().stop().destroy();
    }
}
