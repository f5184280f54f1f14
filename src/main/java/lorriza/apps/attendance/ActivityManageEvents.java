/*
 * Lists the stored events and lets the user open, create, rename, delete and clone them, with a
 * count cap passed in by the launching intent. onCreate reads the cap and an ad flag, builds the
 * layout and installs an EventSpinnerAdapter, whose refresh is called after each change and on
 * each start. Menu choices go through numbered managed dialogs (1 delete, 2 rename, 3 create).
 * onCreateDialog builds each dialog once with an OK button that does nothing, and onPrepareDialog
 * rebinds that button before every showing so it acts on the event id in the bundle. Cloning
 * copies the event, its participations and, for app-local participants, their stored picture
 * files.
 */
package lorriza.apps.attendance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.commons.io.IOUtils;

import com.google.android.material.snackbar.Snackbar;
import com.dorvarex.defaults.ListViewUtils;
import com.dorvarex.defaults.ads.AdWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import lorriza.apps.attendance.adapters.EventSpinnerAdapter;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Event;
import lorriza.apps.attendance.models.Participation;

public class ActivityManageEvents extends AppCompatActivity {
    private static final String logTag = ActivityManageEvents.class.getName();
    /**
     * Filled on first use by getListView and reused afterwards.
     */
    private ListView listView;
    /**
     * Read from the "max_events" extra in onCreate; create and clone are refused once the adapter
     * holds this many events.
     */
    private int maxEvents;

    /**
     * Makes a new event with the same name and icon, then re-adds each participation under the new
     * event's id, keeping the returned participation id so picture files can be copied under the
     * new key; the list is refreshed once at the end.
     */
    private void cloneEvent(long eventId) {
        Event event = AttendanceDatabase.getEvent(eventId);
        List<Participation> participations = AttendanceDatabase.getParticipationsForEvent(eventId);
        long clonedEventId = AttendanceDatabase.createEvent(event.getName(), event.getIconId());
        for (final Participation participation : participations) {
            long clonedParticipationId = AttendanceDatabase.addParticipation(clonedEventId, participation.getContactId(),
                    participation.getName(), participation.getNotes(), participation.getEmail(),
                    participation.getJobTitle(), participation.getCompany(), participation.getPhone(),
                    participation.getImage());
            // Only app-local participants get a picture file named after the participation id,
            // e.g. participation 12 cloned as 40 copies 12.png to 40.png in the files directory;
            // contact-linked participants skip this.
            if (participation.getContactId() == Participation.APP_LOCAL_CONTACT_ID) // participant without a contact: copy its stored picture
            {
                try {
                    final File iconFile = new File(getFilesDir().getAbsolutePath() + "/" + participation.getId() + ".png");
                    final File clonedIconFile = new File(getFilesDir().getAbsolutePath() + "/" + clonedParticipationId + ".png");
                    // A participant with no stored picture is skipped without error.
                    if (iconFile.exists()) {
                        FileInputStream iconFileInputStream = null;
                        FileOutputStream clonedIconOutputStream = null;
                        try {
                            iconFileInputStream = new FileInputStream(iconFile);
                            clonedIconOutputStream = new FileOutputStream(clonedIconFile, true);
                            IOUtils.copy(iconFileInputStream, clonedIconOutputStream);
                        } finally {
                            // Runs in finally so both streams are closed even when the copy
                            // throws; closeQuietly ignores a stream that was never opened.
                            IOUtils.closeQuietly(iconFileInputStream);
                            IOUtils.closeQuietly(clonedIconOutputStream);
                        }
                    }
                } catch (Exception e) {
                    // A failed copy is only logged, so the cloned participation stays without a
                    // picture and the loop carries on with the next one.
                    Log.e(logTag, "Issue copying pics: " + e.getMessage());
                }
            }
        }
        ((EventSpinnerAdapter) getUnwrappedAdapter()).refresh(ActivityManageEvents.this);
    }

    /**
     * A ListView with header or footer views wraps its adapter in HeaderViewListAdapter; returning
     * the inner adapter keeps the casts to EventSpinnerAdapter elsewhere valid.
     */
    protected ListAdapter getUnwrappedAdapter() {
        ListAdapter currentListAdapter = getListView().getAdapter();
        if (currentListAdapter instanceof HeaderViewListAdapter) {
            ListAdapter unwrappedAdapter =
                    ((HeaderViewListAdapter) currentListAdapter).getWrappedAdapter();
            return unwrappedAdapter;
        }
        return currentListAdapter;
    }

    /**
     * Looks up android.R.id.list, so it must first run after setContentView in onCreate.
     */
    protected ListView getListView() {
        if (listView == null) {
            listView = (ListView) findViewById(android.R.id.list);
        }
        return listView;
    }

    protected void setEventAdapter(ListAdapter newAdapter) {
        getListView().setAdapter(newAdapter);
    }

    @Override
    public boolean onContextItemSelected(
            MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        Bundle bundle = new Bundle();
        // The long-pressed row's id goes under "event_id", the key that onPrepareDialog and
        // cloneEvent both read.
        bundle.putLong("event_id", this.getUnwrappedAdapter().getItemId(info.position));

        switch (item.getItemId()) {
            case R.id.event_contitle_rename:
                // Dialog 2 is rename and dialog 1 is delete; each is shown with this bundle.
                return showDialog(2, bundle);
            case R.id.event_context_delete:
                return showDialog(1, bundle);
            case R.id.event_clone:
                // Cap check, e.g. with maxEvents 3 and three events listed a snackbar is shown
                // instead of cloning.
                if (getUnwrappedAdapter().getCount() >= maxEvents) {
                    Snackbar sb = Snackbar.make(listView, getString(R.string.at_msg_max_nr_of_events_reached), Snackbar.LENGTH_LONG);
                    sb.setAction(getString(R.string.title_unlock_features), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The snackbar action opens the main screen with SHOW_FEATURES_DIALOG
                            // set.
                            Intent intent = new Intent(ActivityManageEvents.this, ActivityMain.class);
                            intent.putExtra("SHOW_FEATURES_DIALOG", true);
                            startActivity(intent);
                        }
                    });
                    sb.show();
                } else {
                    cloneEvent(bundle.getLong("event_id"));
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any AttendanceDatabase call, including those the adapter makes when it
        // is created below.
        AttendanceDatabase.initialize(getApplicationContext());

        // Assumes the intent carries extras; a missing "max_events" key gives 0, which refuses
        // every create and clone.
        maxEvents = getIntent().getExtras().getInt("max_events");

		// Both branches inflate the same listview layout, so android.R.id.list resolves whether or
		// not the ad wrapper surrounds it.
		if (getIntent().getExtras().getBoolean("adfree")) {
			setContentView(R.layout.listview);
		} else {
			View listview = getLayoutInflater().inflate(R.layout.listview, null);
            setContentView(AdWrapper.wrapWithAds(this, listview, "ca-app-pub-0000000000000000/0000000000"));
		}

        // The adapter is set before the context menu and click listener are registered, because
        // both read from it.
        setEventAdapter(new EventSpinnerAdapter(this, false));
        registerForContextMenu(getListView());

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ActivityManageEvents.this, ActivityEditEvent.class);
                // The clicked item is cast to Event and its id is passed to the edit screen as
                // "event_id".
                intent.putExtra("event_id", ((Event) getUnwrappedAdapter().getItem(position)).getId());
                startActivity(intent);
            }
        });

        // The up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Every long-pressed row gets the same menu; the row is resolved later from the menu info
        // in onContextItemSelected.
        new MenuInflater(this).inflate(
                R.menu.event_context_menu,
                menu);
    }

    @Override
    protected Dialog onCreateDialog(int id, final Bundle bundle) {
        // The activity caches each dialog by id after the first build, so per-event behaviour
        // cannot live here; the OK listeners are null and are set in onPrepareDialog.
        switch (id) {
            case 1:
                AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(this);

                deleteDialogBuilder.setMessage(getResources().getString(R.string.title_are_you_sure_question));
                deleteDialogBuilder.setTitle(getResources().getString(R.string.at_title_delete_event));
                deleteDialogBuilder.setPositiveButton(getResources().getString(android.R.string.yes), null);
                deleteDialogBuilder.setNegativeButton(getResources().getString(android.R.string.no), null);

                return deleteDialogBuilder.create();
            case 2:
                AlertDialog.Builder renameDialogBuilder = new AlertDialog.Builder(this);

                renameDialogBuilder.setTitle(getResources().getString(R.string.at_title_rename_event));
                renameDialogBuilder.setMessage(getResources().getString(R.string.title_name));
                EditText editField = ActivityMain.createEditText(this);
                // The fixed id lets onPrepareDialog find this field inside the cached dialog.
                editField.setId(R.id.manage_events_edit_field);
                renameDialogBuilder.setView(editField);
                renameDialogBuilder.setPositiveButton(getResources().getString(android.R.string.ok), null);
                renameDialogBuilder.setNegativeButton(getResources().getString(android.R.string.cancel), null);

                return renameDialogBuilder.create();
            case 3:
                AlertDialog.Builder createDialogBuilder = new AlertDialog.Builder(this);

                createDialogBuilder.setTitle(getResources().getString(R.string.at_title_create_event));
                createDialogBuilder.setMessage(getResources().getString(R.string.title_name));
                EditText editField2 = ActivityMain.createEditText(this);
                editField2.setId(R.id.manage_events_edit_field);
                createDialogBuilder.setView(editField2);

                createDialogBuilder.setPositiveButton(getResources().getString(android.R.string.ok), null);
                createDialogBuilder.setNegativeButton(getResources().getString(android.R.string.cancel), null);

                return createDialogBuilder.create();
        }
        // Any other id yields no dialog.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.events_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.create:
                // Same cap as cloning; below it dialog 3 is shown without a bundle.
                if (getUnwrappedAdapter().getCount() >= maxEvents) {
                    Snackbar sb = Snackbar.make(listView, getString(R.string.at_msg_max_nr_of_events_reached), Snackbar.LENGTH_LONG);
                    sb.setAction(getString(R.string.title_unlock_features), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(ActivityManageEvents.this, ActivityMain.class);
                            intent.putExtra("SHOW_FEATURES_DIALOG", true);
                            startActivity(intent);
                        }
                    });
                    sb.show();
                } else {
                    showDialog(3);
                }
                return true;
            case android.R.id.home:
                // Up closes this screen and returns to the one below it.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
        // Runs before every showing of a cached dialog, so the OK listener is replaced each time;
        // dialog 3 is shown without a bundle, so only cases 1 and 2 read it.
        switch (id) {
            case 1:
                // The event is loaded when the dialog opens, and the listener deletes that
                // captured event on Yes.
                final Event event = AttendanceDatabase.getEvent(bundle.getLong("event_id"));
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE,
                        getResources().getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AttendanceDatabase.deleteEvent(event.getId());
                                ((EventSpinnerAdapter) getUnwrappedAdapter()).refresh(ActivityManageEvents.this);
                            }
                        });
                break;
            case 2:
                final Event event2 = AttendanceDatabase.getEvent(bundle.getLong("event_id"));
                final EditText editField = (EditText) dialog.findViewById(R.id.manage_events_edit_field);
                // Prefills the current name and puts the cursor at its end, e.g. "Meeting" gives
                // selection 7.
                editField.setText(event2.getName());
                editField.setSelection(event2.getName().length());
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE,
                        getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) // positive OK button
                            {
                                // The new name is set on the in-memory event before the write,
                                // which then stores the whole object.
                                event2.setName(editField.getText().toString());
                                // A handler on the main looper lets the worker thread hand the
                                // list refresh back to the UI thread, which owns the views.
                                final Handler handler = new Handler(Looper.getMainLooper());
                                Runnable updateRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // The write runs on the worker thread, and the refresh is
                                        // posted only after it returns, so the list reads the new
                                        // name.
                                        AttendanceDatabase.updateEvent(event2);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((EventSpinnerAdapter) getUnwrappedAdapter()).refresh(ActivityManageEvents.this);
                                                ListViewUtils.invalidateList(getListView());
                                            }
                                        });
                                    }
                                };
                                new Thread(updateRunnable).start();
                            }
                        });
                break;
            case 3:
                final EditText editField2 = (EditText) dialog.findViewById(R.id.manage_events_edit_field);
                // The cached dialog would otherwise still show the previous entry.
                editField2.setText("");
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE,
                        getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) // positive OK
                            // button
                            {
                                // The name is stored as typed, with fixed icon id 19, and the list
                                // is refreshed on the UI thread right after.
                                AttendanceDatabase.createEvent(editField2.getText().toString(), 19);
                                ((EventSpinnerAdapter) getUnwrappedAdapter()).refresh(ActivityManageEvents.this);
                            }
                        });
                break;
        }
    }

    @Override
    protected void onStart() {
        // Refreshing on every start picks up changes made on the edit screen before returning
        // here.
        super.onStart();
        ((EventSpinnerAdapter) getUnwrappedAdapter()).refresh(ActivityManageEvents.this);
    }
}
