package de.dravitra.nerdalarm.utilities.adapters;

import android.widget.Switch;
import android.widget.TextView;

/**
 * holder that holds the views of an alarm list row
 */
class MyViewHolder {
    /**
     * Filled once per inflated row and reused through the row tag.
     */
    TextView timeText, titleText, urlText;
    Switch switcher;
}
