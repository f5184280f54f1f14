/*
 * Feeds a list view with one event's instances, loaded from AttendanceDatabase either for a date
 * range or in full, and turns each into a row of date, note and present count. The constructor
 * loads at once through reloadData, which callers run again after the data changes; it replaces
 * the whole list and notifies observers. getView reads the time preference and counts the present
 * records on every bind, so rows reflect both without a reload.
 */
package lorriza.apps.attendance.adapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

import lorriza.apps.attendance.R;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.Instance;

/**
 * The instances of one event (all, latest first, or those between two dates, earliest first);
 * item id = instance id. A row shows the date (and the time when show_instance_times is on), the
 * instance note and how many were present.
 */
public class AttendanceListAdapter extends BaseAdapter {

    private final Context context;
    private final long eventId;
    private final LocalDate startDate;
    private final LocalDate endDate;
    /**
     * Starts empty so the adapter never holds a null list, although the constructor replaces it
     * straight away.
     */
    private List<Instance> instances = new ArrayList<Instance>();

    public AttendanceListAdapter(Context context, long eventId) {
        this(context, eventId, null, null);
    }

    public AttendanceListAdapter(Context context, long eventId, LocalDate startDate, LocalDate endDate) {
        this.context = context;
        this.eventId = eventId;
        this.startDate = startDate;
        this.endDate = endDate;
        reloadData();
    }

    public void reloadData() {
        // Both bounds are needed for the range query; if only one date is given, the code falls
        // back to the full list.
        if (startDate != null && endDate != null) {
            instances = AttendanceDatabase.getInstancesForEventBetween(eventId, startDate, endDate);
        } else {
            // 888: latest first
            instances = AttendanceDatabase.getInstancesForEventSorted(eventId, 888);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return instances.size();
    }

    @Override
    public Object getItem(int position) {
        return instances.get(position);
    }

    @Override
    public long getItemId(int position) {
        return instances.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // The ids come from the instance id rather than the position, so a selection keeps
        // pointing at the same instance after reloadData reorders or shortens the list.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.instance_list_item, parent, false);
        }
        Instance instance = instances.get(position);
        // The preference is read on every bind, so switching it on shows the times on the next
        // redraw without reloading data.
        boolean showTimes = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_instance_times", false);
        ((TextView) row.findViewById(R.id.textViewInstanceListDate)).setText(showTimes
                ? instance.getLocalFormattedDateAndTimeString(context)
                : instance.getLocalFormattedDateString(context));
        ((TextView) row.findViewById(R.id.textViewInstanceListNote)).setText(instance.getNotes());
        // This issues one database count for each bound row, and it repeats whenever a row scrolls
        // back into view.
        int present = AttendanceDatabase.countAttendanceWithStatus(instance.getId(), Attendance.STATUS_IN);
        ((TextView) row.findViewById(R.id.textViewInstanceListPresent)).setText(
                context.getString(R.string.models_present_count, present));
        return row;
    }
}
