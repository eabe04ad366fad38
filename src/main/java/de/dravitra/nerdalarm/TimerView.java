package de.dravitra.nerdalarm;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Base for the dial views; subclasses draw the face and translate touches into hour, minute and
 * second values.
 */
abstract class TimerView extends SurfaceView {

    public float density;

    public long countdownTime;
    // draw specifics
    public int chosenDrawMethod = 2;
    protected int initialHour;
    protected int initialMinute;
    protected int initialSecond;

    public boolean isStaticView;


    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TimerView(Context preview) {
        super(preview);
    }

    // affects canvas related objects
    public abstract void init(Context c, int[] values);

    /**
     * Does nothing here; subclasses may record which orbit a touch starts on.
     */
    public void chooseOrbit(Point p) {
    }

    /**
     * Check which orbit was touched, if any.
     *
     * @param p Point where the touch/swipe event occured.
     */
    public int[] checkOrbit(Point p) {
        // Default returns an empty array, which callers treat as no orbit touched.
        return new int[]{};
    }

    // when countdown is active, call appropriate hand handling method
    public abstract void countItDown(int[] time);

    /**
     * Subclasses implement this to halt any running display update.
     */
    public abstract void pause();

    public abstract void setRandomTime(long seconds);

}
