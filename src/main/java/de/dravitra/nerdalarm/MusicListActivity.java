/*
 * Lets the user pick a music file from the device media store and returns its title and file path
 * to the caller. On start it checks the read-storage permission on Android M and later, loading at
 * once if granted or in the grant callback otherwise. loadSongs queries the media store, builds
 * SongModel entries and binds them to a SongAdapter. A tap stops PlayService and returns "Title"
 * and "Url" with RESULT_OK. The item-tap, back, up and stop paths call songAdapter.onDestroy,
 * guarding against null where the adapter may not exist yet.
 */
package de.dravitra.nerdalarm;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.dravitra.nerdalarm.utilities.PlayService;
import de.dravitra.nerdalarm.utilities.adapters.SongAdapter;
import de.dravitra.nerdalarm.utilities.models.SongModel;

import java.util.ArrayList;

public class MusicListActivity extends AppCompatActivity {
    private static final String TAG = "MusicListActivity";
    private ArrayList<SongModel> songs;
    private SongAdapter songAdapter;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_READ_EXT_STORAGE = 12;

    /**
     * Runs on every start, so the song list and adapter are rebuilt each time the activity becomes
     * visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_READ_EXT_STORAGE);
            }else {
                loadSongs();
            }
        }else{
            loadSongs();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case PERMISSION_READ_EXT_STORAGE:
                // A denied or cancelled request (empty results) leaves the list unloaded and shows
                // no toast.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    loadSongs();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_music_list);
    }

    private void loadSongs(){
        songs = new ArrayList<>();

        ContentResolver contentResolver = getContentResolver();
        Uri songUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A null projection returns all columns; the selection keeps only rows flagged as music.
        Cursor songCursor = contentResolver.query(songUri, null, MediaStore.Audio.Media.IS_MUSIC + "!=0", null, null);

        if(songCursor != null){
            String name;
            String artist;
            String songUrl;
            String album;
            String title;
            if(songCursor.moveToFirst()){
                do{
                    name = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    artist = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    // The DATA column holds the file path, which is returned as "Url".
                    songUrl = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    album = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    title = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

                    SongModel song = new SongModel(album, title, artist, songUrl);
                    songs.add(song);
                }while(songCursor.moveToNext());
            }
            songCursor.close();
        }

        // An empty result still binds an empty adapter below, so the list and click handling are
        // set up either way.
        if(songs.size() == 0){
            Toast.makeText(this, R.string.musiclist_toast_no_audio, Toast.LENGTH_LONG).show();
        }

        ListView list = (ListView) findViewById(R.id.musiclist);
        songAdapter = new SongAdapter(this, R.layout.layout_songs_item, songs);
        list.setAdapter(songAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stops any preview playing through PlayService before returning the choice.
                stopService(new Intent(getApplicationContext(), PlayService.class));
                passResult(position);
            }
        });
    }

    /**
     * position indexes songs, the same list that backs the adapter, so the returned entry matches
     * the tapped row.
     */
    private void passResult(int position) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Title", songs.get(position).songName);
        returnIntent.putExtra("Url", songs.get(position).songUrl);
        setResult(RESULT_OK, returnIntent);
        songAdapter.onDestroy();
        finish();
        overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
    }

    @Override
    public void onBackPressed() {
        if (songAdapter != null) {
            songAdapter.onDestroy();
        }
        finish();
        overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The Up arrow is treated like back; any item reports as handled by returning true.
        if(id == android.R.id.home){
            super.onBackPressed();
            if (songAdapter != null) {
                songAdapter.onDestroy();
            }
            finish();
            overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (songAdapter != null) {
                songAdapter.onDestroy();
            }
            finish();
            overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleanup runs when the activity leaves the screen, not during a configuration change; the
        // null check covers a stop before loadSongs has run.
        if(!isChangingConfigurations() && songAdapter != null) {
            songAdapter.onDestroy();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
