/*
 * Lists the audio files in the app's files directory, returns the one the user taps to the caller
 * as an activity result, and deletes entries after a confirming dialog. It asks for the microphone
 * permission when created and closes if the permission is refused. New recordings are made in
 * RecordingFragment, which this activity opens and which calls onRecordSaved to append the saved
 * file to the list. Every way out stops or releases playback, then finishes with the same slide
 * animation.
 */
package de.dravitra.nerdalarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.dravitra.nerdalarm.utilities.PlayService;
import de.dravitra.nerdalarm.utilities.adapters.RecListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RecordingListActivity extends AppCompatActivity implements RecordingFragment.RecordListener {
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private RecListAdapter recordAdapter;
    private List<File> recordedAudios;
    private boolean permissionToRecordAccepted = false;
    private final String [] permissions = {Manifest.permission.RECORD_AUDIO};

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_RECORD_AUDIO_PERMISSION:
                // A denied or empty result (an interrupted request returns no grants) counts as
                // refused; any other request code leaves the flag as it was.
                permissionToRecordAccepted  = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }
        if (!permissionToRecordAccepted ) finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_list);
        // The request is asynchronous, so the list is built straight away and the answer arrives
        // later in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions ,REQUEST_RECORD_AUDIO_PERMISSION);
        initList();

    }

    private void initList() {
        ListView recordList = (ListView) findViewById(R.id.recordList);
        recordList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        File filesDir = new File(getFilesDir().getAbsolutePath());
        // The list holds every file in the files directory; the copy into an ArrayList lets
        // entries be removed and added later.
        recordedAudios = new ArrayList<>(Arrays.asList(filesDir.listFiles()));
        for(File audioFile : recordedAudios) {
            if(audioFile.getName().equals("audiorecording.3gp")) {
            }
        }

        Iterator<File> fileIterator = recordedAudios.iterator();
        while(fileIterator.hasNext()) {
            File file = fileIterator.next();
            if(file.getName().equals("audiorecording.3gp"))
                fileIterator.remove();
        }
        if(recordedAudios.size() == 0) {
            Toast.makeText(this, R.string.rec_toast, Toast.LENGTH_SHORT).show();
        }
        recordAdapter = new RecListAdapter(this, R.layout.layout_recorded_item, recordedAudios);
        recordList.setAdapter(recordAdapter);

        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,final  int position, long id) {
                // The tapped file's name and absolute path go back to the caller under the keys
                // "Title" and "Url", followed by the RESULT_OK result.
                String title = recordedAudios.get(position).getName();
                String url= recordedAudios.get(position).getAbsolutePath();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("Title", title);
                resultIntent.putExtra("Url", url);
                setResult(Activity.RESULT_OK, resultIntent);
                // Stops any preview playback before leaving.
                stopService(new Intent(getApplicationContext(), PlayService.class));
                recordAdapter.onDestroy();
                finish();
                overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);

            }
        });
        recordList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordingListActivity.this);
                builder.setTitle(R.string.rec_dialogtitle)
                        .setMessage(R.string.rec_dialogtext)
                        .setPositiveButton(R.string.dialog_pos, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The file is read by position and deleted before that position is
                                // removed from the list, so the list entry and the file removed
                                // always match.
                                recordedAudios.get(position).delete();
                                recordedAudios.remove(position);
                                recordAdapter.notifyDataSetChanged();
                                dialog.cancel();

                            }
                        })
                        .setNegativeButton(R.string.dialog_neg, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();

                return true;
            }
        });
    }

    private void showDialog() {

        // Added without a back-stack entry; commitAllowingStateLoss lets the commit go through
        // even after the activity's state has been saved.
        RecordingFragment newFragment = RecordingFragment.newInstance(7);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(newFragment, "dialog");
        fragmentTransaction.commitAllowingStateLoss();
    }


    @Override
    public void onRecordSaved(File file) {
        // Appends the saved file at the end of the list and redraws it, so it shows without the
        // directory being read again.
        recordedAudios.add(file);
        recordAdapter.notifyDataSetChanged();

    }

    public void onClick(View v) {
       showDialog();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Back, the hardware back key and the home button all call recordAdapter.onDestroy, finish
        // and slide out the same way.
        recordAdapter.onDestroy();
        finish();
        overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                super.onBackPressed();
                recordAdapter.onDestroy();
                finish();
                overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
                break;

        }
        // Returns true for every item, so menu selections are never passed on to other handlers.
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            recordAdapter.onDestroy();
            finish();
            overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
