/*
 * Paints the current wall-clock time as three coloured rings, arcs or hands on a SurfaceView,
 * redrawn about once a second by a background thread. resume sets hand sizes and, when asked,
 * starts the thread that runs the loop in run; pause clears the running flag and waits for that
 * thread to end. Each pass reads the clock in getTimeValues, turns hours, minutes and seconds into
 * degrees and paints them in the style selected by the inherited chosenDrawMethod. onSizeChanged
 * supplies the centre and maxRadius that every drawing method uses.
 */
package de.dravitra.nerdalarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import java.util.Calendar;

public class AnalogView extends CustomView implements Runnable {
    private final static String TAG = "AnalogView";
    private SurfaceHolder mSurfaceHolder;
    /**
     * Written on the caller's thread in pause and resume and read by the drawing thread, so it is
     * volatile to make the change visible to the loop.
     */
    private volatile boolean mRunning;
    private Paint mPaint;
    private Thread analogThread;
    private int mViewWidth;
    private int mViewHeight;
    private int maxRadius;
    private float[] pointerLength;
    private float[] pointerWidth;

    private final int[] colors = {getResources().getColor(R.color.hour),
            getResources().getColor(R.color.minute),
            getResources().getColor(R.color.second)};
    /**
     * Ring radii as fractions of maxRadius, indexed like colors: 0 hour, 1 minute, 2 second.
     */
    private final float[] radii = { .33f, .66f, 1f};

    public AnalogView(Context context) {
        super(context);
        init(context);
    }

    public AnalogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnalogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mSurfaceHolder = getHolder();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    public void pause(){
        // Clearing the flag first lets the loop finish its current pass; join then blocks until it
        // has, which can take up to the one-second sleep.
        mRunning = false;

        if (analogThread == null)
            return;
        try {
            analogThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resume(boolean startCountdown) {
        pointerLength = new float[]{0.5f, 0.75f, 0.9f};
        pointerWidth = new float[]{density * 10, density * 7, density * 1};

        // Without a countdown no thread is started, so nothing is painted by this view.
        if (!startCountdown) return;

        mRunning = true;
        // A new thread is made on each resume, because a finished thread cannot be started again.
        analogThread = new Thread(this);
        analogThread.start();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mViewWidth = w;
        mViewHeight = h;

        int shortestSide = Math.min(mViewHeight, mViewWidth);             //We use the shortest dimension to get the max radius of the views largest circle
        // Example: a 1080 x 1920 view gives (1080 - 32) / 2 - 20 = 504 pixels; any result above
        // 600 is capped below.
        maxRadius = ((shortestSide - 32) / 2) - 20;    //We still want a 20 pixel padding from the border

        if (maxRadius > 600) {
            maxRadius = 600;
        }
    }

    @Override
    public void run() {
        while (mRunning) {
            // When the surface is not valid, the loop checks again at once without sleeping.
            if (mSurfaceHolder.getSurface().isValid()) {
                Canvas drawingZone = mSurfaceHolder.lockCanvas();
                drawingZone.save();
                drawingZone.drawColor(Color.BLACK);

                // The clock is read on every pass, so the picture stays in step with real time
                // even if a pass runs late.
                double[] values = getTimeValues();

                switch (chosenDrawMethod){
                    case 1:
                        drawArc(drawingZone, values);
                        break;
                    case 2:
                        drawSatellite(drawingZone, values);
                        break;
                    case 3:
                        drawPointer(drawingZone, values);
                        break;
                    default:
                        break; //do nothing
                }

                try {
                    drawingZone.restore();
                    mSurfaceHolder.unlockCanvasAndPost(drawingZone);
                    // Sleeping after posting keeps the canvas unlocked while waiting; pause waits
                    // for this sleep to end.
                    Thread.sleep(1000);              //redraw view every second
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @NonNull
    private double[] getTimeValues() {
        Calendar c = Calendar.getInstance();

        double secondValue = (c.get(Calendar.SECOND) * 6);     //360° / 60 = 6° per second
        double minuteValue = c.get(Calendar.MINUTE) * 6 + (secondValue/60);  //6° per minute plus the fraction from the seconds
        // Hours are folded onto a 12-hour dial. Example 14:30:15 gives 90° for seconds, 180 + 1.5
        // = 181.5° for minutes and (14 - 12) * 30 + 15.125 = 75.125° for hours.
        double hourValue = ( c.get(Calendar.HOUR_OF_DAY) > 11 ? c.get(Calendar.HOUR_OF_DAY) - 12 : c.get(Calendar.HOUR_OF_DAY) )  * 30 + (minuteValue / 12);  //30° per hour on a 12 hour dial plus the fraction from the minutes

        //a full second circle is drawn instead of an empty one at 0 seconds
        return new double[]{ hourValue, minuteValue, (secondValue == 0 ? 360 : secondValue)};
    }



    /**
     * Each ring is an arc swept clockwise from 12 o'clock by its angle; unlike the other styles,
     * no outline circle is drawn here.
     */
    private void drawArc(Canvas drawingZone, double[] values) {

        for (int i = 0; i < values.length; i++) {
            mPaint.setColor(colors[i]);
            mPaint.setStrokeWidth(density * 10);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.BUTT);

            //rectF: rectangle in which we want to draw
            // left, top, right, bottom
            RectF rectF = new RectF();

            // Square around the view centre whose inscribed circle is ring i; with maxRadius 504
            // the minute ring has radius 332.64.
            rectF.set(mViewWidth / 2 - maxRadius * radii[i],
                    mViewHeight / 2 - maxRadius * radii[i],
                    mViewWidth / 2 + maxRadius * radii[i],
                    mViewHeight / 2 + maxRadius * radii[i]);

            //NOTE: Canvas.drawArc begins at a zero degree position at 3 o'clock, but we'd like it to begin at the 12 o'clock position
            // so we substract 90 degrees from the start angle
            drawingZone.drawArc(rectF, -90, (float) values[i], false, mPaint);
        }
    }

    private void drawSatellite(Canvas drawingZone, double[] values) {

        //draw the satellites at position y and x on the circle
        for (int i = 0; i < values.length; i++) {

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(colors[i]);

            // substract 90 degrees (PI/2) so the 0° angle is at the 12 o'clock position
            double angle = Math.toRadians(values[i]);
            // Example: 180° becomes π/2 rad, so sin is 1 and the dot sits straight below the
            // centre at 6 o'clock.
            angle -= Math.PI / 2;

            drawingZone.drawCircle((float) (mViewWidth / 2 + maxRadius * radii[i] * Math.cos(angle)),
                    (float) (mViewHeight / 2 + maxRadius * radii[i] * Math.sin(angle)),
                    density * 8,
                    mPaint);


            //Draw wireframe Canvas
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3);
            drawingZone.drawCircle(mViewWidth / 2, mViewHeight / 2, maxRadius * radii[i], mPaint);
        }
    }

    private void drawPointer(Canvas drawingZone, double[] values) {

        // Uses pointerLength and pointerWidth, which exist only once resume has run.
        for (int i = 0; i < values.length; i++) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(pointerWidth[i]);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setColor(colors[i]);

            double angle = Math.toRadians(values[i]);
            angle -= Math.PI / 2;

            // Each hand runs from the view centre to pointerLength[i] * maxRadius along its clock
            // angle, hour hand shortest.
            drawingZone.drawLine(mViewWidth / 2,
                    mViewHeight / 2,
                    (float) (mViewWidth / 2 + pointerLength[i] * maxRadius * Math.cos(angle)),
                    (float) (mViewHeight / 2 + pointerLength[i] * maxRadius * Math.sin(angle)),
                    mPaint);

        }

        // A black disc of 20 pixels painted over the hands hides the point where they meet.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        drawingZone.drawCircle(mViewWidth / 2, mViewHeight / 2, 20, mPaint);

        //Draw wireframe Canvas
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(3);
        drawingZone.drawCircle(mViewWidth / 2, mViewHeight / 2, maxRadius, mPaint);
    }

}
