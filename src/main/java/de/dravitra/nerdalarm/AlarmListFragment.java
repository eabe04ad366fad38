/*
 * Lists the saved alarms through AlarmAdapter, whose switches set and cancel them. A tap hands the
 * alarm to the host activity for editing, a long press deletes it after a confirmation. The list
 * is loaded again on every resume, so an alarm saved in AlarmSetActivity shows on return. The
 * host must implement AlarmSetListener; the layout's add button calls the host's onFABClick.
 */
package de.dravitra.nerdalarm;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.dravitra.nerdalarm.utilities.adapters.AlarmAdapter;
import de.dravitra.nerdalarm.utilities.alerts.AlertController;
import de.dravitra.nerdalarm.utilities.data.AlarmDataObject;
import de.dravitra.nerdalarm.utilities.data.AlarmListDataSource;

import java.util.List;

/**
 * Keeps the alarm list in alarmList and gives the same list to the adapter, so a row's position
 * indexes its alarm directly.
 */
public class AlarmListFragment extends Fragment {

    private static final String TAG = "AlarmListFragment";
    /**
     * Holds the host activity from onAttach until onDetach; both row handlers call through it.
     */
    private AlarmSetListener alarmSetListener;
    private ListView alarmListView;
    /**
     * Replaced on every loadAlarms; it must stay the list the current adapter shows, or a position
     * would pick the wrong alarm.
     */
    private List<AlarmDataObject> alarmList;

    public static AlarmListFragment newInstance() {
        return new AlarmListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails for a host without the interface; the rethrow names that host in the
        // message.
        try {
            alarmSetListener = (AlarmSetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AlarmSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        alarmSetListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm_list, container, false);
        alarmListView = (ListView) view.findViewById(R.id.alarmList);

        alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands the tapped alarm to the host, which opens the editor with it.
                alarmSetListener.onLeaveToAlarmSettings(alarmList.get(position));
            }
        });
        alarmListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // A long press only asks first; the negative button has no listener, so it just
                // closes the dialog and nothing is deleted.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.alarm_dialogtext)
                        .setPositiveButton(R.string.dialog_pos, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position is the one captured at the long press and is read
                                // from alarmList only when the user confirms.
                                deleteAlarm(alarmList.get(position));
                            }
                        })
                        .setNegativeButton(R.string.dialog_neg, null)
                        .show();
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here makes changes made in the editor show when the user comes back.
        loadAlarms();
    }

    private void loadAlarms() {
        // The data source is opened, read and closed before the adapter is built, and each load
        // builds a new adapter from a fresh list.
        AlarmListDataSource dataSource = new AlarmListDataSource(getActivity());
        dataSource.open();
        alarmList = dataSource.getAllEntries();
        dataSource.close();
        alarmListView.setAdapter(new AlarmAdapter(getActivity(), R.layout.layout_alarm_item, alarmList));
    }

    /**
     * An active alarm is cancelled first, so that neither its broadcast nor its notification stays.
     */
    private void deleteAlarm(AlarmDataObject alarm) {
        // An inactive alarm has nothing scheduled, so only an active one is cancelled before its
        // row goes.
        if (alarm.isActive()) {
            new AlertController(getActivity()).cancelAlert(alarm);
        }
        AlarmListDataSource dataSource = new AlarmListDataSource(getActivity());
        dataSource.open();
        dataSource.deleteEntry(alarm.getId());
        dataSource.close();
        // Reloading removes the deleted row from the list on screen.
        loadAlarms();
    }

    /**
     * The overload with an entry receives the alarm to edit.
     */
    public interface AlarmSetListener {
        void onLeaveToAlarmSettings(AlarmDataObject entry);

        void onLeaveToAlarmSettings();
    }
}
