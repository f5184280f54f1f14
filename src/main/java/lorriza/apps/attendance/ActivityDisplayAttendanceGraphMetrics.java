/*
 * Shows, for one event, how its attendance records split across five statuses, both as percentage
 * texts and as horizontal bars. onCreate reads the event id and an optional start/end date pair
 * from the intent extras. It loads the event's instances either within that range or all of them,
 * and labels the period. countAttendances and countByStatus then walk every instance's attendance
 * records from AttendanceDatabase, and their totals feed both the percentage texts and the layout
 * weights of each status bar. AttendanceDatabase.initialize runs first because every later lookup
 * goes through that database.
 */
package lorriza.apps.attendance;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvarex.defaults.date.DateFormatter;

import org.joda.time.LocalDate;

import java.text.DecimalFormat;
import java.util.List;

import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.util.LocalDateStrings;
import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.Event;
import lorriza.apps.attendance.models.Instance;

public class ActivityDisplayAttendanceGraphMetrics extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AttendanceDatabase.initialize(getApplicationContext());
        setContentView(R.layout.activity_display_attendance_metrics);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The event id drives every query below as well as the event name and icon shown in the
        // header.
        long eventId = this.getIntent().getExtras().getLong("sel_event_param");
        Event selectedEvent = AttendanceDatabase.getEvent(eventId);
        LocalDate startDateSelected = null;
        LocalDate endDateSelected = null;
        // Both date keys must be present to use a custom period; with only one of them the
        // activity falls back to all instances of the event.
        if (this.getIntent().getExtras().containsKey("end_date_parameter") && this.getIntent().getExtras().containsKey("start_date_parameter")) {
            String sdparam = this.getIntent().getExtras().getString("start_date_parameter");
            String edparam = this.getIntent().getExtras().getString("end_date_parameter");
            startDateSelected = LocalDateStrings.parse(sdparam);
            endDateSelected = LocalDateStrings.parse(edparam);
        }
        List<Instance> instances = null;
        // If either parsed date is null, control goes to the all-instances branch, whether the
        // keys were missing or parsing gave no date.
        if (startDateSelected != null && endDateSelected != null) {
            // The chosen period is formatted through DateFormatter, while the fallback branch
            // below uses the fixed Joda pattern dd MMM yyyy.
            String periodString = DateFormatter.formatDate(this, startDateSelected.toDate()) + " " + this.getString(R.string.text_until) + " " +
                    DateFormatter.formatDate(this, endDateSelected.toDate());
            ((TextView) findViewById(R.id.textViewPeriod)).setText(periodString);
            instances = AttendanceDatabase.getInstancesForEventBetween(eventId, startDateSelected, endDateSelected);
        } else {
            instances = AttendanceDatabase.getInstancesForEventSorted(eventId, 887);
            // With no instances the period label is cleared, and every count below comes out as
            // zero.
            if (instances.size() > 0) {
                // Sorted earliest first (887), so the period label runs from the first to the last
                // instance.
                Instance first = instances.get(0);
                Instance last = instances.get(instances.size() - 1);
                String textPeriod = first.getLocalDateTime().toString("dd MMM yyyy") + " " + this.getString(R.string.text_until) +
                        " " + last.getLocalDateTime().toString("dd MMM yyyy");
                ((TextView) findViewById(R.id.textViewPeriod)).setText(textPeriod);
            } else {
                ((TextView) findViewById(R.id.textViewPeriod)).setText("");
            }
        }
        String nrOfInstancesText = getString(R.string.at_title_nr_of_instances) + " " + instances.size();
        ((TextView) findViewById(R.id.textViewNrOfInstances)).setText(nrOfInstancesText);
        // The grand total of attendance records over all instances is the denominator for the
        // percentages and the weight sum for every bar row.
        int attendances = countAttendances(instances);
        // status codes: 1 in, 2 out, 3 unknown, 4 sick, 0 not set
        int present = countByStatus(Attendance.STATUS_IN, instances);
        int outofschool = countByStatus(Attendance.STATUS_OUT, instances);
        int unknown = countByStatus(Attendance.STATUS_UNKNOWN, instances);
        int sick = countByStatus(Attendance.STATUS_SICK, instances);
        int empty = countByStatus(Attendance.STATUS_NOT_SET, instances);

        // Example: 12 present out of 30 records gives 12 / 30.0 * 100 = 40.0. Without records each
        // share is 0 out of 1, so 0%.
        double total = Math.max(attendances, 1);
        double presentPerc = (present / total) * 100.0;
        double outOfSchoolPerc = (outofschool / total) * 100.0;
        double unknownPerc = (unknown / total) * 100.0;
        double sickPerc = (sick / total) * 100.0;
        double emptPerc = (empty / total) * 100.0;
        // The pattern keeps at most one fraction digit and drops a trailing zero, so 40.0 shows as
        // 40% and 100 / 3.0 = 33.33 shows as 33.3%.
        DecimalFormat df = new DecimalFormat("###.#");
        ((TextView) findViewById(R.id.TextViewPerc1)).setText(df.format(presentPerc) + "%");
        ((TextView) findViewById(R.id.TextViewPerc2)).setText(df.format(outOfSchoolPerc) + "%");
        ((TextView) findViewById(R.id.TextViewPerc3)).setText(df.format(unknownPerc) + "%");
        ((TextView) findViewById(R.id.TextViewPerc4)).setText(df.format(sickPerc) + "%");
        ((TextView) findViewById(R.id.TextViewPerc5)).setText(df.format(emptPerc) + "%");

        LinearLayout linearLayoutInStatus = (LinearLayout) findViewById(R.id.linearLayoutInStatus);
        LinearLayout LinearLayoutOutStatus = (LinearLayout) findViewById(R.id.LinearLayoutOutStatus);
        LinearLayout LinearLayoutUnkStatus = (LinearLayout) findViewById(R.id.LinearLayoutUnkStatus);
        LinearLayout LinearLayoutSickStatus = (LinearLayout) findViewById(R.id.LinearLayoutSickStatus);
        LinearLayout LinearLayoutNotSetStatus = (LinearLayout) findViewById(R.id.LinearLayoutNotSetStatus);

        // Every status row gets the record total as its weight sum, so its A child (weighted by
        // the status count) and its B child (weighted by the rest) together fill the row.
        linearLayoutInStatus.setWeightSum((float) attendances);
        LinearLayoutOutStatus.setWeightSum((float) attendances);
        LinearLayoutUnkStatus.setWeightSum((float) attendances);
        LinearLayoutSickStatus.setWeightSum((float) attendances);
        LinearLayoutNotSetStatus.setWeightSum((float) attendances);

        LinearLayout LinearLayoutInA = (LinearLayout) findViewById(R.id.LinearLayoutInA);
        LinearLayout LinearLayoutOutA = (LinearLayout) findViewById(R.id.LinearLayoutOutA);
        LinearLayout LinearLayoutUnkA = (LinearLayout) findViewById(R.id.LinearLayoutUnkA);
        LinearLayout LinearLayoutSickA = (LinearLayout) findViewById(R.id.LinearLayoutSickA);
        LinearLayout LinearLayoutNotSetA = (LinearLayout) findViewById(R.id.LinearLayoutNotSetA);
        LinearLayout LinearLayoutInB = (LinearLayout) findViewById(R.id.LinearLayoutInB);
        LinearLayout LinearLayoutOutB = (LinearLayout) findViewById(R.id.LinearLayoutOutB);
        LinearLayout LinearLayoutUnkB = (LinearLayout) findViewById(R.id.LinearLayoutUnkB);
        LinearLayout LinearLayoutSickB = (LinearLayout) findViewById(R.id.LinearLayoutSickB);
        LinearLayout LinearLayoutNotSetB = (LinearLayout) findViewById(R.id.LinearLayoutNotSetB);
        // Part A of each row is weighted by its status count. For example, 5 sick records out of
        // 20 give weight 5 against a weight sum of 20, so the filled part spans a quarter of the
        // row, matching the 25% text.
        LinearLayout.LayoutParams parInA = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT, (float) present);
        LinearLayoutInA.setLayoutParams(parInA);
        LinearLayout.LayoutParams parOutA = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT, (float) outofschool);
        LinearLayoutOutA.setLayoutParams(parOutA);
        LinearLayout.LayoutParams parUnkA = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT, (float) unknown);
        LinearLayoutUnkA.setLayoutParams(parUnkA);
        LinearLayout.LayoutParams parSickA = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT, (float) sick);
        LinearLayoutSickA.setLayoutParams(parSickA);
        LinearLayout.LayoutParams parNotSetA = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT, (float) empty);
        LinearLayoutNotSetA.setLayoutParams(parNotSetA);

        // Part B takes the remainder, the total minus the status count, so A plus B equals the
        // row's weight sum; with 20 records and 5 sick, the sick row's part B gets 15.
        LinearLayout.LayoutParams parInB = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT, (float) attendances - present);
        LinearLayoutInB.setLayoutParams(parInB);
        LinearLayout.LayoutParams parOutB = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT, (float) attendances - outofschool);
        LinearLayoutOutB.setLayoutParams(parOutB);
        LinearLayout.LayoutParams parUnkB = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT, (float) attendances - unknown);
        LinearLayoutUnkB.setLayoutParams(parUnkB);
        LinearLayout.LayoutParams parSickB = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT, (float) attendances - sick);
        LinearLayoutSickB.setLayoutParams(parSickB);
        LinearLayout.LayoutParams parNotSetB = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT, (float) attendances - empty);
        LinearLayoutNotSetB.setLayoutParams(parNotSetB);

        ((TextView) findViewById(R.id.textViewInstanceDateText)).setText(selectedEvent.getName());
        ((ImageView) findViewById(R.id.imageViewEventIcon)).setImageDrawable(selectedEvent.getIcon(this));
    }

    /**
     * Counts, across all given instances, the attendance records whose status equals theStatus,
     * querying each instance's records by its id; an empty instance list yields 0.
     */
    private int countByStatus(int theStatus, List<Instance> instances) {
        int count = 0;
        for (Instance instance : instances) {
            List<Attendance> attendanceList = AttendanceDatabase.getAttendanceForInstance(instance.getId());
            for (Attendance attendance : attendanceList) {
                if (attendance.getStatus() == theStatus) {
                    count += 1;
                }
            }
        }
        return count;
    }

    /**
     * Sums the sizes of each instance's attendance list, counting every record whatever its
     * status. An empty list yields 0, which the percentage code turns into a divisor of 1 through
     * Math.max.
     */
    private int countAttendances(List<Instance> instances) {
        int count = 0;
        for (Instance instance : instances) {
            count += AttendanceDatabase.getAttendanceForInstance(instance.getId()).size();
        }

        return count;
    }

    /**
     * The Up button closes this activity, returning to the screen that started it, and the item is
     * still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Respond to the action bar's Up/Home button
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private static final String TAG = ActivityDisplayAttendanceGraphMetrics.class.getName();

}
