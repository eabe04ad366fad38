/*
 * Lets the user create or edit one alarm, with a time picker, a name field and a wake-up sound
 * picked from either a music list or a recordings list, each started for a result. The choices
 * live in the activity's fields, which are filled first from the saved instance state, then from
 * an "Entry" parcelable in the intent extras, and last from the saved picker time.
 * checkIfCompleted switches the save icon after each change. saveEntry runs its own checks, writes
 * through AlarmListDataSource and finishes with RESULT_OK. An entry that came in active is handed
 * to AlertController once the activity is finishing.
 */
package de.dravitra.nerdalarm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.dravitra.nerdalarm.utilities.alerts.AlertController;
import de.dravitra.nerdalarm.utilities.alerts.ManufactorUtil;
import de.dravitra.nerdalarm.utilities.data.AlarmDataObject;
import de.dravitra.nerdalarm.utilities.data.AlarmListDataSource;

public class AlarmSetActivity extends AppCompatActivity {

    private static final String TAG = AlarmSetActivity.class.getSimpleName();

    /**
     * Both request codes are handled the same way in onActivityResult; they only tell which list
     * was opened.
     */
    private static final int PICK_MUSIC_REQUEST = 1;
    private static final int PICK_RECORD_REQUEST = 2;

    private ImageButton save;
    private TimePicker picker;

    private TextView textSound;

    private ImageButton chooseSound;

    private EditText alarmName;

    /**
     * Display title of the chosen sound, with its file extension stripped; null until a sound is
     * picked or loaded.
     */
    private String selectedWakeUpSong;
    /**
     * Path of the chosen sound; saveEntry and checkIfCompleted treat null as "no sound yet".
     */
    private String selectedWakeUpPath;
    /**
     * Either "Recordings", "Music" or null, where null means no source has been chosen yet.
     */
    private String selectedWakeUpSource;

    private SharedPreferences prefs;

    /**
     * -1 marks a new alarm; any other value is the id of a stored entry, which saveEntry updates
     * instead of creating a new row.
     */
    private long selectedId;

    /**
     * The loaded entry if it came in active; MainActivity cancelled it, leaving sets it again.
     */
    private AlarmDataObject activeEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_set);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // TimePicker
        picker = (TimePicker) findViewById(R.id.timePicker);
        // The 24-hour setting comes from its own preferences file, not the default preferences,
        // and defaults to 24-hour when unset.
        SharedPreferences settingsFile = getSharedPreferences("ClockSettingsFile", MODE_PRIVATE);
        boolean localeFormat24 = settingsFile.getBoolean("format_24", true);
        picker.setIs24HourView(localeFormat24);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The battery hint is shown only while "pref_battery_hint" is unset or true, and only on
        // API 23+ or when ManufactorUtil recognises the device; checkboxClicked turns the
        // preference off.
        if(prefs.getBoolean("pref_battery_hint", true) &&
                (checkForAndroidVersion() || checkForManufactors())) {
            LinearLayout hintScreen = (LinearLayout) findViewById(R.id.ll_hints);
            TextView textHint = (TextView) findViewById(R.id.tv_hints);
            hintScreen.setVisibility(View.VISIBLE);
            textHint.setVisibility(View.VISIBLE);
        }

        selectedId = -1;

        textSound = (TextView) findViewById(R.id.chosen_sound);
        textSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before any source radio button has been clicked, tapping the sound label does
                // nothing.
                if(selectedWakeUpSource == null){
                    return;
                } else if ("Recordings".equals(selectedWakeUpSource)){
                    searchForRecordings();
                } else {
                    searchForMusic();
                }
            }
        });

        alarmName = (EditText) findViewById(R.id.alarm_name);
        alarmName.setCursorVisible(false);
        alarmName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Make the cursor visible on click
                alarmName.setCursorVisible(true);
                // Returning false lets the EditText still handle the touch, so focus and typing
                // work as usual.
                return false;
            }
        });
        alarmName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit hides the cursor again and re-evaluates whether the save icon should
                // look active.
                alarmName.setCursorVisible(false);
                checkIfCompleted();
            }

        });

        // Handle clicks on the sound source radio buttons
        RadioButton radioRecordings = (RadioButton) findViewById(R.id.radio_recordings);
        radioRecordings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });
        RadioButton radioMusic = (RadioButton) findViewById(R.id.radio_music);
        radioMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonClicked(view);
            }
        });

        chooseSound = (ImageButton) findViewById(R.id.chooseSound);
        // Stays disabled until a source is known, from a radio click, restored state or a loaded
        // entry.
        chooseSound.setEnabled(false);

        save = (ImageButton) findViewById(R.id.save);
        save.setImageResource(R.drawable.circle_ok_inactive);

        // Vom UI initialisieren, wenn Bildschirm rotiert wird
        if (savedInstanceState != null) {
            selectedWakeUpSong = savedInstanceState.getString("Song");
            selectedWakeUpPath = savedInstanceState.getString("Path");
            selectedId = savedInstanceState.getLong("Id");
            selectedWakeUpSource = savedInstanceState.getString("Source");

            textSound.setText(selectedWakeUpSong);

            if(selectedWakeUpSource != null){
                chooseSound.setEnabled(true);
            }
        }

        // Bestehenden Eintrag aus den Intent-Extras laden
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Any extras are expected to carry an "Entry" parcelable; the name and id always come
            // from it, even after a rotation.
            AlarmDataObject entry = bundle.getParcelable("Entry");
            alarmName.setText(entry.getName());
            selectedId = entry.getId();
            // After a rotation the restored sound stays; it may have been chosen anew.
            if (savedInstanceState == null) {
                textSound.setText(entry.getSound());
                selectedWakeUpSong = entry.getSound();
                selectedWakeUpPath = entry.getPath();
            }
            if (entry.isActive()) {
                activeEntry = entry;
            }

            // Set the time picker
            String[] timeString = entry.getTime().split(":");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                picker.setHour(Integer.parseInt(timeString[0]));
                picker.setMinute(Integer.parseInt(timeString[1]));
            } else{
                //noinspection deprecation
                picker.setCurrentHour(Integer.parseInt(timeString[0]));
                //noinspection deprecation
                picker.setCurrentMinute(Integer.parseInt(timeString[1]));
            }

            // Mark the entry as complete
            save.setImageResource(R.drawable.circle_ok_active);

            Log.i(TAG, "selectedWakeUpPath: " + selectedWakeUpPath);
            // Check the wake up sound source button
            if(!selectedWakeUpPath.toLowerCase().contains("dravitra.nerdalert".toLowerCase())){
                radioMusic.setChecked(true);
                chooseSound.setImageResource(R.drawable.folder_note);
                selectedWakeUpSource = "Music";
            } else{
                radioRecordings.setChecked(true);
                selectedWakeUpSource = "Recordings";
                chooseSound.setImageResource(R.drawable.folder_mic);
            }
            chooseSound.setEnabled(true);
            // This can turn the icon set just above back to inactive, for example when the loaded
            // name is empty.
            checkIfCompleted();
        }

        // The time picker keeps no state of its own through a rotation, and the entry's time above
        // must not replace the one chosen.
        if (savedInstanceState != null) {
            //noinspection deprecation
            picker.setCurrentHour(savedInstanceState.getInt("Hour"));
            //noinspection deprecation
            picker.setCurrentMinute(savedInstanceState.getInt("Minute"));
        }
    }

    private boolean checkForManufactors() {
        // True when ManufactorUtil returns any non-null value for this device.
        return ManufactorUtil.getManufactor(this) != null;
    }

    private boolean checkForAndroidVersion() {
        // Returns true on every device running API 23 or later, so the hint's version condition
        // depends on the API level alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPackageName();
            getSystemService(PowerManager.class);
            return true;
        }
        return false;
    }


    /**
     * The necessary methods for preserving selected wake up sound information on screen rotation.
     */

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate; "Hour" and "Minute" are applied
        // there after the entry's own time.
        outState.putString("Song", selectedWakeUpSong);
        outState.putString("Path", selectedWakeUpPath);
        outState.putString("Source", selectedWakeUpSource);
        outState.putLong("Id", selectedId);
        //noinspection deprecation
        outState.putInt("Hour", picker.getCurrentHour());
        //noinspection deprecation
        outState.putInt("Minute", picker.getCurrentMinute());
        checkIfCompleted();
        super.onSaveInstanceState(outState);
    }

    private void checkIfCompleted() {
        // Only the path and the name decide the icon; saveEntry checks the song title too, so an
        // active icon does not prove that saving will succeed.
        if(selectedWakeUpPath != null && alarmName.getText().length() > 0){
            save.setImageResource(R.drawable.circle_ok_active);
        } else{
            save.setImageResource(R.drawable.circle_ok_inactive);
        }

    }

    /**
     * Opens the list of music files to choose from.
     */

    private void searchForMusic() {
        Intent searchForMusic = new Intent(this, MusicListActivity.class);
        // The result arrives in onActivityResult with PICK_MUSIC_REQUEST.
        startActivityForResult(searchForMusic, PICK_MUSIC_REQUEST);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /**
     * Opens the list of recordings to choose from.
     */

    private void searchForRecordings() {
        Intent searchForRecordings = new Intent(this, RecordingListActivity.class);
        // The result arrives in onActivityResult with PICK_RECORD_REQUEST.
        startActivityForResult(searchForRecordings, PICK_RECORD_REQUEST);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

    }

    /**
     * The necessary method processing the return values from the recordings or music activity
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code leaves the song and path as they were, but
        // the label and icon are still refreshed below.
        if (requestCode == PICK_MUSIC_REQUEST || requestCode == PICK_RECORD_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Fetch the title chosen by the user, without file extension
                selectedWakeUpSong = data.getStringExtra("Title").replaceFirst("[.][^.]+$", "");
                selectedWakeUpPath = data.getStringExtra("Url");
            }
        }

        // After a radio click clears the song and the pick is cancelled, the dotted placeholder is
        // shown instead of an empty label.
        if(selectedWakeUpSong == null){
            textSound.setText(". . . . . . . . . . . . . . .");
        } else {
            textSound.setText(selectedWakeUpSong);
        }
        checkIfCompleted();
    }

    /**
     * The TimePickers each way of saving the time differs on different system versions.
     * The required method makes a distinction between the system versions and saves the time
     * accordingly.
     *
     * The information retrieved from the UI is inserted into the data base on save button click.
     */

    public void saveEntry(View view){
        String time;

        // The checks run in a fixed order (path, name, song), so only the first missing part is
        // reported in a toast.
        alarmName = (EditText) findViewById(R.id.alarm_name);
        String alarmNameText = alarmName.getText().toString();

        // Check the integrity of the alarm entry
        if(selectedWakeUpPath == null){
            Toast.makeText(AlarmSetActivity.this, R.string.alert_missing_entries,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if(alarmNameText.length() < 1){
            Toast.makeText(AlarmSetActivity.this, R.string.alert_missing_entries_name,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (selectedWakeUpSong == null){
            Toast.makeText(AlarmSetActivity.this, R.string.alert_missing_entries_sound,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        final AlarmListDataSource dataSource = new AlarmListDataSource(this);
        // The data source is opened before the write and closed after it on every path past the
        // checks.
        dataSource.open();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // %02d pads both fields, so hour 7 and minute 5 become "07:05", the format onCreate
            // parses back.
            time = String.format("%02d:%02d", picker.getHour(), picker.getMinute());
        } else{
            //noinspection deprecation
            time = String.format("%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
        }

        // The -1 set in onCreate survives only for a new alarm; a loaded or restored id routes the
        // save to an update.
        if(selectedId == -1){
            dataSource.createAlarmEntry(time, alarmNameText, selectedWakeUpSong, selectedWakeUpPath);
        } else{
            dataSource.updateEntry(selectedId, time, alarmNameText, selectedWakeUpSong,
                    selectedWakeUpPath);
        }
        dataSource.close();
        setResult(RESULT_OK);
        AlarmSetActivity.this.finish();
        this.overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
    }

    /**
     * However the editor is left, an entry that came in active is set again, at the stored time,
     * before MainActivity shows the list again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // A pause for a rotation or a move to the background is not finishing, so the alert is set
        // only when the editor is really being left.
        if (isFinishing() && activeEntry != null) {
            new AlertController(this).setAlert(activeEntry);
        }
    }

    @Override
    public void onBackPressed() {
        // This path returns RESULT_OK even though nothing is saved.
        super.onBackPressed();
        setResult(RESULT_OK);
        AlarmSetActivity.this.finish();
        this.overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like onBackPressed; every other item is reported as handled without
        // any action.
        switch (item.getItemId()){
            case android.R.id.home:
                super.onBackPressed();
                setResult(RESULT_OK);
                AlarmSetActivity.this.finish();
                this.overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode)
        {
            // The back key is consumed here; this path finishes without setting a result and
            // without the extra steps in onBackPressed.
            case KeyEvent.KEYCODE_BACK:
                finish();
                this.overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Intercept which RadioButton was clicked.
     *
     * @param view The selected radio button.
     */

    private void onRadioButtonClicked(View view) {
        // Switching the source discards the sound chosen before, so the save icon goes inactive
        // until a new sound is picked from the matching list.
        selectedWakeUpPath = null;
        selectedWakeUpSong = null;
        textSound.setText("......................");

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radio_recordings:
                    selectedWakeUpSource = "Recordings";
                    chooseSound.setImageResource(R.drawable.folder_mic);
                break;
            case R.id.radio_music:
                    selectedWakeUpSource = "Music";
                    chooseSound.setImageResource(R.drawable.folder_note);
                break;
            default:
                break;
        }

        // Only the default branch, an unknown view id, can leave the source unchanged; in every
        // other case the list opens right away.
        if (selectedWakeUpSource != null){
            chooseSound.setEnabled(true);
            textSound.setText(". . . . . . . . . . . . . . .");
            onChooseSound(null);
        }
    }

    /**
     * Opens the list matching the selected sound source.
     *
     * @param view The chooseSound button.
     */

    public void onChooseSound(View view) {
        // Any value other than "Recordings", including null, opens the music list.
        if ("Recordings".equals(selectedWakeUpSource)){
            searchForRecordings();
        } else{
            searchForMusic();
        }
    }

    public void checkboxClicked(View view){
        boolean checked = ((CheckBox) view).isChecked();
        SharedPreferences.Editor editor = prefs.edit();
        // A ticked box turns the hint off; the new value is only read in the next onCreate.
        if(checked) {
            editor.putBoolean("pref_battery_hint", false);
        } else{
            editor.putBoolean("pref_battery_hint", true);
        }
        editor.apply();
    }

    public void onHelpClick(View view){
        Intent helpIntent = new Intent(this, HelpActivity.class);
        // The "TROUBLE" extra is set to true for HelpActivity.
        helpIntent.putExtra("TROUBLE", true);
        startActivity(helpIntent);
    }

}
