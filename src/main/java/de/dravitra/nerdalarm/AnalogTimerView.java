/*
 * Shows a countdown time as three coloured clock rings (hours inner, minutes middle, seconds
 * outer) on a SurfaceView, and lets the user set that time by dragging around a ring. init stores
 * the starting hour, minute and second and hooks a surface callback that paints them once the
 * surface exists. Each redraw goes through countItDown, which turns hours, minutes and seconds
 * into degrees and paints them as arcs, dots or hands, depending on the inherited
 * chosenDrawMethod. A touch first picks a ring in chooseOrbit, then checkOrbit turns further
 * touches on that ring into a new value and repaints. onSizeChanged must run before drawing so the
 * centre and maxRadius are set.
 */
package de.dravitra.nerdalarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class AnalogTimerView extends TimerView {
    private static final String TAG = "AnalogTimerView";
    private static final String FUNC_TAG = " LifeCycle::: ";
    private SurfaceHolder mSurfaceHolder;
    private Paint mPaint;
    private int mViewWidth;
    private int mViewHeight;
    private int chosenOrbit;
    private int maxRadius;
    /**
     * Kept so the surfaceCreated callback can paint the time that was passed to init.
     */
    private int[] initialValues;
    /**
     * Hand lengths as fractions of maxRadius, hour to second; set in resume, so resume must run
     * before drawPointer.
     */
    private float[] pointerLength;
    private float[] pointerWidth;

    private final int[] colors = {getResources().getColor(R.color.hour),
            getResources().getColor(R.color.minute),
            getResources().getColor(R.color.second)};

    /**
     * Ring radii as fractions of maxRadius, indexed like colors: 0 hour, 1 minute, 2 second.
     */
    private final float[] radii = { .33f, .66f, 1f};

    public AnalogTimerView(Context context) {
        super(context);
    }

    public AnalogTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnalogTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void init(Context context, int[] initialTime) {
        initialValues = initialTime;
        // The next touch goes on from these values.
        initialHour = initialTime[0];
        initialMinute = initialTime[1];
        initialSecond = initialTime[2];
        // The callback is registered only while no holder is held, so repeated init calls do not
        // stack callbacks; surfaceDestroyed clears the holder so a later init registers again.
        if (mSurfaceHolder == null) {

            mSurfaceHolder = getHolder();

            mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    countItDown(initialValues);
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                }
                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    if (mSurfaceHolder == null) {
                        return;
                    }
                    // This callback goes; the next init registers a new one.
                    mSurfaceHolder.removeCallback(this);
                    // After this, countItDown has no holder to draw with until init runs again.
                    mSurfaceHolder = null;

                }

            });
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }


    public void resume(boolean startCountdown) {
        pointerLength = new float[]{0.5f, 0.75f, 0.9f};
        // Hour hand widest, second hand thinnest, scaled by the inherited density so they keep
        // their size across screens.
        pointerWidth = new float[]{density * 10, density * 7, density * 1};
    }

    @Override
    public void pause(){
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mViewWidth = w;
        mViewHeight = h;

        int shortestSide = Math.min(mViewHeight, mViewWidth);             //We use the shortest dimension to get the max radius of the views largest circle
        // Example: a 1080 x 1920 view gives (1080 - 32) / 2 - 20 = 504 pixels for the outer ring.
        maxRadius = ((shortestSide - 32) / 2) - 20;    //We still want a 20 pixel padding from the border

        // Capped so large screens keep a bounded dial: a shortest side of 1400 would give 664,
        // which becomes 600.
        if (maxRadius > 600) {
            maxRadius = 600;
        }
    }


    @Override
    public void countItDown(int[] timeArray) {
        // Needs init to have set the holder; if the surface is not valid yet, nothing is painted
        // and the call has no effect.
        double[] values = convertToCircleValues(timeArray);

        if (mSurfaceHolder.getSurface().isValid()) {
            Canvas drawingZone = mSurfaceHolder.lockCanvas();
            drawingZone.save();
            drawingZone.drawColor(Color.BLACK);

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
                // A successful post also clears the inherited isStaticView flag.
                if (isStaticView) isStaticView = false;
            } catch (Exception e){
                e.printStackTrace();
            }
        }

    }


    private double[] convertToCircleValues(int[] initialValues) {
        // Example 2:30:15 gives 90° for seconds, 180 + 1.5 = 181.5° for minutes and 60 + 15.125 =
        // 75.125° for hours, so slower hands move smoothly between marks.
        double secondValue = initialValues[2] * 6;    //360°/60
        double minuteValue = initialValues[1] * 6 + secondValue / 60;
        // Hours are not reduced to twelve, so values above 11 go past 360°.
        double hourValue = initialValues[0] * 30 + minuteValue / 12;

        return new double[]{hourValue, minuteValue, secondValue};
    }


    private void drawArc(Canvas drawingZone, double[] values) {

        for (int i = 0; i < values.length; i++) {
            mPaint.setColor(colors[i]);
            mPaint.setStrokeWidth(density * 10);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.BUTT);

            //rectF: rectangle in which we want to draw
            // left, top, right, bottom
            RectF rectF = new RectF();

            // Square bounding the ring of radius maxRadius * radii[i] around the view centre; with
            // maxRadius 504 the hour ring has radius 166.32.
            rectF.set(mViewWidth / 2 - maxRadius * radii[i],
                    mViewHeight / 2 - maxRadius * radii[i],
                    mViewWidth / 2 + maxRadius * radii[i],
                    mViewHeight / 2 + maxRadius * radii[i]);

            //NOTE: Canvas.drawArc begins at a zero degree position at 3 o'clock, but we'd like it to begin at the 12 o'clock position
            // so we substract 90 degrees from the start angle
            drawingZone.drawArc(rectF, -90, (float) values[i], false, mPaint);

            //Draw wireframe Canvas
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3);
            // Paint still holds colors[i], so each ring's thin outline matches its arc.
            drawingZone.drawCircle(mViewWidth / 2, mViewHeight / 2, maxRadius * radii[i], mPaint);
        }
    }

    private void drawSatellite(Canvas drawingZone, double[] values) {

        //draw the satellites at position y and x on the circle
        for (int i = 0; i < values.length; i++) {

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(colors[i]);

            // substract 90 degrees (PI/2) so the 0° angle is at the 12 o'clock position
            double angle = Math.toRadians(values[i]);
            // Example: 90° becomes 0 rad, so cos is 1 and the dot sits at 3 o'clock, as on a clock
            // face.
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

        for (int i = 0; i < values.length; i++) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(pointerWidth[i]);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setColor(colors[i]);

            double angle = Math.toRadians(values[i]);
            angle -= Math.PI / 2;

            // Every hand starts at the view centre and reaches pointerLength[i] * maxRadius along
            // the same angle as on a clock face.
            drawingZone.drawLine(mViewWidth / 2,
                    mViewHeight / 2,
                    (float) (mViewWidth / 2 + pointerLength[i] * maxRadius * Math.cos(angle)),
                    (float) (mViewHeight / 2 + pointerLength[i] * maxRadius * Math.sin(angle)),
                    mPaint);

        }

        // Drawn after the hands so a 20-pixel black disc hides where they overlap at the centre.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        drawingZone.drawCircle(mViewWidth / 2, mViewHeight / 2, 20, mPaint);

        //Draw wireframe Canvas
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(3);
        drawingZone.drawCircle(mViewWidth / 2, mViewHeight / 2, maxRadius, mPaint);
    }

    @Override
    public void chooseOrbit(Point touchPoint) {
        // Distance of the touch from the view centre; the coordinate differences are squared in
        // int arithmetic before the root.
        double touchDistance = Math.sqrt((touchPoint.x - mViewWidth / 2) * (touchPoint.x - mViewWidth / 2)
                + (touchPoint.y - mViewHeight / 2) * (touchPoint.y - mViewHeight / 2));

        for (int i = 0; i < radii.length; i++) {
            // The first ring within 50 pixels wins; if no ring is near, chosenOrbit keeps its last
            // value. Example: maxRadius 504 gives rings at 166, 333 and 504, so a touch 300 pixels
            // out picks ring 1.
            if (Math.abs(touchDistance - maxRadius * radii[i]) < 50) {
                chosenOrbit = i;
                break;
            }
        }
    }

    @Override
    public void setRandomTime(long l) {
        //not used by this view
    }

    @Override
    public int[] checkOrbit(Point touchPoint) {
        double touchDistance = Math.sqrt((touchPoint.x - mViewWidth / 2) * (touchPoint.x - mViewWidth / 2)
                + (touchPoint.y - mViewHeight / 2) * (touchPoint.y - mViewHeight / 2));

        // Only touches within 50 pixels of the ring picked in chooseOrbit change a value.
        if (Math.abs(touchDistance - maxRadius * radii[chosenOrbit]) < 50) {
            // atan2 is given x first and a negated y, so 0 lies at 12 o'clock and angles grow
            // clockwise on the downward screen axis: a touch straight right of centre gives 90°,
            // straight left gives -90°, which becomes 270° below.
            double rad = Math.atan2(touchPoint.x - mViewWidth / 2, -touchPoint.y + mViewHeight / 2);

            double degree = Math.toDegrees(rad);
            if (degree < 0) {
                degree += 360;
            }

            switch (chosenOrbit) {
                case 0:
                    // 30° per hour; a touch at 359° rounds to 12, which is kept rather than turned
                    // into 0.
                    initialHour = (int) Math.round(degree / 30);
                    break;
                case 1:
                    initialMinute = (int) Math.round(degree / 6);
                    // 6° per step; a touch at 357° rounds to 60, which wraps to 0.
                    initialMinute = initialMinute == 60 ? 0 : initialMinute;
                    break;
                case 2:
                    initialSecond = (int) Math.round(degree / 6);
                    initialSecond = initialSecond == 60 ? 0 : initialSecond;
                    break;
                default:
            }

            // The init fields now hold the new value, so the next touch starts from it.
            int[] tempValues = new int[]{initialHour, initialMinute, initialSecond};
            countItDown(tempValues);

            return tempValues;
        }

        // An empty array tells the caller that no value changed.
        return new int[0]; //nothing changed
    }
}
