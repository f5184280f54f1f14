/*
 * Shows the sessions (instances) of one event as a list and lets the user add, delete, export,
 * re-date, re-time and annotate them, and share with the event's participants. The event id,
 * ad-free flag and instance limit come from the launching intent in onCreate, and every later
 * database call depends on them. Adding writes to AttendanceDatabase on a worker thread, posts
 * back to the UI thread to refresh, then seeds per-participant attendance records on another
 * thread. The managed dialogs pass the chosen instance id through a Bundle from
 * onContextItemSelected to onPrepareDialog, which binds the OK button to that instance.
 */
package lorriza.apps.attendance;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.material.snackbar.Snackbar;
import com.dorvarex.defaults.ListViewUtils;
import com.dorvarex.defaults.ads.AdWrapper;
import com.dorvarex.defaults.date.DateFormatter;

import java.util.List;

import org.joda.time.LocalDateTime;

import lorriza.apps.attendance.adapters.AttendanceListAdapter;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.export.ExcelExportTask;
import lorriza.apps.attendance.util.ParticipantContacts;
import lorriza.apps.attendance.util.ShareIntents;
import lorriza.apps.attendance.models.Event;
import lorriza.apps.attendance.models.Instance;
import lorriza.apps.attendance.models.Participation;

public class ActivityManageInstances extends AppCompatActivity  {

    /**
     * Upper bound on instances per event, read from the "max_instances" extra in onCreate;
     * addInstance refuses to create more once the stored count reaches it.
     */
    private int maxInstances;
    private static final String TAG = ActivityManageInstances.class.getName();

    /**
     * Holds -1 only until onCreate reads the "event_id" extra; all queries and inserts in this
     * activity are scoped to it.
     */
    private long eventId = -1;
    private boolean adFree;

    private Event event = null;
    private TextView nrOfInstancesView = null;
    /**
     * Created lazily by getDefaultInstanceStatus and isShowInstanceTimes, so either helper can be
     * called first.
     */
    private SharedPreferences prefs;
    private ListView listView;


    /**
     * Creates one instance for the current event unless the limit is reached, and gives every
     * existing participation an attendance record for it with the default status.
     */
    private void addInstance() {

        // Limit reached: offer to unlock more features instead of adding an instance
        if (AttendanceDatabase.countInstancesForEvent(eventId) >= maxInstances) {

            // Anchored to the list view so the message appears at the bottom of this screen.
            Snackbar snackbar = Snackbar.make(listView, getString(R.string.at_msg_max_nr_of_instances_reached), Snackbar.LENGTH_LONG);

            snackbar.setAction(getString(R.string.title_unlock_features), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ActivityMain is asked to open its features dialog through the
                    // "SHOW_FEATURES_DIALOG" extra.
                    Intent intent = new Intent(ActivityManageInstances.this, ActivityMain.class);
                    intent.putExtra("SHOW_FEATURES_DIALOG", true);
                    startActivity(intent);
                }
            });

            snackbar.show();
            return;
        }

        // Database writes run off the UI thread; the view updates below are posted back to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long instanceId;

                // With times hidden, the new instance gets a time built from a fresh LocalDateTime
                // with 12 and 0 applied by the chained calls. With times shown, it keeps the fresh
                // LocalDateTime unchanged.
                if (isShowInstanceTimes() == false) {
                    // The seconds and milliseconds of the current time are left as they are; only
                    // hour and minute are replaced, so a session added at 09:41:07 is stored at
                    // 12:00:07 of today.
                    LocalDateTime time = new LocalDateTime().hourOfDay().setCopy(12).minuteOfHour().setCopy(0);
                    instanceId = AttendanceDatabase.createInstance(eventId, time);
                } else {
                    instanceId = AttendanceDatabase.createInstance(eventId, new LocalDateTime());
                }


                // post runs the block on the UI thread, which is required because
                // updateInstanceCount sets a TextView and reloads the list adapter.
                getListView().post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs before the second thread below inserts any attendance records, so
                        // the refreshed list shows the new instance before its records exist.
                        updateInstanceCount();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Every participation of the event gets one record, so
                                // participants added later are not covered by this loop.
                                List<Participation> participations = AttendanceDatabase.getParticipationsForEvent(eventId);

                                for (Participation participation : participations) {
                                    // getDefaultInstanceStatus is read again for each participant;
                                    // a preference value outside 0 to 4 makes this worker thread
                                    // throw and stops the remaining inserts.
                                    AttendanceDatabase.insertAttendanceRecord(instanceId, participation.getId(), getDefaultInstanceStatus());
                                }

                            }
                        }).start();
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the default status as a string preference (default "0") and returns it as an int, for
     * example "3" gives 3; a number outside 0 to 4 throws RuntimeException, and a non-numeric
     * string throws NumberFormatException from Integer.valueOf.
     */
    private int getDefaultInstanceStatus() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        String statusStr = prefs.getString("pref_key_instance_status_default", "0");
        Integer status = Integer.valueOf(statusStr);

        switch (status) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                throw new RuntimeException("Unkown status value: " + statusStr);
        }
    }

    /**
     * Shared by addInstance, which picks noon or the current time, and onCreateContextMenu, which
     * hides the change-time action when times are not shown.
     */
    private boolean isShowInstanceTimes() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        return prefs.getBoolean("show_instance_times", false);
    }

    /**
     * Reloads the adapter's data from the database before asking the list to redraw; the cast
     * assumes the adapter set in onCreate.
     */
    private void refreshList() {
        AttendanceListAdapter adapter = (AttendanceListAdapter) getDataAdapter();
        adapter.reloadData();
        ListViewUtils.refreshListView(getListView());
    }

    /**
     * Also refreshes the list, so callers that need both the count and the rows updated only call
     * this; getQuantityString picks the singular or plural word for the count.
     */
    private void updateInstanceCount() {
        int nrOfInstances = AttendanceDatabase.countInstancesForEvent(eventId);
        nrOfInstancesView.setText(nrOfInstances + " " + getResources().getQuantityString(R.plurals.instance, nrOfInstances));
        refreshList();
    }

    /**
     * If the list has header or footer views, ListView wraps the adapter in a
     * HeaderViewListAdapter, so this unwraps it to reach the AttendanceListAdapter that the casts
     * elsewhere expect.
     */
    protected ListAdapter getDataAdapter() {
        final ListAdapter adapter = getListView().getAdapter();

        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        } else {
            return adapter;
        }
    }


    /**
     * Looked up once and cached; it returns null if called before setContentView.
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

    /*
     * Handles the action chosen from the context menu of an instance
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu info identifies the long-pressed row; its position and id come from the list's
        // adapter.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {

            case R.id.export_instance:
                // Reads the instance id through the unwrapped adapter so header rows do not shift
                // the position.
                final long instanceId = getDataAdapter().getItemId(info.position);

                ExcelExportTask exportTask = new ExcelExportTask(this, null);
                // Mode 2 together with a single instance in the parameters selects exporting just
                // this instance.
                exportTask.setMode(2);

                ExcelExportTask.ExportParams exportParams = new ExcelExportTask.ExportParams();

                exportParams.instance = AttendanceDatabase.getInstance(instanceId);

                exportTask.execute(exportParams);

                return true;
            case R.id.change_date:
                // Use the bundle to put the instance_id, because you cant access listview in dialog

                Bundle epbChangeDate = new Bundle();
                // onPrepareDialog reads this "instance_id" key, so the key and the dialog number
                // here must match the case numbers there and in onCreateDialog.
                epbChangeDate.putLong("instance_id", info.id);
                showDialog(1, epbChangeDate);

                return true;
            case R.id.change_time:

                Bundle pbChangeTime = new Bundle();
                pbChangeTime.putLong("instance_id", info.id);
                showDialog(2, pbChangeTime);

                return true;

            case R.id.edit_notes:

                Bundle epbNotes = new Bundle();
                epbNotes.putLong("instance_id", info.id);
                showDialog(3, epbNotes);

                return true;
            case R.id.delete_instance:
                // After the delete, the adapter is reloaded here and again inside
                // updateInstanceCount through refreshList.
                AttendanceDatabase.deleteInstance(getDataAdapter().getItemId(info.position));
                ((AttendanceListAdapter) getDataAdapter()).reloadData();
                updateInstanceCount();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any AttendanceDatabase call in this activity, including getEvent below.
        AttendanceDatabase.initialize(getApplicationContext());

        // getExtras() must be non-null; missing keys fall back to 0 or false.
        eventId = getIntent().getExtras().getLong("event_id");
        adFree = getIntent().getExtras().getBoolean("adfree");
        maxInstances = getIntent().getExtras().getInt("max_instances");

        if (adFree ) {
            // With ads enabled the same layout is wrapped by AdWrapper, so findViewById below
            // works in both branches.
            setContentView(getLayoutInflater().inflate(R.layout.activity_manage_instances, null));
        } else {
            setContentView(AdWrapper.wrapWithAds(this, getLayoutInflater().inflate(R.layout.activity_manage_instances, null), "ca-app-pub-0000000000000000/0000000000"));
        }

        Button addButton = (Button) findViewById(R.id.imageButtonAddInstance);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addInstance();
            }
        });

        // The loaded event supplies the header icon and name here and the id used by Up
        // navigation; a null result would fail at the icon line.
        event = AttendanceDatabase.getEvent(eventId);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nrOfInstancesView = (TextView) findViewById(R.id.textViewNrOfInstances);

        ImageView icon = (ImageView) findViewById(R.id.imageViewEventIcon);
        icon.setImageDrawable(event.getIcon(this));

        TextView eventText = (TextView) findViewById(R.id.textViewInstanceDateText);
        eventText.setText(event.getName());

        // Set after setContentView so that getListView can find the list.
        setListAdapter(new AttendanceListAdapter(this, eventId));

        // Enables long-press on rows, which routes through onCreateContextMenu and
        // onContextItemSelected.
        registerForContextMenu(getListView());

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                    final long id) {

                Intent registerAttendanceIntent = new Intent(ActivityManageInstances.this,
                        ActivityRegisterAttendance.class);
                // Opens attendance registration for the tapped instance, passing the ad and limit
                // settings on.
                registerAttendanceIntent.putExtra("registerattendance.instanceid", getDataAdapter().getItemId(position));
                registerAttendanceIntent.putExtra("adfree", adFree);
                registerAttendanceIntent.putExtra("max_instance", maxInstances);
                startActivity(registerAttendanceIntent);

            }
        });

    }


    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        // The change-time entry is hidden whenever instance times are turned off, since those
        // instances all sit at noon.
        getMenuInflater().inflate(R.menu.instance_context_menu, menu);
        MenuItem item = menu.findItem(R.id.change_time);
        if (isShowInstanceTimes()) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }


    @SuppressLint("NewApi")
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        switch (id) {
            case 1:
                AlertDialog.Builder b1 = new AlertDialog.Builder(this);
                b1.setTitle(getResources().getString(R.string.title_change_date));

                DatePicker datePicker = new DatePicker(this);
                // The id lets onPrepareDialog find the picker inside the reused dialog.
                datePicker.setId(R.id.data_picker_view);
                // Below Honeycomb these picker methods do not exist, which is why the call is
                // guarded and NewApi is suppressed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    datePicker.setCalendarViewShown(false);
                    datePicker.setSpinnersShown(true);
                }

                b1.setView(datePicker);

                b1.setPositiveButton(getResources().getString(android.R.string.ok), null);
                b1.setNegativeButton(getResources().getString(android.R.string.cancel), null);

                return b1.create();
            case 2:
                AlertDialog.Builder b2 = new AlertDialog.Builder(this);
                b2.setTitle(getString(R.string.title_change_start_time));

                TimePicker timePicker = new TimePicker(this);
                timePicker.setId(R.id.time_picker_view);
                timePicker.setIs24HourView(Boolean.TRUE);
                b2.setView(timePicker);

                b2.setPositiveButton(getResources().getString(android.R.string.ok), null);
                b2.setNegativeButton(getResources().getString(android.R.string.cancel), null);

                return b2.create();
            case 3:

                AlertDialog.Builder b3 = new AlertDialog.Builder(this);
                b3.setTitle(getString(R.string.text_instance_note));

                EditText editComment = ActivityMain.createNotesEditText(this);
                editComment.setId(R.id.edit_text_id);

                b3.setView(editComment);

                b3.setNegativeButton(getResources().getString(android.R.string.cancel), null);
                b3.setPositiveButton(getResources().getString(android.R.string.ok), null);

                return b3.create();

            case 4:

                AlertDialog.Builder b4 = new AlertDialog.Builder(this);
                b4.setTitle(getString(R.string.title_choose_share_method));

                // An empty single-choice list still gives the dialog a ListView, which
                // onPrepareDialog fills with the email and SMS options and their counts.
                b4.setSingleChoiceItems(new String[] {}, 0, null);

                b4.setNegativeButton(getResources().getString(android.R.string.cancel), null);
                b4.setPositiveButton(getResources().getString(android.R.string.ok), null);

                return b4.create();


            default:
                return null;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_manage_instances_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.add_instance:
                addInstance();
                return true;

            case R.id.settings:
                startActivity(new Intent(ActivityManageInstances.this, ActivityManageInstancesSettings.class));
                return true;

            case R.id.share:
                // Dialog 4 receives no arguments; onPrepareDialog builds its contents from eventId
                // instead.
                showDialog(4);
                return true;

            case android.R.id.home:
                // ActivityPickEvent reads "adfree" and "max_instances" from its extras in
                // onCreate, so they must be supplied on the way up.
                Intent intent = new Intent(this, ActivityPickEvent.class);
                intent.putExtra("event_id", event.getId());
                intent.putExtra("adfree", adFree);
                intent.putExtra("max_instances", maxInstances);

                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                NavUtils.navigateUpTo(this, intent);
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
        switch (id) {
            case 3:


                final EditText noteField = (EditText) dialog.findViewById(R.id.edit_text_id);
                // Clearing first and then appending leaves the cursor after the existing notes.
                noteField.setText("");

                final Instance instance = AttendanceDatabase.getInstance(args.getLong("instance_id"));
                noteField.append(instance.getNotes());

                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                instance.setNotes(noteField.getText().toString());
                                AttendanceDatabase.updateInstance(instance);
                                refreshList();
                            }
                        });


                break;
            case 2:
                final Instance changeStartTimeInstance = AttendanceDatabase.getInstance(args.getLong("instance_id"));

                final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.time_picker_view);
                // Fills the picker with the stored hour and minute so OK without changes keeps the
                // time.
                timePicker.setCurrentHour(changeStartTimeInstance.getHour());
                timePicker.setCurrentMinute(changeStartTimeInstance.getMinute());

                AlertDialog alertDialogTimePicker = (AlertDialog) dialog;
                alertDialogTimePicker.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                changeStartTimeInstance.updateMinuteAndHour(timePicker.getCurrentHour(),
                                        timePicker.getCurrentMinute());
                                AttendanceDatabase.updateInstance(changeStartTimeInstance);
                                refreshList();
                            }
                        });

                break;
            case 1:
                final Instance instanceChangeDate = AttendanceDatabase.getInstance(args.getLong("instance_id"));

                final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.data_picker_view);

                // When the picker or the instance date is missing, a toast and a log line replace
                // the dialog setup and no OK action is attached.
                if (datePicker == null || instanceChangeDate == null || instanceChangeDate.getLocalDateTime() == null) {
                    Toast.makeText(this, "Problem creating change date dialog", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Could not launch change date dialog because of possible NPE");
                    break;
                }

                DateFormatter.setDate(datePicker, instanceChangeDate.getLocalDateTime());

                AlertDialog alertDialogDatePicker = (AlertDialog) dialog;
                alertDialogDatePicker.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {

                                // DatePicker months count from 0, so one is added: choosing March
                                // gives getMonth() 2 and updateDate receives 3.
                                instanceChangeDate.updateDate(datePicker.getYear(), datePicker.getMonth() + 1,
                                        datePicker.getDayOfMonth());
                                AttendanceDatabase.updateInstance(instanceChangeDate);
                                refreshList();
                            }
                        });

                break;
            case 4:

                final ParticipantContacts contacts = new ParticipantContacts(this, eventId);
                // The title shows the participant count with the plural form chosen by
                // getQuantityText, for example "(3 participants)".
                dialog.setTitle(getString(R.string.title_choose_share_method) + "\n("+contacts.getCount() + " " + getResources().getQuantityText(R.plurals.participant, contacts.getCount()) + ")");

                String emailString = getString(R.string.title_email) + " (" + contacts.getEmails().size() + ")";
                String phoneString = getString(R.string.title_textmessage) + " (" + contacts.getPhones().size() + ")";

                String[] items = new String[]{emailString, phoneString};

                // Preselect the method that reaches the most participants
                int checkedItem = 0;
                // Phones are preselected only when they strictly outnumber emails; with 4 emails
                // and 4 phones, email stays selected.
                if (contacts.getPhones().size() > contacts.getEmails().size()) {
                    checkedItem = 1;
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.select_dialog_singlechoice,
                        android.R.id.text1, items);

                final AlertDialog alert = (AlertDialog) dialog;
                // Replaces the empty adapter from onCreateDialog with the two labelled options.
                alert.getListView().setAdapter(adapter);
                alert.getListView().setItemChecked(checkedItem, true);
                alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Position 0 sends email to every collected address; any other
                                // value, including no selection, sends an SMS to the collected
                                // phone numbers.
                                int checked = alert.getListView().getCheckedItemPosition();
                                if (checked == 0) {
                                    String[] emails = contacts.getEmails().toArray(new String[contacts.getEmails().size()]);
                                    ShareIntents.sendEmail(ActivityManageInstances.this, event.getName(), emails, "");
                                } else {
                                    ShareIntents.sendSms(ActivityManageInstances.this, "", contacts.getPhones());
                                }
                            }
                        });
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen, so instances created or edited in other activities
        // show up in the count and the list.
        updateInstanceCount();
    }

}
