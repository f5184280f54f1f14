/*
 * Shows participant metrics as two action bar tabs in a ViewPager, both hosting
 * MetricsDataFragment with the intent extras as arguments. The first tab shows totals and the
 * second has PERCENTS_MODE set to show percentages.
 */
package lorriza.apps.attendance;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import lorriza.apps.attendance.adapters.TabsAdapter;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.fragments.MetricsDataFragment;

public class ActivityDisplayParticipantMetrics extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AttendanceDatabase.initialize(getApplicationContext());
        // The pager is built in code and gets an id before it becomes the content view and is
        // handed to TabsAdapter below.
        ViewPager pager = new ViewPager(this);
        pager.setId(R.id.pager);
        setContentView(pager);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // tab navigation mode
            getSupportActionBar().setNavigationMode(2);
        }
        TabsAdapter tabsAdapter = new TabsAdapter(this, pager);

        Bundle args = this.getIntent().getExtras();
        // The intent's own extras bundle is modified here and passed as the first tab's arguments.
        args.putBoolean("PERCENTS_MODE", false);
        tabsAdapter.addTab(this.getSupportActionBar().newTab().setText(getString(R.string.title_totals))
                , MetricsDataFragment.class
                , args);
        // A clone gives the second tab its own arguments, so setting PERCENTS_MODE to true does
        // not change the flag the first tab received.
        Bundle secondArgs = (Bundle) args.clone();
        secondArgs.putBoolean("PERCENTS_MODE", true);
        tabsAdapter.addTab(this.getSupportActionBar().newTab().setText(getString(R.string.title_totals) + " (%)")
                , MetricsDataFragment.class
                , secondArgs);
    }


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
