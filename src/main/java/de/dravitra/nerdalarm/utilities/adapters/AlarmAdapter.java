package de.dravitra.nerdalarm.utilities.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import de.dravitra.nerdalarm.R;
import de.dravitra.nerdalarm.utilities.alerts.AlertController;
import de.dravitra.nerdalarm.utilities.data.AlarmDataObject;

import java.util.List;

/**
 * AlarmAdapter userd for showing created alarms in a listview
 */
public class AlarmAdapter extends ArrayAdapter<AlarmDataObject> {
    private static final String TAG = "AlarmAdapter";

    //context and resource id
    private final Activity context;
    private List<AlarmDataObject> alarmList;
    private final int resource;

    private final boolean timePref_24;

    /**
     * Initialised before the constructor body runs, so getContext is still null at this point.
     */
    private final AlertController alertController = new AlertController(getContext());

    /**
     * constructor and showing app time preferences
     *
     * @param context_     activity context
     * @param resource_    layout id of list view
     * @param objects_     alarms in a list
     */
    public AlarmAdapter(Activity context_, int resource_, List<AlarmDataObject> objects_) {
        super(context_, 0, objects_);

        context = context_;
        alarmList = objects_;
        resource = resource_;

        // The adapter reads the time format once; a change to "format_24" shows only in a newly
        // created adapter.
        final SharedPreferences prefs = getContext().getSharedPreferences("ClockSettingsFile", Context.MODE_PRIVATE);

        timePref_24 = prefs.getBoolean("format_24", true);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        final MyViewHolder viewHolder;

        //on first time initialize view and set viewholder
        if (convertView == null) {
            viewHolder = new MyViewHolder();

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            rowView = layoutInflater.inflate(resource, parent, false);

            viewHolder.timeText = rowView.findViewById(R.id.time);
            viewHolder.titleText = rowView.findViewById(R.id.name);
            viewHolder.urlText = rowView.findViewById(R.id.title);
            viewHolder.switcher = rowView.findViewById(R.id.switcher);

            rowView.setTag(viewHolder);

        } else {
            viewHolder = (MyViewHolder) convertView.getTag();
            rowView = convertView;
        }

        //get the alarmModel from list via position
        viewHolder.timeText.setText(alarmList.get(position).getTime());
        // Overwrites the raw time set on the line before with the formatted one.
        viewHolder.timeText.setText(useTimeformat(alarmList.get(position).getTime()));
        viewHolder.titleText.setText(alarmList.get(position).getName());
        viewHolder.urlText.setText(alarmList.get(position).getSound());

        //check switch state for changes
        viewHolder.switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                //check user input
                if (!viewHolder.switcher.isPressed()) return;
                // Uses the position captured when the row was last bound, which the listener
                // replaces on every bind.
                AlarmDataObject alarm = alarmList.get(position);

                // At most one alarm stays active: every active alarm is cancelled before the
                // tapped one is set.
                checkForActiveAlarms();

                //check current state
                if (isChecked) {
                    alarm.setActive(true);
                    alertController.setAlert(alarm);
                } else {
                    // Switching off needs no cancel here, since checkForActiveAlarms already
                    // cancelled this alarm if it was active.
                    alarm.setActive(false);
                }
            }
        });

        // Set after the listener, which returns early because the switch is not pressed.
        viewHolder.switcher.setChecked(alarmList.get(position).isActive());
        return rowView;
    }

    /**
     * transform hh:mm format to hh:mm am/pm
     *
     * @param time 00:00 format
     * @return time in am/pm format
     */
    private String useTimeformat(String time) {
        String timeFormated;

        if (timePref_24) {
            timeFormated = time;
        } else {
            //split time by :
            String[] separatedTime = time.split(":");

            //convert hh to int and convert to hh with am/pm
            int convertedHour = Integer.parseInt(separatedTime[0]);
            boolean isPM = convertedHour >= 12;
            timeFormated = String.format("%02d:%s %s",
                    (convertedHour == 12 || convertedHour == 0) ? 12 : convertedHour % 12,
                    separatedTime[1],
                    isPM ? "PM" : "AM");
        }

        return timeFormated;
    }

    /**
     * deactivates all active alarms and cancels their alerts
     */
    private void checkForActiveAlarms() {
        //check every alarm in list for active switch
        for (AlarmDataObject currentAlarm : alarmList) {
            //set found active alarm to false and cancel its alert
            if (currentAlarm.isActive()) {
                currentAlarm.setActive(false);
                alertController.cancelAlert(currentAlarm);
                // Called once for each alarm that was active, which refreshes the list each time.
                notifyDataSetChanged();
            }
        }
    }
}
