/*
 * Caches one song row's views so a recycled row can reuse them without finding them again.
 */
package de.dravitra.nerdalarm.utilities.adapters;

import android.widget.ImageButton;
import android.widget.TextView;

/**
 * class that holds listview items
 */
class ViewHolder {
    TextView itemTitle, itemArtist, itemAlbum;
    String path;
    ImageButton playFileButton;

    boolean isPlaying;
}
