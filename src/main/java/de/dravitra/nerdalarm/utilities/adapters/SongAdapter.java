package de.dravitra.nerdalarm.utilities.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.dravitra.nerdalarm.R;
import de.dravitra.nerdalarm.utilities.PlayService;
import de.dravitra.nerdalarm.utilities.models.SongModel;

import java.util.List;

// adapter for our customlist
public class SongAdapter extends ArrayAdapter {
    private static final String TAG = "SongAdapter";

    //context and resource id
    private final Context context;
    private final List<SongModel> songs;
    private final int resource;

    //helpers
    private ViewHolder previousView;

    //our constructor
    public SongAdapter(Context context, int resource, List<SongModel> songs) {
        super(context, 0, songs);

        this.context = context;
        this.songs = songs;
        this.resource = resource;

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(audioCompletedReceiver,
                new IntentFilter("audioStopped"));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        final ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // get the layout elements from the list item layout
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(resource, parent, false);

            viewHolder.playFileButton = rowView.findViewById(R.id.item_play);
            viewHolder.itemTitle = rowView.findViewById(R.id.item_title);
            viewHolder.itemArtist = rowView.findViewById(R.id.item_artist);
            viewHolder.itemAlbum = rowView.findViewById(R.id.item_album);

            rowView.setTag(viewHolder);
            // Only changes the icon while something plays; a recycled row can otherwise keep an
            // earlier stop icon.
            checkIfPlaying(position, viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            checkIfPlaying(position, viewHolder);

            rowView = convertView;
        }

        // get the information elements from the list item
        viewHolder.itemTitle.setText(songs.get(position).songName.replaceFirst("[.][^.]+$", ""));
        viewHolder.itemArtist.setText(songs.get(position).artistName);
        viewHolder.itemAlbum.setText(songs.get(position).albumName);


        // play or stop the song on click
        viewHolder.playFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check if anything is still running and stop!
                if (PlayService.isStarted) {
                    releasePlayer();

                    // Tapping the playing row toggles it off instead of restarting it. Rows are
                    // recycled, so the song tells, not the holder.
                    if (songs.get(position).songUrl.equals(PlayService.getAudioPath())) return;
                }

                //start service and play the song from its url
                Intent playIntent = new Intent(getContext(), PlayService.class);
                playIntent.putExtra("PATH", songs.get(position).songUrl);
                getContext().startService(playIntent);
                previousView = viewHolder;

                viewHolder.playFileButton.setImageResource(R.drawable.ic_stop);
            }
        });

        return rowView;
    }

    /**
     * checks if song is playing - > if it is set stop button
     *
     * @param position   position of clicked item
     * @param viewHolder current viewholder
     */
    private void checkIfPlaying(int position, ViewHolder viewHolder) {
        if (PlayService.isStarted) {
            //check if song from list is running and show stop button if it is
            if (PlayService.getAudioPath().equals(songs.get(position).songUrl)) {
                viewHolder.playFileButton.setImageResource(R.drawable.ic_stop);
                previousView = viewHolder;
            } else
                viewHolder.playFileButton.setImageResource(R.drawable.ic_play_arrow);
        }
    }

    /**
     * stops the service
     */
    private void releasePlayer() {
        Intent detailIntent = new Intent(getContext(), PlayService.class);
        getContext().stopService(detailIntent);

        if (previousView != null) {
            previousView.playFileButton.setImageResource(R.drawable.ic_play_arrow);
        }
    }

    /**
     * onDestroy method for stopping service and unregister broadcast
     */
    public void onDestroy() {
        //stop services
        Intent intent = new Intent(getContext(), PlayService.class);
        getContext().stopService(intent);

        // Must be called by the owner; otherwise the receiver stays registered and keeps the
        // adapter alive.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(audioCompletedReceiver);
    }

    //listener for song completed
    private final BroadcastReceiver audioCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets the icon when a song finishes, since playback can end without a tap.
            if (previousView != null)
                previousView.playFileButton.setImageResource(R.drawable.ic_play_arrow);
        }
    };
}
