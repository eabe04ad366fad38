package de.dravitra.nerdalarm.utilities;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import de.dravitra.nerdalarm.R;

import java.io.IOException;

/**
 * extra service for recording sounds
 */
public class RecordingService extends Service implements MediaRecorder.OnInfoListener {
    private static final String TAG = "RecordingService";

    //general controllers
    public static boolean isStarted;

    //vars for recorder and sound
    private MediaRecorder recorder = null;
    /**
     * Limit in bytes, about 1 MB, passed to setMaxFileSize.
     */
    private final long Audio_MAX_FILE_SIZE = 1000000;
    private String recordedFileName;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        recordedFileName = getApplicationContext().getFilesDir().getAbsolutePath();
        // Each recording overwrites the same file in internal storage.
        recordedFileName += "/audiorecording.3gp";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        startRecording();
        return START_STICKY;
    }

    /**
     * starts the recording
     */
    private void startRecording() {
        // Set before prepare; a failed prepare clears it again.
        if (!isStarted) {
            isStarted = true;
        }

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Reaching this size is reported through onInfo.
        recorder.setMaxFileSize(Audio_MAX_FILE_SIZE);
        recorder.setOnInfoListener(this);
        recorder.setOutputFile(recordedFileName);

        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            // On failure the recorder stays assigned, and stopRecording will later call stop on a
            // recorder that never started.
            Log.e("RECORDER", "prepare() failed");
            isStarted = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopRecording();
    }

    /**
     * stops the recording and releases the recorder
     */
    private void stopRecording() {
        if (null != recorder) {
            // MediaRecorder.stop throws if no valid data was recorded, which can happen when
            // stopping right after start, or if it never started; the recorder is released anyway.
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e("RECORDER", "stop() failed");
            }
            recorder.release();
            recorder = null;
        }

        isStarted = false;
        stopSelf();
    }

    /**
     * check when maximum for recording is reached and stop recording and inform user
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            // Stops and releases the recorder, then stops the service, so onDestroy finds recorder
            // null.
            stopRecording();

            Toast.makeText(getApplicationContext(), R.string.record_toast, Toast.LENGTH_LONG).show();
        }
    }
}
