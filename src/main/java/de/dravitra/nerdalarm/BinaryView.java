/*
 * Shows the current wall-clock time as three rows of binary circles, drawn by a background thread
 * that repaints the surface about once a second. resume(true) starts a new drawing thread, and
 * pause stops the loop and waits for the thread to end. A 12/24-hour preference, read when the
 * view is built, picks the hour format and whether the hour row has four or five circles.
 * onSizeChanged sets the circle sizes, and drawCircles works out each row's placement on every
 * frame from the length of its bit string.
 */
package de.dravitra.nerdalarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BinaryView extends CustomView implements Runnable {

    private static final String TAG = "BinaryView";
    private int circleXPos, circlePadding, circleRadius;
    private final int[] colors = {
            getResources().getColor(R.color.hour_b),
            getResources().getColor(R.color.minute_b),
            getResources().getColor(R.color.second_b)
    };

    private String[] numString;

    /**
     * Each formatter gives a zero-padded two-digit field; hourFormat depends on the 12/24-hour
     * preference.
     */
    private SimpleDateFormat hourFormat, minuteFormat, secondFormat;

    private int mViewHeight, mViewWidth;
    private Paint mPaint;

    private SurfaceHolder mSurfaceHolder;
    /* Indicate whether we are running */
    private volatile boolean mRunning;
    /**
     * Drawing thread; a new one is created on each resume(true) and joined in pause, and it is
     * null before the first resume.
     */
    private Thread binaryThread;

    private boolean timePref_24;

    public BinaryView(Context context) {
        super(context);
        init(context);
    }

    public BinaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BinaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("ClockSettingsFile", Context.MODE_PRIVATE);
        // The 12/24-hour choice is read once per view instance, and 24-hour is the default.
        timePref_24 = sharedPref.getBoolean("format_24", true);

        numString = new String[]{"32", "16", "8", "4", "2", "1"};

        mSurfaceHolder = getHolder();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        secondFormat = new SimpleDateFormat("ss");
        minuteFormat = new SimpleDateFormat("mm");
        if(!timePref_24) {
            // "hh" gives 01 to 12, which fits in four bits; "HH" gives 00 to 23, which needs five.
            hourFormat = new SimpleDateFormat("hh");
        } else {
            hourFormat = new SimpleDateFormat("HH");
        }
    }

    @Override
    public void pause() {
        // Clearing the flag ends the run loop after its current pass; join then waits, which can
        // include the one-second sleep.
        mRunning = false;
        // If no thread was ever started, binaryThread is null and the resulting exception is
        // swallowed, as is an interrupt while waiting.
        try {
            binaryThread.join();
        } catch (InterruptedException | NullPointerException e) {
        }
    }

    @Override
    public void resume(boolean resume) {
        // false does nothing. true starts a fresh Thread, because a Thread that has finished
        // cannot be started again.
        if (resume) {
            mRunning = true;
            binaryThread = new Thread(this);
            binaryThread.start();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
        int shortestSide = Math.min(mViewHeight, mViewWidth);
        // Same sizing rule as the timer view: the radius is a twentieth of the shorter side, the
        // padding is 15 pixels, and the centre spacing is 2*padding + 2*radius.
        circleRadius = shortestSide / 20;
        circlePadding = 15;
        circleXPos = circlePadding * 2 + circleRadius * 2;
    }

    @Override
    public void run() {
        while (mRunning) {
            // Frames are drawn only while the surface is valid, and each posted frame is followed
            // by a one-second sleep.
            if(mSurfaceHolder.getSurface().isValid()) {
                Canvas canvas = mSurfaceHolder.lockCanvas();
                canvas.save();

                canvas.drawColor(Color.BLACK);
                String[] timeString = updateTimeString();
                drawCircles(canvas, timeString);

                try {
                    canvas.restore();
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws the three timelines
     * @param canvas
     */
    private void drawCircles(Canvas canvas, String[] values) {
        // Layout comes from each string's length: 6 for minutes and seconds, 5 or 4 for hours. At
        // 1080 by 1920 with radius 54, a five-circle hour row is 675 wide and its first centre is
        // at 540 - 337 + 69 = 272.
        for (int i = 0; i < values.length; i++) {
            // create the timelines
            int length = values[i].length();
            // LINE HEIGHT HERE
            int lineHeight = circlePadding + circleRadius * 2;
            int lineWidth = (length) * 2 * (circleRadius + circlePadding) - circlePadding;

            int translateX = mViewWidth / 2 - lineWidth / 2 + circleXPos / 2;
            // The first row's centre sits one and a half row heights above mid-height, 960 - 184 =
            // 776 for lineHeight 123; the other rows follow one lineHeight apart.
            int translateY = mViewHeight / 2 - lineHeight * 3 / 2;
            // shorter hour lines skip the leading values
            int numDisplayedChar = 0;
            // Offset into numString for the labels: five hour circles skip "32" and show 16 to 1,
            // and four skip two labels and show 8 to 1.
            if (length < 6) {
                if(timePref_24) {
                    numDisplayedChar = 1;
                } else {
                    numDisplayedChar = 2;
                }
            }
            for (int j = 0; j < values[i].length(); j++) {
                String currentChar = values[i].substring(j, j + 1);
                mPaint.setStyle(Paint.Style.FILL);
                // setColor brings back the full row colour before a "0" bit dims the circle to
                // alpha 100.
                mPaint.setColor(colors[i]);

                if (currentChar.equals("0")) {
                    mPaint.setAlpha(100);
                }
                float centerX = j * circleXPos + translateX;
                float centerY = i * lineHeight + translateY;
                canvas.drawCircle(centerX, centerY, circleRadius, mPaint);

                if (chosenDrawMethod == 2) {
                    mPaint.setColor(Color.BLACK);
                    mPaint.setTextSize(circleRadius);
                    mPaint.setTextAlign(Paint.Align.CENTER);
                    int offset = j + numDisplayedChar;
                    String number = numString[offset];
                    // CENTER alignment centres the text horizontally, and subtracting half of
                    // descent plus ascent centres it vertically.
                    canvas.drawText(number, centerX, centerY - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
                }
            }
        }
    }

    private String[] updateTimeString() {
        // One instant for all three fields, so a rollover cannot mix two times.
        Date now = new Date();
        Integer seconds = Integer.parseInt(secondFormat.format(now));
        Integer minutes = Integer.parseInt(minuteFormat.format(now));
        String hourBinary = Integer.toBinaryString(Integer.parseInt(hourFormat.format(now)));
        if(timePref_24) {
            // In 24-hour mode the last five bits are kept: 9 gives "1001", and
            // "000001001".substring(4) = "01001". In 12-hour mode four bits are kept.
            hourBinary = ("00000" + hourBinary).substring(hourBinary.length());
        } else {
            hourBinary = ("0000" + hourBinary).substring(hourBinary.length());
        }
        String minuteBinary = Integer.toBinaryString(minutes);
        // Minutes and seconds are padded to six bits, which is enough for 59.
        minuteBinary = ("000000" + minuteBinary).substring(minuteBinary.length());
        String secondBinary = Integer.toBinaryString(seconds);
        secondBinary = ("000000" + secondBinary).substring(secondBinary.length());

        return new String[]{hourBinary, minuteBinary, secondBinary};
    }
}
