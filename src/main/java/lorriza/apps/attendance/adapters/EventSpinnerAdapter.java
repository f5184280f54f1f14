/*
 * Loads every event from AttendanceDatabase in the order the sort mode preference picks, keeps
 * those whose name contains the search text, and binds each one to an icon-and-name row. refresh
 * is the only load path. The constructor calls it when loadNow is set, and filter stores the text
 * and then calls it, so every filter change queries the database again rather than narrowing the
 * current list. Until the first refresh the list is empty.
 */
package lorriza.apps.attendance.adapters;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lorriza.apps.attendance.R;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Event;

/**
 * The events as Event items (item id = event id), in the order the event sort mode setting picks
 * ("0" name ascending, "1" name descending, "2" first date ascending, "3" first date descending),
 * filtered by a name search text.
 */
public class EventSpinnerAdapter extends BaseAdapter {

    private final Activity activity;
    private List<Event> events = new ArrayList<Event>();
    /**
     * The empty string matches every name, since contains("") is always true, so no filtering
     * happens until filter is called.
     */
    private String filterText = "";

    /**
     * @param loadNow load the events at once; otherwise they appear on the first refresh
     */
    public EventSpinnerAdapter(Activity activity, boolean loadNow) {
        this.activity = activity;
        if (loadNow) {
            refresh(activity);
        }
    }

    /**
     * Reloads the events from the database in the current sort mode and applies the search text.
     */
    public void refresh(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_event_sort_mode), "0");
        List<Event> sorted;
        switch (Integer.parseInt(mode)) {
            case 1:
                sorted = AttendanceDatabase.getEventsSortedByName(false);
                break;
            case 2:
                // Modes 2 and 3 both order by event id, ascending for 2 and descending for 3.
                sorted = AttendanceDatabase.getEventsSortedById(true);
                break;
            case 3:
                sorted = AttendanceDatabase.getEventsSortedById(false);
                break;
            default:
                sorted = AttendanceDatabase.getEventsSortedByName(true);
                break;
        }
        // Both sides are lowercased, so a search of "OIR" keeps "Choir". toLowerCase uses the
        // device's default locale.
        String search = filterText.toLowerCase();
        // A new list is built and then assigned, rather than clearing the old one, so getCount and
        // getView never see a half-filled list.
        events = new ArrayList<Event>();
        for (Event event : sorted) {
            if (event.getName().toLowerCase().contains(search)) {
                events.add(event);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps only the events whose name contains the text, ignoring case.
     */
    public void filter(Context context, String text) {
        filterText = text;
        refresh(context);
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ids are event ids, which is why hasStableIds can report true across refreshes and
        // reorderings.
        return events.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.event_list_item, parent, false);
        }
        Event event = events.get(position);
        ((ImageView) row.findViewById(R.id.imageViewEventListIcon)).setImageDrawable(event.getIcon(activity));
        ((TextView) row.findViewById(R.id.textViewEventListName)).setText(event.getName());
        return row;
    }
}
