/*
 * Lists events with a search box that filters them as the user types; tapping an event opens
 * ActivityManageInstances for it. The ad-free flag and instance limit arrive as intent extras and
 * are passed on unchanged, since the next screen reads the same keys.
 */
package lorriza.apps.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import lorriza.apps.attendance.adapters.EventSpinnerAdapter;
import lorriza.apps.attendance.database.AttendanceDatabase;

public class ActivityPickEvent extends AppCompatActivity {

    private ListView listView;
    private EditText searchBox = null;

    private boolean adFree = false;


    /**
     * The 5 is replaced in onCreate by the "max_instances" extra, which reads as 0 when that key
     * is absent.
     */
    private int maxInstances = 5;

    /**
     * Returns the EventSpinnerAdapter even when ListView has wrapped it for header views, so the
     * casts below succeed.
     */
    protected ListAdapter getDataAdapter() {
        final ListAdapter adapter = getListView().getAdapter();

        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        } else {
            return adapter;
        }
    }

    protected ListView getListView() {
        if (listView == null) {
            listView = (ListView) findViewById(android.R.id.list);
        }

        return listView;
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AttendanceDatabase.initialize(getApplicationContext());

        setContentView(R.layout.activity_pick_event);
        // The adapter must exist before searchWatcher or onStart cast it.
        setListAdapter(new EventSpinnerAdapter(this, true));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        searchBox = (EditText) findViewById(R.id.search_box);
        searchBox.addTextChangedListener(searchWatcher);

        adFree = getIntent().getExtras().getBoolean("adfree");
        maxInstances = getIntent().getExtras().getInt("max_instances");

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The adapter's item id is the event id passed to ActivityManageInstances under
                // "event_id".
                long eventId = getDataAdapter().getItemId(position);
                Intent intent = new Intent(ActivityPickEvent.this, ActivityManageInstances.class);
                intent.putExtra("event_id", eventId);
                intent.putExtra("adfree", adFree);
                intent.putExtra("max_instances", maxInstances);
                startActivity(intent);

            }
        });

        // Moves focus to the list instead of the search box.
        getListView().requestFocus();
    }

    /**
     * Filters on every change, so each typed or deleted character refilters the list.
     */
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            EventSpinnerAdapter adapter = (EventSpinnerAdapter) getDataAdapter();
            adapter.filter(ActivityPickEvent.this, s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the watcher from the search box when this activity is destroyed.
        searchBox.removeTextChangedListener(searchWatcher);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((EventSpinnerAdapter) getDataAdapter()).refresh(this);
    }
}
