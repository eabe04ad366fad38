/*
 * Robolectric tests of the music list, the recordings list, the record dialog and the recording
 * service. A content provider registered under the MediaStore authority supplies the songs, and
 * files created in the app's files directory serve as recordings. Playing is checked through the
 * PlayService intents the app starts and stops, and choosing is checked through each list's result
 * intent. A shared helper scrolls a list until a row view is reused and checks that its play
 * button follows the new row. The record dialog test runs one flow in order: saving without a
 * clip, recording, invalid titles, playing, deleting, and finally saving while recording.
 */
package de.dravitra.nerdalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.dravitra.nerdalarm.utilities.PlayService;
import de.dravitra.nerdalarm.utilities.RecordingService;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Music picker, recordings picker and record dialog. */
@RunWith(RobolectricTestRunner.class)
public class SoundsTest {

    /**
     * Files and started or stopped services are looked up through this application, the same
     * context the activities and services use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's music, as MediaStore gives it. */
    public static class MusicStore extends ContentProvider {
        /**
         * The provider is built, then this field is set through the controller's get(); at zero
         * the query gives the two fixed rows.
         */
        int more; // songs beyond the first two

        /**
         * Returning true marks the provider as loaded, so the resolver hands it queries.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Uri, projection, selection and order are ignored, so each query returns every row with
         * the same five columns. The activity must therefore find the columns by their MediaStore
         * names.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor songs = new MatrixCursor(new String[]{MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.TITLE});
            songs.addRow(new Object[]{"morgen.mp3", "Band", "/sdcard/Music/morgen.mp3", "Platte", "Morgen"});
            songs.addRow(new Object[]{"abend.mp3", "Chor", "/sdcard/Music/abend.mp3", "Album", "Abend"});
            // With more set to 30 this gives 32 rows, enough to overflow the screen, so the
            // ListView recycles row views when scrolled.
            for (int i = 0; i < more; i++) {
                songs.addRow(new Object[]{"lied" + i + ".mp3", "Band", "/sdcard/Music/lied" + i + ".mp3", "Platte", "Lied " + i});
            }
            return songs;
        }

        /**
         * The tests only read from the store, so the writing operations do nothing and report
         * nothing changed.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Setup is expected to ask for READ_EXTERNAL_STORAGE. The permission is granted before the
     * result is delivered, so any permission check the activity makes while handling the result
     * passes. The result uses the request code the activity itself used. Idling afterwards lets
     * the loading the grant starts finish before rows are read.
     */
    private static ActivityController<MusicListActivity> musicListGranted() {
        ActivityController<MusicListActivity> controller = Robolectric.buildActivity(MusicListActivity.class).setup();
        MusicListActivity activity = controller.get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void musicIsListedPreviewedAndTheTappedSongReturned() {
        // The provider must be registered before the activity queries, or the list sees no songs;
        // see the no-music test.
        Robolectric.buildContentProvider(MusicStore.class).create(MediaStore.AUTHORITY);
        ActivityController<MusicListActivity> controller = musicListGranted();
        MusicListActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.musiclist);
        // getChildCount counts only attached row views; both rows fit on the screen, so this also
        // equals the number of songs.
        assertEquals(2, list.getChildCount());
        assertEquals("Morgen", ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("Band", ((TextView) list.getChildAt(0).findViewById(R.id.item_artist)).getText().toString());

        list.getChildAt(1).findViewById(R.id.item_play).performClick();
        // The play button previews through a started service whose PATH extra is the row's DATA
        // column.
        assertEquals("/sdcard/Music/abend.mp3", shadowOf(app).getNextStartedService().getStringExtra("PATH"));

        // Choosing a row returns the TITLE column as Title and the DATA column as Url, then
        // finishes.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(MusicListActivity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Abend", shadowOf(activity).getResultIntent().getStringExtra("Title"));
        assertEquals("/sdcard/Music/abend.mp3", shadowOf(activity).getResultIntent().getStringExtra("Url"));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void aRecycledRowPlaysItsOwnSound() throws Exception {
        // Each player reports a 60 second sound, so the first preview is still playing when the
        // row is reused.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (int i = 0; i < 30; i++) {
            // Thirty recordings are more than fit on the screen, so the recordings list also
            // recycles rows.
            assertTrue(new File(app.getFilesDir(), "Aufnahme" + i + ".3gp").createNewFile());
        }
        ActivityController<RecordingListActivity> recordings = Robolectric.buildActivity(RecordingListActivity.class).setup();
        playARecycledRow((ListView) recordings.get().findViewById(R.id.recordList));
        recordings.pause().stop().destroy();

        // A fresh provider is registered with 30 extra songs for the music half of the test.
        Robolectric.buildContentProvider(MusicStore.class).create(MediaStore.AUTHORITY).get().more = 30;
        ActivityController<MusicListActivity> music = musicListGranted();
        playARecycledRow((ListView) music.get().findViewById(R.id.musiclist));
        music.pause().stop().destroy();
    }

    /** Plays the first row, scrolls it out of sight so that its row view shows another sound, and plays that. */
    private void playARecycledRow(ListView list) {
        // The row view is kept, not its position, because the ListView reuses the same view object
        // for another row after scrolling.
        View first = list.getChildAt(0);
        first.findViewById(R.id.item_play).performClick();
        // The started PlayService intent is taken from the queue and run, and idling lets playback
        // begin before isStarted is read.
        ServiceController<PlayService> player = TimerTest.runStartedService(PlayService.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlayService.isStarted);
        String playing = PlayService.getAudioPath();
        // Scrolling by three row heights moves the first row out of sight; the next assert shows
        // the same view is still attached, so it now shows a later row.
        list.scrollListBy(first.getHeight() * 3);
        assertTrue(list.indexOfChild(first) >= 0);
        first.findViewById(R.id.item_play).performClick();
        Intent next = shadowOf(app).getNextStartedService();
        assertNotNull(next);
        // The second click must start a sound other than the one playing, so the button has to
        // follow the row the view now shows, not the one it was built for.
        assertNotEquals(playing, next.getStringExtra("PATH"));
        player.destroy();
    }

    @Test
    public void noMusicGivesAToast() {
        // No MusicStore is registered in this test, and the list is expected to report that with a
        // toast instead of showing rows.
        ActivityController<MusicListActivity> controller = musicListGranted();
        assertEquals(app.getString(R.string.musiclist_toast_no_audio), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void recordingsAreListedReturnedAndDeletedAfterConfirming() throws Exception {
        File rooster = new File(app.getFilesDir(), "Hahn.3gp");
        File cuckoo = new File(app.getFilesDir(), "Kuckuck.3gp");
        // The && stops at the first failed create, and either failure fails the test.
        assertTrue(rooster.createNewFile() && cuckoo.createNewFile());
        // This file name is expected to stay out of the list, so the adapter below counts two, not
        // three.
        assertTrue(new File(app.getFilesDir(), "audiorecording.3gp").createNewFile()); // an unsaved clip
        ActivityController<RecordingListActivity> controller = Robolectric.buildActivity(RecordingListActivity.class).setup();
        RecordingListActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.recordList);
        // The list shows names without the .3gp extension. The order of files in a directory is
        // not fixed, so the two names are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("Hahn", "Kuckuck")), new HashSet<>(Arrays.asList(
                ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString(),
                ((TextView) list.getChildAt(1).findViewById(R.id.item_name)).getText().toString())));
        assertEquals(2, list.getAdapter().getCount());

        // The row showing Hahn is found by its text, since its position depends on the listing
        // order.
        int doomed = ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString().equals("Hahn") ? 0 : 1;
        // A long press asks for confirmation in an AlertDialog, and only its positive button
        // deletes. The idle lets the removal and the list refresh finish before the file and the
        // count are checked.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(doomed), doomed, doomed);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rooster.exists());
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The returned Title keeps the extension while the list hides it, and Url is the file's
        // absolute path.
        assertEquals("Kuckuck.3gp", shadowOf(activity).getResultIntent().getStringExtra("Title"));
        assertEquals(cuckoo.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("Url"));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void recordDialogRecordsStopsAndSavesUnderATitle() {
        ActivityController<RecordingListActivity> controller = Robolectric.buildActivity(RecordingListActivity.class).setup();
        RecordingListActivity activity = controller.get();
        // The record button is found as the second child of the list's parent, so this depends on
        // that layout order.
        ListView list = (ListView) activity.findViewById(R.id.recordList);
        ((android.view.ViewGroup) list.getParent()).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The record dialog is a support DialogFragment added under the tag "dialog"; the idle
        // lets the fragment transaction run first.
        DialogFragment recorder = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        android.app.Dialog dialog = recorder.getDialog();
        EditText title = (EditText) dialog.findViewById(R.id.edit_title);

        title.setText("Wecker");
        dialog.findViewById(R.id.save).performClick();
        // Saving with a title but no clip only shows a toast and leaves the dialog open.
        assertEquals("Keine Aufnahme vorhanden", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The first tap starts RecordingService, two seconds of looper time let it record, and the
        // second tap stops it. The label then changes to the play text.
        dialog.findViewById(R.id.linear_rec_layout).performClick();
        ServiceController<RecordingService> recording = TimerTest.runStartedService(RecordingService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        dialog.findViewById(R.id.linear_rec_layout).performClick();
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        recording.destroy();
        assertEquals(activity.getString(R.string.play_start),
                ((TextView) dialog.findViewById(R.id.recText)).getText().toString());

        title.setText("   ");
        dialog.findViewById(R.id.save).performClick();
        // A blank title is refused: the field gets the invalid background and the dialog stays
        // open.
        assertEquals(R.drawable.rounded_edittext_invalid, shadowOf(title.getBackground()).getCreatedFromResId());
        assertTrue(dialog.isShowing());

        // saving while the clip plays stops it; a title that names no file keeps the dialog and the clip
        dialog.findViewById(R.id.linear_rec_layout).performClick();
        // With a clip present, the same layout now plays it through PlayService.
        assertEquals(PlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        title.setText("Wecker/Neu");
        dialog.findViewById(R.id.save).performClick();
        // The save stops the playing clip even though the title is then refused. The unsaved clip
        // must survive the refused save.
        assertTrue(stoppedServices().contains(PlayService.class.getName()));
        assertEquals(R.drawable.rounded_edittext_invalid, shadowOf(title.getBackground()).getCreatedFromResId());
        assertTrue(dialog.isShowing());
        assertTrue(new File(activity.getFilesDir(), "audiorecording.3gp").exists());

        // deleting the clip while it plays stops it too
        dialog.findViewById(R.id.linear_rec_layout).performClick();
        // The started PlayService intent is taken off the queue so later checks see only newer
        // intents.
        shadowOf(app).getNextStartedService(); // the clip plays
        dialog.findViewById(R.id.linear_delete_layout).performClick();
        assertTrue(stoppedServices().contains(PlayService.class.getName()));
        // Deleting removes the unsaved clip file and stops its playback.
        assertFalse(new File(activity.getFilesDir(), "audiorecording.3gp").exists());

        // saving while recording stops the recording, which ends in the saved file
        dialog.findViewById(R.id.linear_rec_layout).performClick();
        // Recording again gives a new clip, and the save below must stop the recording, rename the
        // result to the title and close the dialog.
        recording = TimerTest.runStartedService(RecordingService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        title.setText("Wecker");
        dialog.findViewById(R.id.save).performClick();
        assertTrue(stoppedServices().contains(RecordingService.class.getName()));
        recording.destroy();
        // The file is expected only after the service is destroyed and the looper has run, so size
        // and name are checked after both.
        shadowOf(Looper.getMainLooper()).idle();
        File saved = new File(activity.getFilesDir(), "Wecker.3gp");
        // The threshold works out to 3200 bytes, so a file that was only created but never written
        // fails.
        assertTrue(saved.length() > 2 * 50 * 32);
        assertFalse(new File(activity.getFilesDir(), "audiorecording.3gp").exists());
        // The saved file is appended as the adapter's last item, so the list updates without
        // reopening.
        assertEquals(saved, list.getAdapter().getItem(list.getAdapter().getCount() - 1));
        assertFalse(dialog.isShowing());
        controller.pause().stop().destroy();
    }

    /**
     * Stopped-service intents are consumed as they are read, so this drains all of them. The
     * caller then sees every service stopped since the last drain, in any order. A second call
     * sees only later stops.
     */
    private Set<String> stoppedServices() {
        Set<String> names = new HashSet<>();
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            names.add(stopped.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void recorderStopsAndTellsAtItsSizeLimit() {
        // The service is started directly without an intent from the app. Eleven minutes of looper
        // time let it reach its size limit, stop itself and show the record toast.
        ServiceController<RecordingService> recording = Robolectric.buildService(RecordingService.class).create().startCommand(0, 1);
        assertTrue(RecordingService.isStarted);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertFalse(RecordingService.isStarted);
        assertEquals(app.getString(R.string.record_toast), ShadowToast.getTextOfLatestToast());
        File clip = new File(app.getFilesDir(), "audiorecording.3gp");
        // The clip is expected to end at most 1000000 bytes and within 10000 bytes below that.
        assertTrue(clip.length() <= 1000000 && clip.length() > 990000);
        recording.destroy();
    }
}
