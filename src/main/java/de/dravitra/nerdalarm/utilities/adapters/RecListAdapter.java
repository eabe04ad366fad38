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

import java.io.File;
import java.util.List;

/**
 * RecListAdapter userd for showing created recordings in a listview
 */
public class RecListAdapter extends ArrayAdapter<File> {
    private static final String TAG = "RecListAdapter";

    //context and resource id
    private final Context context;
    private final List<File> fileList;
    private final int resource;

    //helpers
    private ViewHolder previousView;

    /**
     * constructor and registering broadcast when PlayService stopped playing
     *
     * @param context_     application context
     * @param resource_    layout id of list view
     * @param objects_     recording files in a list
     */
    public RecListAdapter(Context context_, int resource_, List<File> objects_) {
        super(context_, 0, objects_);

        fileList = objects_;
        context = context_;
        resource = resource_;

        // Registered for the adapter's lifetime; onDestroy must be called to unregister it, or the
        // receiver keeps the adapter alive.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("audioStopped"));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        final ViewHolder viewHolder;

        //on first time initialize view and set viewholder
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            rowView = layoutInflater.inflate(resource, parent, false);

            viewHolder.playFileButton = rowView.findViewById(R.id.item_play);
            viewHolder.itemName = rowView.findViewById(R.id.item_name);

            rowView.setTag(viewHolder);

            //check if clicked recording is playing -> show current state
            checkIfPlaying(position, viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();

            //check if clicked recording is playing -> show current state
            checkIfPlaying(position, viewHolder);

            rowView = convertView;
        }

        //get file from list via position and set name in viewholder
        viewHolder.itemName.setText(fileList.get(position).getName().replaceFirst("[.][^.]+$", ""));

        //click play audio button
        viewHolder.playFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check if something is running -> stop it
                if (PlayService.isStarted) {
                    // stopService leads to onDestroy, which clears isStarted and looped.
                    releasePlayer();

                    // A tap on the row already playing only stops it; a tap on another row goes on
                    // to start its file. Rows are recycled, so the file tells, not the holder.
                    if (fileList.get(position).getAbsolutePath().equals(PlayService.getAudioPath())) return;
                }

                //start service and play sound from path
                PlayService.looped = true;
                Intent playIntent = new Intent(getContext(), PlayService.class);
                playIntent.putExtra("PATH", fileList.get(position).getAbsolutePath());

                getContext().startService(playIntent);

                //set previousView and show stop button
                previousView = viewHolder;
                viewHolder.playFileButton.setImageResource(R.drawable.ic_stop);
            }
        });

        return rowView;
    }

    /**
     * checks if recording is playing -> set stop button
     *
     * @param position   position of clicked item
     * @param viewHolder current viewholder
     */
    private void checkIfPlaying(int position, ViewHolder viewHolder) {
        if (PlayService.isStarted) {
            //check if recording from list is running and show stop button if it is
            if (PlayService.getAudioPath().equals(fileList.get(position).getAbsolutePath())) {
                viewHolder.playFileButton.setImageResource(R.drawable.ic_stop);
                // Keeps previousView pointing at the holder that shows the stop icon after rows
                // are recycled.
                previousView = viewHolder;
            } else
                viewHolder.playFileButton.setImageResource(R.drawable.ic_play_arrow);
        }
    }

    /**
     * stops the service
     */
    private void releasePlayer() {
        //stop player
        Intent detailIntent = new Intent(getContext(), PlayService.class);
        getContext().stopService(detailIntent);

        //change the previous button
        if (previousView != null) {
            previousView.playFileButton.setImageResource(R.drawable.ic_play_arrow);
        }
    }

    //helper class for viewholder pattern
    class ViewHolder {
        TextView itemName;
        ImageButton playFileButton;
    }


    /**
     * onDestroy method for stopping service and unregister broadcast
     */
    public void onDestroy() {
        //stop services
        Intent intent = new Intent(getContext(), PlayService.class);
        // Stops playback started from any list, since PlayService is one service.
        getContext().stopService(intent);

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    // Our handler for received Intents.
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets only the last row whose icon was set to stop.
            if (previousView != null) previousView.playFileButton.setImageResource(R.drawable.ic_play_arrow);
        }
    };
}
