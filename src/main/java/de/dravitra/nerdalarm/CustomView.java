package de.dravitra.nerdalarm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Base for the clock views; subclasses draw the current time while resumed.
 */
abstract class CustomView extends SurfaceView {

    public float density;

    // draw specifics
    public int chosenDrawMethod;

    public CustomView(Context context) {
        super(context);
    }

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts drawing when the argument is true.
     */
    public abstract void resume(boolean resume);

    /**
     * Halts any running display update.
     */
    public abstract void pause();
}
