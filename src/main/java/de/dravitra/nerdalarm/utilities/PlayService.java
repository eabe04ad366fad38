package de.dravitra.nerdalarm.utilities;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Service that plays a sound
 */
public class PlayService extends Service {
    private static final String TAG = "PlayService";

    private static final int MAX_VOLUME = 100;

    //general controllers
    private static String audioPath;

    public static boolean isStarted;
    public static boolean looped;

    private MediaPlayer mPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A restart after the process was killed brings no intent and so no path: nothing to play.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The "PATH" extra is required; a missing extra leaves audioPath null and startPlaying
        // fails on path.contains.
        audioPath = intent.getStringExtra("PATH");

        startPlaying(audioPath);
        // START_STICKY lets the system restart the service after the process is killed; that
        // restart only stops it again (see above).
        return START_STICKY;
    }

    /**
     * start playing a sound
     */
    private void startPlaying(String path) {

        //set new mediaplayer
        mPlayer = new MediaPlayer();

        //logarithmic volume values, not applied to the player
        final int volume = 90;
        // Computed but never applied; with volume 90 this is ln(10), about 2.30, against ln(100),
        // about 4.61.
        final float log1 = (float) Math.log(MAX_VOLUME - volume);
        final float log2 = (float) Math.log(MAX_VOLUME);

        //check for loop
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Looping rebuilds the player for the same audioPath instead of using MediaPlayer
                // looping, so each pass prepares the source again.
                if (looped) {
                    mPlayer.release();
                    startPlaying(audioPath);
                } else {
                    if (mPlayer != null) {
                        mPlayer.release();
                        mPlayer = null;
                        isStarted = false;
                    }

                    // Adapters listen for "audioStopped" to reset their stop button to play; only
                    // sent when playback ends without looping.
                    Intent intent = new Intent("audioStopped");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
        });

        try {
            // Paths containing "resource" are parsed as content or resource Uris that need a
            // Context; anything else is taken as a file path or URL.
            if (path.contains("resource")) {
                mPlayer.setDataSource(this, Uri.parse(path));
            } else {
                mPlayer.setDataSource(path);
            }

            mPlayer.prepareAsync();
            // The listener is set after prepareAsync; it still fires because preparation completes
            // later on the player's callback thread.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mPlayer.start();
                    // isStarted only turns true once preparation finishes, so adapters see false
                    // while a source is still loading.
                    isStarted = true;
                }
            });

        } catch (IOException e) {
            Log.e("PLAYER", "prepare() failed");
            // Nothing can play: stop, and tell the lists and the record dialog as at the end.
            stopPlaying();
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("audioStopped"));
        }
    }

    /**
     * stop playing and release the player
     */
    private void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            isStarted = false;
            // looped is cleared here so a later completion cannot restart playback.
            looped = false;
        }

        // Calling stopSelf from onDestroy has no further effect; it only matters when stopPlaying
        // runs on its own.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared before release so the completion listener cannot restart a player being torn
        // down.
        looped = false;
        stopPlaying();
    }

    /**
     * Returns the last path started, which stays set after playback stops; callers check isStarted
     * first.
     */
    public static String getAudioPath() {
        return audioPath;
    }
}
