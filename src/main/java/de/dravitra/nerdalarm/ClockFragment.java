/*
 * Hosts a clock view inflated from a layout chosen by the host activity. The activity must
 * implement ClockFragmentListener, whose sendClockDetails supplies the layout and the draw method
 * when the fragment attaches. onCreateView passes the screen density and draw method to the view.
 * Resume, pause and visibility hints then start and stop the view's drawing.
 */
package de.dravitra.nerdalarm;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.dravitra.nerdalarm.utilities.ScreenUtility;

public class ClockFragment extends Fragment {

    private static final String TAG = "ClockFragment";
    private ClockFragmentListener clockFragmentListener;

    /**
     * Set in onCreateView and null before that, which is why setUserVisibleHint checks it.
     */
    private CustomView clockView;
    public int drawMethod;
    private int clockLayout;
    /**
     * Last visibility hint received; onResume passes it on, so the view starts drawing on resume
     * only if the fragment was marked visible.
     */
    public boolean clockIsVisible;

    public static ClockFragment newInstance() {
        return new ClockFragment();
    }

    public ClockFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener makes the cast fail, and the failure is
            // rethrown with a clearer message.
            clockFragmentListener = (ClockFragmentListener) context;

            int[] details = clockFragmentListener.sendClockDetails();
            // Read on every attach, before onCreateView inflates clockLayout.
            drawMethod = details[1];
            clockLayout = details[0];
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement ClockFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clockFragmentListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScreenUtility screen = new ScreenUtility(getActivity());
        View view = inflater.inflate(clockLayout, container, false);
        // The inflated layout must contain a CustomView with the id customView.
        clockView = (CustomView) view.findViewById(R.id.customView);
        clockView.density = screen.getDensity();
        clockView.chosenDrawMethod = drawMethod;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        clockView.resume(clockIsVisible);
    }

    @Override
    public void onPause() {
        super.onPause();
        clockView.pause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        clockIsVisible = isVisibleToUser;
        // The hint can arrive before the view exists; the flag is still stored, so onResume can
        // use it.
        if (clockView != null) {
            if (isVisibleToUser) {
                clockView.resume(clockIsVisible);
                clockView.invalidate();
            } else {
                clockView.pause();
            }
        }
    }

    public interface ClockFragmentListener {
        /**
         * Send clock details (int[])
         * 1. Element: Layout
         * 2. Element: Method Type
         *
         * @return int[]
         */
        int[] sendClockDetails();
    }
}
