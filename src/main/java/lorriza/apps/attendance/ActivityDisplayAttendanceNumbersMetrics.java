/*
 * Shows, for one event over a period, the total number of present attendances, the average present
 * per instance, and a list of attendances for that period. onCreate takes the period from the
 * start and end date extras or, without them, from the earliest and latest instance of the event.
 * It then hands the event id and period to AttendanceListAdapter. countPresent counts present
 * records per instance, and getListView caches the list view that setListAdapter fills.
 */
package lorriza.apps.attendance;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.joda.time.LocalDate;

import java.text.DecimalFormat;
import java.util.List;

import lorriza.apps.attendance.adapters.AttendanceListAdapter;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.util.LocalDateStrings;
import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.Event;
import lorriza.apps.attendance.models.Instance;

public class ActivityDisplayAttendanceNumbersMetrics extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AttendanceDatabase.initialize(getApplicationContext());
        setContentView(R.layout.activity_display_attendance_numbers_metrics);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        long eventId = this.getIntent().getExtras().getLong("sel_event_param");
        Event selectedEvent = AttendanceDatabase.getEvent(eventId);
        LocalDate startDateSelected = null;
        LocalDate endDateSelected = null;
        // A custom period needs both date keys; with only one, the earliest-to-latest instance
        // range is used instead.
        if (this.getIntent().getExtras().containsKey("end_date_parameter") && this.getIntent().getExtras().containsKey("start_date_parameter")) {
            String sdparam = this.getIntent().getExtras().getString("start_date_parameter");
            String edparam = this.getIntent().getExtras().getString("end_date_parameter");
            startDateSelected = LocalDateStrings.parse(sdparam);
            endDateSelected = LocalDateStrings.parse(edparam);
        }

        ((ImageView) findViewById(R.id.imageViewEventIcon)).setImageDrawable(selectedEvent.getIcon(this));
        ((TextView) findViewById(R.id.textViewInstanceDateText)).setText(selectedEvent.getName());
        List<Instance> instances = null;
        if (startDateSelected != null && endDateSelected != null) {
            String periodString = startDateSelected.toString("dd MMM yyyy") + " " + this.getString(R.string.text_until) +
                    " " + endDateSelected.toString("dd MMM yyyy");
            ((TextView) findViewById(R.id.textViewPeriod)).setText(periodString);
            instances = AttendanceDatabase.getInstancesForEventBetween(eventId, startDateSelected, endDateSelected);
        } else {
            // 887: earliest first, so the first and last instance bound the period
            instances = AttendanceDatabase.getInstancesForEventSorted(eventId, 887);
            if (instances.size() > 0) {
                Instance first = instances.get(0);
                Instance last = instances.get(instances.size() - 1);
                // The fallback bounds are stored as dates so the list adapter below covers the
                // same range as the label; copying year, month and day drops the time of day.
                startDateSelected = new LocalDate(first.getLocalDateTime().getYear(), first.getLocalDateTime().getMonthOfYear(), first.getLocalDateTime().getDayOfMonth());
                endDateSelected = new LocalDate(last.getLocalDateTime().getYear(), last.getLocalDateTime().getMonthOfYear(), last.getLocalDateTime().getDayOfMonth());
                String textPeriod = first.getLocalDateTime().toString("dd MMM yyyy") + " " + this.getString(R.string.text_until) +
                        " " + last.getLocalDateTime().toString("dd MMM yyyy");
                ((TextView) findViewById(R.id.textViewPeriod)).setText(textPeriod);
            } else {
                ((TextView) findViewById(R.id.textViewPeriod)).setText("");
            }
        }
        String nrOfInstancesText = getString(R.string.at_title_nr_of_instances) + " " + instances.size();
        ((TextView) findViewById(R.id.textViewNrOfInstances)).setText(nrOfInstancesText);
        // When no dates were passed and the event has no instances, both bounds reach the adapter
        // as null.
        AttendanceListAdapter adapter2 = new AttendanceListAdapter(this, eventId, startDateSelected, endDateSelected);
        this.setListAdapter(adapter2);
        // Example: three instances with 4, 6 and 5 present give count 15 and avg 15 / 3.0 = 5.
        // With no instances avg stays 0.0, so there is no division by zero.
        int count = 0;
        double avg = 0.0;
        for (Instance inst : instances) {
            count += countPresent(inst);
        }
        if (instances.size() > 0)
            avg = count / (double) instances.size();

        // Keeps at most two fraction digits, so 14 / 3.0 = 4.666... shows as 4.67 and 5.0 shows as
        // 5.
        DecimalFormat df = new DecimalFormat("####.##");
        ((TextView) findViewById(R.id.TextView04)).setText("" + df.format(avg));
        ((TextView) findViewById(R.id.TextViewCompany)).setText("" + count);
    }

    /**
     * Loads the instance's attendance records and counts those marked present; an instance with no
     * records gives 0.
     */
    private int countPresent(Instance inst) {
        int count = 0;
        List<Attendance> attendanceList = AttendanceDatabase.getAttendanceForInstance(inst.getId());
        for (Attendance attendance : attendanceList) {
            // status 1 means present
            if (attendance.getStatus() == Attendance.STATUS_IN)
                count += 1;
        }
        return count;
    }

    /**
     * Looks the list view up by android.R.id.list on first use and caches it in the field below,
     * so the layout must contain a ListView with that id.
     */
    protected ListView getListView() {
        if (listView == null) {
            listView = (ListView) findViewById(android.R.id.list);
        }
        return listView;
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    private ListView listView;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Respond to the action bar's Up/Home button
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
