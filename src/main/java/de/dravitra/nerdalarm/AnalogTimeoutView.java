/*
 * Draws a countdown onto a SurfaceView surface as three concentric parts for hours, minutes and
 * seconds, in one of three styles picked by the inherited chosenDrawMethod. setRandomTime splits a
 * millisecond count into hours, minutes and seconds; countItDown turns those into angles and
 * paints one frame. resume must run before the pointer style is drawn, because it fills the
 * pointer arrays that style reads. onSizeChanged sets the centre and the radius that every drawing
 * method scales by.
 */
package de.dravitra.nerdalarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class AnalogTimeoutView extends TimerView {
    private static final String TAG = AnalogTimeoutView.class.getSimpleName();

    private SurfaceHolder mSurfaceHolder;
    private Paint mPaint;

    private int mViewWidth;
    private int mViewHeight;

    private int maxRadius;

    /**
     * Index 0 is the hour, 1 the minute and 2 the second; this order is shared by radii,
     * pointerLength, pointerWidth and the angle arrays.
     */
    private final int[] colors = {
            getResources().getColor(R.color.hour),
            getResources().getColor(R.color.minute),
            getResources().getColor(R.color.second)
    };

    /**
     * Ring radii as fractions of maxRadius, so the hour ring is innermost and the second ring is
     * outermost.
     */
    private final float[] radii = {
            0.33f, 0.66f, 1f
    };

    private float[] pointerLength;
    private float[] pointerWidth;

    public AnalogTimeoutView(Context context) {
        super(context);
        init(context);
    }

    public AnalogTimeoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnalogTimeoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Paints an all-zero time as soon as the surface exists; before that, countItDown
                // returns without drawing.
                countItDown(new int[]{0, 0, 0});
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    public void resume(boolean isStatic) {
        // The length fractions are scaled by maxRadius, while the widths are scaled by the
        // inherited density.
        pointerLength = new float[]{
                //The hour hand is shorter than the minute hand.
                0.5f, 0.75f, 0.9f};

        // In pixel.
        pointerWidth = new float[]{
                10f * density, 7f * density, 1f * density
        };
    }

    @Override
    public void pause() {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;

        // Keeps 32 pixels across the view plus a 20-pixel margin and caps the result at 600; a
        // 1080 by 1920 view gives (1080 - 32) / 2 - 20 = 504.
        maxRadius = (Math.min(mViewHeight, mViewWidth) - 32) / 2 - 20;
        if (maxRadius > 600) {
            maxRadius = 600;
        }
    }

    @Override
    public void init(Context context, int[] startTime) {
    }

    @Override
    public void setRandomTime(long countdownTime){
        this.countdownTime = countdownTime;

        int[] time = new int[3];
        // 3,723,000 ms gives 1 hour, 3,723,000 / 60,000 - 60 = 2 minutes and 3,723 - 120 - 3,600 =
        // 3 seconds.
        int hours = (int) (countdownTime / (1000 * 60 * 60));
        int minutes = (int) (countdownTime / (1000 * 60) - hours * 60);
        int seconds = (int) (countdownTime / 1000 - minutes * 60 - hours * 60 * 60);

        time[0] = hours;
        time[1] = minutes;
        time[2] = seconds;

        countItDown(time);
    }

    @Override
    public void countItDown(int[] time) {
        double[] circleValues = convertToCircleValues(time);

        // Guards against drawing before the surface exists or after it is gone, since lockCanvas
        // needs a valid surface.
        if (!mSurfaceHolder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = mSurfaceHolder.lockCanvas();

        canvas.save();

        canvas.drawColor(Color.BLACK);

        // 1 = arc, 2 = satellite, 3 = pointer
        switch(chosenDrawMethod) {
            case 1:
                drawArc(canvas, circleValues);
                break;
            case 2:
                drawSatellite(canvas, circleValues);
                break;
            case 3:
                drawPointer(canvas, circleValues);
                break;
        }

        try {
            canvas.restore();
            mSurfaceHolder.unlockCanvasAndPost(canvas);
            // The flag is cleared only after a frame has been posted.
            if(isStaticView) {
                isStaticView = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private double[] convertToCircleValues(int[] timeValues) {
        int h = timeValues[0];
        int m = timeValues[1];
        int s = timeValues[2];

        // The second hand moves 6 degrees per second, the minute hand 6 degrees per minute plus
        // its share of the seconds, and the hour hand 30 degrees per hour; for 1:02:03 this gives
        // 18, (2 + 18/360) * 6 = 12.3 and (1 + 12.3/360) * 30 ≈ 31.03 degrees.
        double seconds = s * 6;
        double minutes = (m + seconds / 360d) * 6;
        double hours = (h + minutes / 360d) * 30;

        return new double[]{hours, minutes, seconds};
    }

    private void drawArc(Canvas canvas, double[] scalars) {
        for (int i = 0; i < scalars.length; i++) {
            mPaint.setColor(colors[i]);
            mPaint.setStrokeWidth(10 * density);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.BUTT);
            RectF arcRadius = new RectF();

            arcRadius.set(
                    mViewWidth / 2 - maxRadius * radii[i],
                    mViewHeight / 2 - maxRadius * radii[i],
                    mViewWidth / 2 + maxRadius * radii[i],
                    mViewHeight / 2 + maxRadius * radii[i]
            );
            // A sweep starting at -90 degrees begins at the top of the ring and runs clockwise for
            // the given angle.
            canvas.drawArc(arcRadius, -90, (float) scalars[i], false, mPaint);

            // A thin full circle outlines each ring, so the track stays visible where the arc has
            // not reached yet.
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3);
            canvas.drawCircle(mViewWidth / 2, mViewHeight / 2, maxRadius * radii[i], mPaint);
        }
    }

    private void drawSatellite(Canvas canvas, double[] scalars) {
        for(int i = 0; i < scalars.length; i++) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(colors[i]);

            // Top of the ring is the zero angle. So move -90 degrees
            double origin = Math.toRadians(scalars[i]) - Math.PI / 2;

            // The dot sits on its ring at the given angle, measured clockwise from the top.
            canvas.drawCircle((float) (mViewWidth / 2 + maxRadius * radii[i] * Math.cos(origin)),
                    (float) (mViewHeight / 2 + maxRadius * radii[i] * Math.sin(origin)), 8 * density, mPaint);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3);
            canvas.drawCircle(mViewWidth / 2, mViewHeight / 2, maxRadius * radii[i], mPaint);
        }
    }

    private void drawPointer(Canvas canvas, double[] scalars) {
        for (int i = 0; i < scalars.length; i++) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(pointerWidth[i]);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setColor(colors[i]);

            // Top of the pointer is the zero angle. So move -90 degrees
            double origin = Math.toRadians(scalars[i]) - Math.PI / 2;
            // The hands run from the centre to pointerLength times maxRadius; they need resume to
            // have run, since the arrays start out null.
            canvas.drawLine(
                    mViewWidth / 2,
                    mViewHeight / 2,
                    (float) (mViewWidth / 2 + maxRadius * pointerLength[i] * Math.cos(origin)),
                    (float) (mViewHeight / 2 + maxRadius * pointerLength[i] * Math.sin(origin)),
                    mPaint
            );
        }

        // Draw center circle.
        mPaint.setStyle(Paint.Style.FILL);
        // A black disc over the centre hides the point where the hands meet.
        mPaint.setColor(Color.BLACK);
        canvas.drawCircle(mViewWidth / 2, mViewHeight / 2, 20, mPaint);
        // Draw circle line
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(3);
        canvas.drawCircle(mViewWidth / 2, mViewHeight / 2, maxRadius, mPaint);
    }

}
