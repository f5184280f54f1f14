/*
 * Computes per-participant attendance figures for one event up front in the constructor;
 * afterwards the adapter only displays them. Participations come sorted by first or last name
 * according to a preference. For each one, the attendance records (all of them, or those between
 * the two dates) are tallied by status into a string table that runs parallel to the participant
 * list. getView reads that table and hides any cell left null. Nothing reloads, so changed data
 * needs a new instance.
 */
package lorriza.apps.attendance.adapters;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.joda.time.LocalDate;

import java.text.DecimalFormat;
import java.util.List;

import lorriza.apps.attendance.R;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.Participation;

/**
 * One row per participant of an event with the number of records per status over the event's
 * instances (all, or those in a period). With exclusions the records without a status are left
 * out and the other statuses are shown as shares of the rest, in percent.
 */
public class MetricsLoader extends BaseAdapter {

    /**
     * STATUSES, VIEWS and LABELS are parallel arrays: index s ties a status to its text view and
     * its label string, so all three must keep the same length and order.
     */
    private static final int[] STATUSES = {Attendance.STATUS_IN, Attendance.STATUS_OUT,
            Attendance.STATUS_SICK, Attendance.STATUS_UNKNOWN, Attendance.STATUS_NOT_SET};
    private static final int[] VIEWS = {R.id.textViewMetricsIn, R.id.textViewMetricsOut,
            R.id.textViewMetricsSick, R.id.textViewMetricsUnknown, R.id.textViewMetricsNotSet};
    private static final int[] LABELS = {R.string.models_metrics_in, R.string.models_metrics_out,
            R.string.models_metrics_sick, R.string.models_metrics_unknown, R.string.models_metrics_not_set};

    private final Activity activity;
    private final boolean withExclusions;
    private final List<Participation> participants;
    /**
     * values[i][s] holds the text for participant i and status STATUSES[s]. A null entry, which
     * only happens for the not-set status when exclusions are on, hides that cell.
     */
    private final String[][] values;

    public MetricsLoader(Activity activity, long eventId, boolean withExclusions) {
        this(activity, eventId, withExclusions, null, null);
    }

    public MetricsLoader(Activity activity, long eventId, boolean withExclusions, LocalDate startDate, LocalDate endDate) {
        this.activity = activity;
        this.withExclusions = withExclusions;
        boolean lastName = PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("preference_key_event_setup_sort_on_last_name", false);
        participants = AttendanceDatabase.getParticipationsForEventSorted(eventId, lastName);
        values = new String[participants.size()][];
        DecimalFormat percent = new DecimalFormat("0.#");
        for (int i = 0; i < participants.size(); i++) {
            long participationId = participants.get(i).getId();
            // Both dates are needed for the period query; with either one null, all of the
            // participant's records are counted.
            List<Attendance> records = startDate != null && endDate != null
                    ? AttendanceDatabase.getAttendanceForParticipantBetween(participationId, startDate, endDate)
                    : AttendanceDatabase.getAttendanceForParticipant(participationId);
            // counts is indexed by the status value itself, not by position in STATUSES; lookups
            // then go through STATUSES[s].
            int[] counts = new int[5];
            for (Attendance record : records) {
                counts[record.getStatus()]++;
            }
            // set counts the records that carry a status. For example, 10 records with 2 not set
            // gives set = 8.
            int set = records.size() - counts[Attendance.STATUS_NOT_SET];
            values[i] = new String[STATUSES.length];
            for (int s = 0; s < STATUSES.length; s++) {
                int count = counts[STATUSES[s]];
                if (!withExclusions) {
                    values[i][s] = String.valueOf(count);
                } else if (STATUSES[s] != Attendance.STATUS_NOT_SET) {
                    // The set == 0 guard shows 0% when no record has a status. The format "0.#"
                    // keeps at most one decimal, so 5 of 8 shows "62.5%", 6 of 8 shows "75%" and 1
                    // of 3 shows "33.3%".
                    values[i][s] = percent.format(set == 0 ? 0 : count * 100.0 / set) + "%";
                }
            }
        }
    }

    @Override
    public int getCount() {
        return participants.size();
    }

    @Override
    public Object getItem(int position) {
        return participants.get(position);
    }

    @Override
    public long getItemId(int position) {
        return participants.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.metrics_list_item, parent, false);
        }
        ((TextView) row.findViewById(R.id.textViewMetricsName)).setText(participants.get(position).getName());
        for (int s = 0; s < VIEWS.length; s++) {
            TextView view = (TextView) row.findViewById(VIEWS[s]);
            // Visibility is set in both branches because a recycled row may still carry the other
            // state from its previous position.
            if (values[position][s] == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                // Each label string takes the computed value as its format argument.
                view.setText(activity.getString(LABELS[s], values[position][s]));
            }
        }
        return row;
    }
}
