/*
 * Hosts a metrics tab and an export tab inside a ViewPager built in code. The static
 * buildArguments prepares the argument Bundle that metrics fragments read: an event id and an
 * optional date range.
 */
package lorriza.apps.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import org.joda.time.LocalDate;

import lorriza.apps.attendance.adapters.TabsAdapter;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.fragments.ExportFragment;
import lorriza.apps.attendance.fragments.MetricsMenuFragment;
import lorriza.apps.attendance.util.LocalDateStrings;

public class ActivityMetricsAndExport extends AppCompatActivity {

    ViewPager pager;
    TabsAdapter tabAdapter;

    /**
     * Builds fragment arguments for one event. The date keys are added only when both startDate
     * and endDate are non-null; otherwise neither key is set.
     */
    public static Bundle buildArguments(long eventId, LocalDate startDate, LocalDate endDate) {
        // "check" is always true and "sel_event_param" always holds the event id.
        Bundle bMetricsMenuFragment = new Bundle();

        bMetricsMenuFragment.putBoolean("check", true);

        // Both dates have to be present; with only a start date, for example, no range keys are
        // written.
        if (startDate != null && endDate != null) {
            bMetricsMenuFragment.putString("start_date_parameter", LocalDateStrings.toKey(startDate));
            bMetricsMenuFragment.putString("end_date_parameter", LocalDateStrings.toKey(endDate));
        }

        bMetricsMenuFragment.putLong("sel_event_param", eventId);
        return bMetricsMenuFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AttendanceDatabase.initialize(getApplicationContext());

        pager = new ViewPager(this);
        // The pager needs a view id because fragments placed in it are tracked by their container
        // id.
        pager.setId(R.id.pager);

        setContentView(pager);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

        tabAdapter = new TabsAdapter(this, pager);
        // Both tabs start with null arguments, so the fragments begin without an event or date
        // range.
        tabAdapter.addTab(getSupportActionBar().newTab().setText(getString(R.string.title_metrics)), MetricsMenuFragment.class, null);
        tabAdapter.addTab(getSupportActionBar().newTab().setText(getString(R.string.title_export)), ExportFragment.class, null);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                Intent intent = new Intent(this, ActivityMain.class);
                // CLEAR_TOP removes the activities above an existing ActivityMain in the task
                // instead of stacking a new one on top of them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

}
