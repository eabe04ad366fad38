/*
 * Shows a recording dialog that records one temporary clip, plays it back, deletes it or saves it
 * under a user-given title in the app's files directory. Recording and playback run in
 * RecordingService and PlayService, which the dialog starts and stops with intents while tracking
 * its own REC_MODE. That mode drives the single record/play control and is redrawn through
 * updateButtonView after every change. A local "audioStopped" broadcast, listened for only between
 * onResume and onPause, moves the mode back to READY_TO_PLAY. Saving renames the temporary file
 * and reports it to the hosting activity, which must implement RecordListener.
 */
package de.dravitra.nerdalarm;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.dravitra.nerdalarm.utilities.PlayService;
import de.dravitra.nerdalarm.utilities.RecordingService;

import java.io.File;

public class RecordingFragment extends DialogFragment {
    private static final String  TAG= "RecordingFragment";
    private ImageView recButton;
    private ImageView recStateView;
    private ImageView clearButton;
    private TextView recText;
    private TextView deleteText;
    /**
     * Absolute path of the temporary clip, rebuilt in every onCreateDialog; it is static, so all
     * instances share it.
     */
    private static String recordedFileName = null;

    private EditText editTitle;
    /**
     * Starts at READY_TO_RECORD; onCreateDialog may replace it before any view is drawn.
     */
    private REC_MODE rec_mode = REC_MODE.READY_TO_RECORD;

    static RecordingFragment newInstance(int num) {
        RecordingFragment f = new RecordingFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View rootView = inflater.inflate(R.layout.fragment_record, null);
        // The temporary clip always lives at <filesDir>/audiorecording.3gp, and every delete, play
        // and save below works on this path.
        recordedFileName = getActivity().getFilesDir().getAbsolutePath();
        recordedFileName += "/audiorecording.3gp";
        File record = new File(recordedFileName);
        boolean isRecording = RecordingService.isStarted;
        boolean isPlaying = PlayService.isStarted;
        // Restores the mode from what is already running when the dialog is rebuilt. With the clip
        // present, a running RecordingService gives RECORDING, else a running PlayService gives
        // PLAYING, else READY_TO_PLAY. Without the clip the mode stays READY_TO_RECORD whatever
        // the services report.
        if(record.exists()) {
            if (!isRecording) {
                if(!isPlaying) {
                    rec_mode = REC_MODE.READY_TO_PLAY;
                } else {
                    rec_mode = REC_MODE.PLAYING;
                }
            } else {
                rec_mode = REC_MODE.RECORDING;
            }
        }

        // Must run before the dialog is shown, because it wires every listener and draws the mode
        // chosen above.
        initElements(rootView);
        Dialog alertDialog = new Dialog(getContext(), R.style.ThemeOverlay_AppCompat_Dialog);
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(rootView);


        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and removed in onPause, so stop notifications are
        // handled only while the dialog is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("audioStopped"));
    }

    private void initElements(View v){
        recButton = (ImageView) v.findViewById(R.id.recButton);
        LinearLayout recLayout = (LinearLayout) v.findViewById(R.id.linear_rec_layout);
        // Steps through the cycle READY_TO_RECORD → RECORDING → READY_TO_PLAY → PLAYING →
        // READY_TO_PLAY; once a clip exists, recording again needs the delete control, which
        // resets the mode.
        recLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(rec_mode ==  REC_MODE.READY_TO_RECORD) {
                    rec_mode = REC_MODE.RECORDING;
                    startRecording();
                } else if(rec_mode == REC_MODE.RECORDING) {
                    stopRecording();
                    rec_mode = REC_MODE.READY_TO_PLAY;
                } else if(rec_mode == REC_MODE.READY_TO_PLAY) {
                    startPlaying();
                    rec_mode = REC_MODE.PLAYING;
                } else {
                    stopPlaying();
                    rec_mode = REC_MODE.READY_TO_PLAY;
                }
                updateButtonView(rec_mode);

            }
        });
        recText = (TextView) v.findViewById(R.id.recText);
        deleteText = (TextView) v.findViewById(R.id.delete_txt);
        LinearLayout deleteLayout = (LinearLayout) v.findViewById(R.id.linear_delete_layout);
        clearButton = (ImageView) v.findViewById(R.id.deleteButton);
        // Stops a playback, throws away the temporary clip and returns the dialog to its recording
        // state; the redraw also disables this control again.
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlaying();
                rec_mode = REC_MODE.READY_TO_RECORD;
                updateButtonView(rec_mode);
                File file = new File(recordedFileName);
                if(file.exists()) {
                    file.delete();
                }
            }
        });

        editTitle = (EditText) v.findViewById(R.id.edit_title);
        editTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the invalid-title background that the save handler sets once the user
                // types anything.
                if(s.length() > 0)
                    editTitle.setBackgroundResource(R.drawable.rounded_edittext);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Only a starting value; updateButtonView below enables the control again when the mode is
        // READY_TO_PLAY.
        clearButton.setEnabled(false);

        recStateView = (ImageView) v.findViewById(R.id.recStateView);
        // recStateView is assigned just above, so this first redraw must stay after it.
        updateButtonView(rec_mode);
        ImageButton delete = (ImageButton) v.findViewById(R.id.delete);
        // Cancels the whole dialog: removes the clip and stops both services even when neither is
        // running, then closes.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(recordedFileName);
                if(file.exists()) {
                    file.delete();
                }
                getActivity().stopService(new Intent(getActivity(), RecordingService.class));
                getActivity().stopService(new Intent(getActivity(), PlayService.class));


                dismiss();

            }
        });
        ImageButton save = (ImageButton) v.findViewById(R.id.save);
        // Saving needs an existing clip and a non-blank title that can name a file; else the
        // dialog stays open.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(recordedFileName);
                if(!file.exists()){
                    Toast.makeText(getActivity(), "Keine Aufnahme vorhanden", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(editTitle.getText().toString().length() == 0) {
                    editTitle.setBackgroundResource(R.drawable.rounded_edittext_invalid);
                    return;
                }
                String fileName = editTitle.getText().toString();
                // Only trailing spaces are trimmed; "Alarm  " becomes "Alarm" and is saved as
                // <filesDir>/Alarm.3gp, while leading spaces stay in the name.
                while (fileName.length() > 0 && fileName.charAt(fileName.length() - 1) == ' ') {
                    fileName = fileName.substring(0, fileName.length() - 1);
                }
                // A title made only of spaces counts as empty
                if(fileName.length() == 0) {
                    editTitle.setBackgroundResource(R.drawable.rounded_edittext_invalid);
                    return;
                }
                fileName = getActivity().getFilesDir().getAbsolutePath() + "/"+ fileName + ".3gp";
                File finalRecording = new File(fileName);
                // A recording or playback ends before the clip is saved.
                stopRecording();
                stopPlaying();
                rec_mode = REC_MODE.READY_TO_PLAY;
                updateButtonView(rec_mode);
                // The temporary file becomes the final file, so the next dialog starts with no
                // clip and opens in READY_TO_RECORD. A title that cannot name a file (a "/" in
                // it) leaves the clip and marks the title.
                if (!file.renameTo(finalRecording)) {
                    editTitle.setBackgroundResource(R.drawable.rounded_edittext_invalid);
                    return;
                }
                ((RecordListener) getActivity()).onRecordSaved(finalRecording);
                // The host is cast to RecordListener here, so an activity that does not implement
                // it throws a ClassCastException on save.
                dismiss();
            }
        });

    }

    /**
     * RECORDING and PLAYING leave the delete control as it was: disabled after READY_TO_RECORD,
     * enabled after READY_TO_PLAY, so deleting is possible during playback but not during
     * recording.
     */
    private void updateButtonView(REC_MODE mode) {
        switch (mode) {
            case READY_TO_RECORD:
                recButton.setImageResource(R.drawable.ic_rec_arrow);
                recText.setText(R.string.record_start);
                recStateView.setImageResource(R.drawable.ic_mic_inactive);
                clearButton.setImageResource(R.drawable.ic_clear_inactive);
                clearButton.setEnabled(false);
                deleteText.setTextColor(Color.parseColor("#9fa49f"));
                break;
            case RECORDING:
                recButton.setImageResource(R.drawable.ic_rec_stop);
                recText.setText(R.string.record_stop);
                recStateView.setImageResource(R.drawable.ic_mic_active);

                break;
            case READY_TO_PLAY:
                recButton.setImageResource(R.drawable.ic_play_arrow);
                recText.setText(R.string.play_start);
                recStateView.setImageResource(R.drawable.ic_replay_inactive);
                clearButton.setImageResource(R.drawable.ic_clear);
                clearButton.setEnabled(true);
                deleteText.setTextColor(Color.parseColor("#000000"));
                break;
            case PLAYING:
                recButton.setImageResource(R.drawable.ic_stop);
                recText.setText(R.string.play_stop);
                recStateView.setImageResource(R.drawable.ic_replay_active);

                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Dismissing by back press or an outside touch discards the clip and stops both services,
        // just like the cancel button.
        File file = new File(recordedFileName);
        if(file.exists()) {
            file.delete();
        }
        getActivity().stopService(new Intent(getActivity(), RecordingService.class));
        getActivity().stopService(new Intent(getActivity(), PlayService.class));
    }


    private void startRecording() {
        getActivity().startService(new Intent(getActivity(), RecordingService.class));
    }

    private void stopRecording() {
        getActivity().stopService(new Intent(getActivity(), RecordingService.class));

    }



    private void startPlaying() {
        Intent playIntent =  new Intent(getActivity(), PlayService.class);
        // PlayService receives the clip's absolute path through the "PATH" extra.
        playIntent.putExtra("PATH", recordedFileName);
        getActivity().startService(playIntent);
    }

    private void stopPlaying() {
        getActivity().stopService(new Intent(getActivity(), PlayService.class));
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause() so that no broadcast reaches the fragment once it is
        // out of the foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any "audioStopped" broadcast, whether recording or playback ended, leaves a playable
            // clip, so the mode becomes READY_TO_PLAY.
            rec_mode = REC_MODE.READY_TO_PLAY;
            updateButtonView(rec_mode);
        }
    };

    /**
     * Callback the hosting activity implements to receive the renamed, saved recording.
     */
    public interface RecordListener {
        void onRecordSaved(File file);
    }

    public enum REC_MODE {READY_TO_RECORD, RECORDING, READY_TO_PLAY, PLAYING}

}
