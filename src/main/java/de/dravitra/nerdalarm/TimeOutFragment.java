/*
 * Hosts the timeout screen's TimerView and reports a tap on it to the host activity. The layout
 * and drawing variant come from the int array argument clockView, holding the layout id and then
 * the draw style. The playingSound flag keeps a background loop feeding random times to the view
 * every 300 ms. It is set true when the view is built and when initRandomClock runs; a tap or
 * onPause sets it false, and the loop ends.
 */
package de.dravitra.nerdalarm;

import android.content.Context;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Random;

public class TimeOutFragment extends Fragment {


    public static final String TAG = "TimeOutFragment";
    private TimerView clockView;
    private SoundPool mSoundPool;
    private OnTimeoutClickListener onTimeoutClickListener;
    /**
     * Written on the UI thread and read by the loop threads once per iteration.
     */
    private volatile boolean playingSound;
    /**
     * The one loop thread that may go on; an older one ends at its next check.
     */
    private volatile Thread randomLoop;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnTimeoutClickListener; any other context fails at attach time
        // with a RuntimeException.
        if (context instanceof OnTimeoutClickListener) {
            onTimeoutClickListener = (OnTimeoutClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        this.onTimeoutClickListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        //retrieve deciding parameters from bundle created by TimeoutActivity
        Bundle bundle = this.getArguments();
        // Expects the array that TimeOutActivity builds: index 0 is inflated as the layout, and
        // index 1 becomes the view's chosenDrawMethod.
        int[] params = bundle.getIntArray("clockView");
        final int drawStyle = params[1];
        final View inflatedView = inflater.inflate(params[0], container, false);
        clockView = (TimerView) inflatedView.findViewById(R.id.customView);

        clockView.density = this.getActivity().getResources().getDisplayMetrics().density;
        clockView.chosenDrawMethod = drawStyle;


        clockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the random loop before the host tears everything down.
                playingSound = false;
                onTimeoutClickListener.onTimeoutClick();
            }
        });

        playingSound = true;

        return inflatedView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Shows randomly arranged times in the customview until the user switches off the sound by
     * clicking on the view.
     */
    public void initRandomClock() {
        playingSound = true;


        // Each call starts another thread and retires the one before. Every such thread makes at
        // most one more setRandomTime call after playingSound turns false or it is retired, then
        // exits.
        randomLoop = new Thread(new Runnable() {
            @Override
            public void run() {

                while (playingSound && randomLoop == Thread.currentThread()) {

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // setRandomTime is called from this background thread, not from the UI thread.
                    clockView.setRandomTime(new Random().nextInt(42300000));

                }

            }
        });
        randomLoop.start();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the view and ends the random loop. initRandomClock must be called again to
        // restart it, which the activity does on its next focus gain.
        clockView.pause();

        playingSound = false;

    }

    public interface OnTimeoutClickListener {
        void onTimeoutClick();
    }

}
