/*
 * Shows the app's documentation as three swipeable pages, quick start, manual and legal terms, in
 * a ViewPager that is the whole content view. TabsAdapter pairs each action-bar tab with the
 * fragment class shown on its page. The Up button goes back to the main screen.
 */
package lorriza.apps.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import lorriza.apps.attendance.adapters.TabsAdapter;
import lorriza.apps.attendance.fragments.ManualFragment;
import lorriza.apps.attendance.fragments.QuickStartFragment;
import lorriza.apps.attendance.fragments.TermsOfUseFragment;

@SuppressWarnings("deprecation")
public class ActivityReadDocumentation extends AppCompatActivity {

    private TabsAdapter pagerAdapter;
    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewPager = new ViewPager(this);
        // A pager built in code has no id, so one is taken from resources; its fragment pages are
        // attached to the pager by that container id.
        viewPager.setId(R.id.pager);
        setContentView(viewPager);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setNavigationMode(2);
        }

        // Tabs appear in the order they are added here; each call gives a new action-bar tab its
        // title and the fragment class for its page, with no arguments.
        pagerAdapter = new TabsAdapter(this, viewPager);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText(getString(R.string.title_quickstart)),
                QuickStartFragment.class, null);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText(getString(R.string.text_manual)),
                ManualFragment.class, null);
        pagerAdapter.addTab(getSupportActionBar().newTab().setText(getString(R.string.text_legal)),
                TermsOfUseFragment.class, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, ActivityMain.class);
                // With CLEAR_TOP, an ActivityMain already in the task is brought forward and the
                // activities above it, this one included, are finished instead of a new copy being
                // stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
