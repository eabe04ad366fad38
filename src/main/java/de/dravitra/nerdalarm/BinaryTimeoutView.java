/*
 * Shows the inherited countdownTime as a binary clock: three rows of dots for hours (4 bits),
 * minutes and seconds (6 bits each), a lit dot for a 1 and a faint dot for a 0. setRandomTime
 * stores the time and repaints through the private countItDown, which locks the canvas, clears it
 * and draws the dot rows from getTimerValues. onSizeChanged sets dot size and spacing from the
 * view size, so it must run before drawing. When chosenDrawMethod is 2, each dot also carries the
 * place value of its bit.
 */
package de.dravitra.nerdalarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class BinaryTimeoutView extends TimerView {
    private static final String TAG = "BinaryTimeoutView";
    private int circleRadius;
    private int circleXPos;
    private int circlePadding;
    private int mViewWidth;
    private int mViewHeight;
    private SurfaceHolder mSurfaceHolder;
    private Paint mPaint;
    private boolean mRunning;
    /**
     * Place-value labels for six-bit rows; four-bit rows use the last four.
     */
    private String[] numString;
    private boolean isStaticView;

    private final int[] colors = {getResources().getColor(R.color.hour_b),
            getResources().getColor(R.color.minute_b),
            getResources().getColor(R.color.second_b)};


    public BinaryTimeoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BinaryTimeoutView(Context context) {
        this(context, null);
    }

    public BinaryTimeoutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    private void init(Context context) {

        numString = new String[]{"32", "16", "8", "4", "2", "1"};
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                countItDown(new int[]{0,0,0});
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }
        });

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

    }



    public void resume(boolean startCountdown) {
    }

    @Override
    public void pause(){
        mRunning = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mViewWidth = w;
        mViewHeight = h;

        int shortestSide = Math.min(mViewHeight, mViewWidth);
        // Example: a shortest side of 1080 gives a dot radius of 54 and a step of 54 * 2 + 15 * 2
        // = 138 pixels between dot centres.
        circleRadius = shortestSide / 20;
        circlePadding = 15;

        circleXPos =  circleRadius * 2 + (circlePadding * 2);
    }

    @Override
    public void countItDown(int[] initialValues) {

    }

    @Override
    public void setRandomTime(long countdownTime) {
        this.countdownTime = countdownTime;
        countItDown();
    }


    private void countItDown() {
        if (mSurfaceHolder.getSurface().isValid()) {
            Canvas drawingZone = mSurfaceHolder.lockCanvas();
            drawingZone.save();
            drawingZone.drawColor(Color.BLACK);

            String[] circlePoints = getTimerValues();
            drawCircles(drawingZone, circlePoints);

            try {
                drawingZone.restore();
                mSurfaceHolder.unlockCanvasAndPost(drawingZone);
                if (isStaticView) {
                    isStaticView = false;
                    mRunning = false;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    private void drawCircles(Canvas drawingZone, String[] circlePoints) {
        for (int col = 0; col < circlePoints.length; col++) {

            int totalLength = circlePoints[col].length();

            // Half the width of a row of totalLength dots. Example: six digits with radius 54 give
            // (6 * 2 * 69 - 15) / 2 = 406, four digits give 268.
            int circleStartXPosPadding = ((totalLength * 2  *  ( circleRadius + circlePadding )- circlePadding ) / 2 );

            // For a 1080-wide view this puts the first six-digit dot at 540 - 406 + 69 = 203 and
            // the first four-digit dot at 341, one step of 138 further on, so the hour dots sit
            // under the last four minute and second columns.
            int circleColXPos = mViewWidth / 2 - circleStartXPosPadding + (circleXPos / 2);
            // Lifts the middle of the three rows to the view centre; with radius 54 and padding
            // 15, rows start 184 pixels above it and are 123 apart.
            int circleColYPos = mViewHeight / 2 - ( (circleRadius * 2 + circlePadding) * 3 / 2);   //3 rows

            //offset into numString for values with fewer than six digits
            int blackCirclePadding = (totalLength < 6 ? 2 : 0);

            for (int i = 0; i < circlePoints[col].length(); i++) {

                String num = circlePoints[col].substring(i, i + 1);

                mPaint.setStyle(Paint.Style.FILL);
                // setColor replaces the whole colour including alpha, so each dot starts opaque
                // even if the previous one was faded.
                mPaint.setColor(colors[col]);

                //a "0" digit is drawn as a translucent circle
                if (num.equals("0")) {
                    mPaint.setAlpha(100);
                }

                float xPos = i * circleXPos + circleColXPos;
                float yPos = col * (circleRadius * 2 + circlePadding) + circleColYPos;
                drawingZone.drawCircle(xPos, yPos, circleRadius, mPaint);

//------------------------------------------------DRAWS the numbers-----------------------------------------------------------------------------
                if (chosenDrawMethod == 2) {                          //draw numbers in dots ONLY if Setting is set
                    mPaint.setColor(Color.BLACK);
                    mPaint.setTextSize(circleRadius);
                    mPaint.setTextAlign(Paint.Align.CENTER);

                    // Subtracting half of ascent plus descent centres the label vertically on the
                    // dot.
                    drawingZone.drawText(numString[i + blackCirclePadding],
                            xPos,
                            yPos - ((mPaint.descent() + mPaint.ascent()) / 2),
                            mPaint);
                }
            }
        }
    }


    private String[] getTimerValues() {
        long millis = countdownTime;

        // Example: 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 120 - 3600 = 5
        // seconds.
        long hours = millis/(1000*60*60);
        long minutes = (millis/(1000*60) - (hours * 60));
        long seconds = millis/1000 - (minutes * 60) - (hours  * 60 * 60);

        if (hours + minutes + seconds == 0) {
            // The flag clears once hours, minutes and seconds are all zero.
            mRunning = false;
        }

        //left-pad the binary strings to a fixed number of digits
        String fourDigitHours = Long.toBinaryString(hours);
        // Left-pads by taking the tail of the zeros plus the digits: 1 becomes
        // "00001".substring(1) = "0001". Four digits hold hours up to 15; a longer binary string
        // is returned unpadded.
        fourDigitHours = ("0000" + fourDigitHours).substring(fourDigitHours.length());

        String sixDigitMinutes = Long.toBinaryString(minutes);
        sixDigitMinutes = ("000000" + sixDigitMinutes).substring(sixDigitMinutes.length());

        String sixDigitSeconds = Long.toBinaryString(seconds);
        sixDigitSeconds = ("000000" + sixDigitSeconds).substring(sixDigitSeconds.length());

        return new String[]{fourDigitHours, sixDigitMinutes, sixDigitSeconds};
    }

    @Override
    public void init(Context context, int[] initialTime) {
    }


}
