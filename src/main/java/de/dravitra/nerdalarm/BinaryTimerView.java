/*
 * Shows a timer value as three rows of filled circles, one row each for hours, minutes and
 * seconds, with a circle lit for a 1 bit and dimmed for a 0 bit. The view draws straight onto its
 * surface. onSizeChanged works out the sizes and builds the grid of BinaryCircle objects, which
 * holds each circle's position, label and lit flag. countItDown turns the three values into bit
 * strings, sets the lit flags and draws. chooseOrbit toggles the circle under a touch point, and
 * checkOrbit reads the lit circles back into numbers and redraws. init has to run before the grid
 * is built, because the labels come from numString.
 */
package de.dravitra.nerdalarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class BinaryTimerView extends TimerView {

    private static final String TAG = "BinaryTimerView";

    /**
     * circleXPos is the distance between neighbouring circle centres, circleRadius and
     * circlePadding size each circle and its gap, and lineHeight is the distance between row
     * centres; all are set in onSizeChanged.
     */
    private int circleXPos, circlePadding, circleRadius, lineHeight;
    private int startY;
    private boolean isStaticView;
    /**
     * Row colours use the same index as binaryCircles: 0 hours, 1 minutes, 2 seconds. Field
     * initializers run after the superclass constructor, so getResources() can be called here.
     */
    private final int[] colors = {
            getResources().getColor(R.color.hour_b),
            getResources().getColor(R.color.minute_b),
            getResources().getColor(R.color.second_b)
    };

    /**
     * Bit labels from most to least significant; initCirclePositions reads them, so init must be
     * called before the first size change.
     */
    private String[] numString;
    private int[] initialValues;

    private int mViewWidth;
    private Paint mPaint;
    private int[] timelineWidth = new int[]{0, 0, 0};
    private int[] timelineStartX = new int[]{0, 0, 0};
    private int[] timelineStartY = new int[]{0, 0, 0};
    /**
     * Circle grid with rows of 4, 6 and 6 circles; the rows stay null until initCirclePositions
     * runs, and countItDown, chooseOrbit and checkOrbit all index into them.
     */
    private BinaryCircle[][] binaryCircles = new BinaryCircle[3][];

    private SurfaceHolder mSurfaceHolder;

    public BinaryTimerView(Context context) {
        this(context, null);
    }

    public BinaryTimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BinaryTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Paints the values handed to init as soon as the surface exists; this needs the
                // grid to be built already by onSizeChanged.
                countItDown(initialValues);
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

    @Override
    public void init(Context context, int[] initialValues) {
        numString = new String[]{"32", "16", "8", "4", "2", "1"};
        this.initialValues = initialValues;
    }

    @Override
    public void setRandomTime(long randomTime) {
        countdownTime = randomTime;
    }

    @Override
    public void pause() {

    }

    public void resume(boolean resume) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        int shortestSide = Math.min(h, mViewWidth);
        // Sizes scale with the shorter side, while the padding is a fixed 15 pixels. For a 1080 by
        // 1920 view: radius 54, centre spacing 2*15 + 2*54 = 138, lineHeight 15 + 108 = 123.
        circleRadius = shortestSide / 20;
        circlePadding = 15;
        circleXPos = circlePadding * 2 + circleRadius * 2;
        // LINE HEIGHT HERE
        lineHeight = circlePadding + circleRadius * 2;
        int totalHeight = lineHeight * 3;
        // With h = 1920 and totalHeight 369, startY = 960 - 184 = 776 is the y of the hour row's
        // centres; the minute and second rows follow at 899 and 1022.
        startY = h / 2 - totalHeight / 2;

        // Builds new BinaryCircle objects on every size change, so lit flags toggled earlier
        // through chooseOrbit are not carried over.
        initCirclePositions();
    }

    private void initCirclePositions() {
        int[] timelineLength = new int[]{4, 6, 6};

        // A row is its number of circle slots times diameter plus padding, less one trailing
        // padding: at radius 54, six circles give 6*2*69 - 15 = 813 and four give 537.
        timelineWidth[0] = (timelineLength[0]) * 2 * (circleRadius + circlePadding) - circlePadding;
        timelineWidth[1] = (timelineLength[1]) * 2 * (circleRadius + circlePadding) - circlePadding;
        timelineWidth[2] = (timelineLength[2]) * 2 * (circleRadius + circlePadding) - circlePadding;

        for (int i = 0; i < timelineWidth.length; i++) {
            // The first centre sits half a spacing in from the left end of the centred row. For a
            // six-circle row at width 1080 this is 540 - 406 + 69 = 203, and the centres then step
            // by 138 up to 893.
            timelineStartX[i] = mViewWidth / 2 - timelineWidth[i] / 2 + circleXPos / 2;
            timelineStartY[i] = startY + lineHeight * i;
            BinaryCircle[] circles = new BinaryCircle[timelineLength[i]];
            for (int j = 0; j < timelineLength[i]; j++) {
                Point point = new Point(timelineStartX[i] + circleXPos * j, timelineStartY[i]);
                String value = "";
                if (i == 0)
                    value = numString[j + 2]; // hours use only the values 8 to 1
                else
                    value = numString[j];

                circles[j] = new BinaryCircle(point, value);
            }
            binaryCircles[i] = circles;
        }
    }

    @Override
    public void countItDown(int[] values) {
        // Draws only while the surface is valid. Otherwise the call does nothing, and the lit
        // flags are not updated either.
        if(mSurfaceHolder.getSurface().isValid()) {
            Canvas canvas = mSurfaceHolder.lockCanvas();
            canvas.save();
            canvas.drawColor(Color.BLACK);

            // values are ordered hours, minutes, seconds, and each one is turned into the bit
            // string that decides which circles are lit.
            String[] timeString = convertToBinary(values);
            setBinaryValues(timeString);
            drawCircles(canvas);

            // A failure while restoring or posting the canvas is printed, not propagated.
            try {
                canvas.restore();
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void drawCircles(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < binaryCircles.length; i++) {
            for (int j = 0; j < binaryCircles[i].length; j++) {
                // setColor replaces the alpha with the colour's own, so each circle starts from
                // its row colour, and unlit circles are then dimmed to alpha 100.
                mPaint.setColor(colors[i]);
                if (!binaryCircles[i][j].isActive()) {
                    mPaint.setAlpha(100);
                }
                float translateX = binaryCircles[i][j].getPoint().x;
                float translateY = binaryCircles[i][j].getPoint().y;
                canvas.drawCircle(translateX, translateY, circleRadius, mPaint);
                // In draw method 2, each circle also shows its bit value in black at a text size
                // equal to the radius. Subtracting half of descent plus ascent centres the glyphs
                // vertically on the circle's centre.
                if (chosenDrawMethod == 2) {
                    mPaint.setColor(Color.BLACK);
                    mPaint.setTextSize(circleRadius);
                    mPaint.setTextAlign(Paint.Align.CENTER);

                    canvas.drawText(binaryCircles[i][j].getValue(), translateX, translateY - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
                }
            }
        }
    }

    private String[] convertToBinary(int[] values) {
        String hourBinary = Long.toBinaryString(values[0]);
        // Prepending four zeros and then dropping as many characters as the raw string had always
        // leaves its last four. For 5: "101", then "0000101".substring(3) = "0101". For 20:
        // "10100" keeps "0100".
        hourBinary = ("0000" + hourBinary).substring(hourBinary.length());
        String minuteBinary = Long.toBinaryString(values[1]);
        // Minutes and seconds keep their last six bits in the same way; 45 becomes "101101".
        minuteBinary = ("000000" + minuteBinary).substring(minuteBinary.length());
        String secondBinary = Long.toBinaryString(values[2]);
        secondBinary = ("000000" + secondBinary).substring(secondBinary.length());

        return new String[]{hourBinary, minuteBinary, secondBinary};
    }

    private void setBinaryValues(String[] timeString) {
        for (int i = 0; i < timeString.length; i++) {
            for (int j = 0; j < binaryCircles[i].length; j++) {
                // Character j of a row string maps to circle j, most significant bit first. Each
                // string must be at least as long as its row, which the 4, 6 and 6 character
                // padding ensures.
                if (timeString[i].substring(j, j + 1).equals("0"))
                    binaryCircles[i][j].setActive(false);
                else
                    binaryCircles[i][j].setActive(true);
            }
        }
    }

    @Override
    public void chooseOrbit(Point point) {
        for (int i = 0; i < binaryCircles.length; i++) {
            for (int j = 0; j < binaryCircles[i].length; j++) {
                Point circlePoint = binaryCircles[i][j].getPoint();
                // Hit test by Euclidean distance from the touch point to each circle centre; only
                // points strictly inside the radius count.
                double dist2Points = Math.sqrt((point.x - circlePoint.x) * (point.x - circlePoint.x)
                        + (point.y - circlePoint.y) * (point.y - circlePoint.y));
                if (dist2Points < circleRadius) {
                    if (binaryCircles[i][j].isActive())
                        binaryCircles[i][j].setActive(false);
                    else
                        binaryCircles[i][j].setActive(true);

                    // Stops at the first hit, so at most one circle toggles per call; nothing is
                    // redrawn here.
                    return;
                }
            }
        }
    }

    @Override
    public int[] checkOrbit(Point point) {
        // The point argument is not used. Each row's sum is the total of the labels of its lit
        // circles: an hour row with 4 and 1 lit gives 5. The sums stay within 15, 63 and 63.
        int[] result = new int[3];
        for (int i = 0; i < binaryCircles.length; i++) {
            int amountActive = 0;
            for (int j = 0; j < binaryCircles[i].length; j++) {
                if (binaryCircles[i][j].isActive()) {
                    amountActive += Integer.parseInt(binaryCircles[i][j].getValue());
                }
            }
            result[i] = amountActive;
        }
        // Redrawing from these sums produces the same lit pattern again, so the display matches
        // the returned values.
        countItDown(result);

        return result;
    }
}
