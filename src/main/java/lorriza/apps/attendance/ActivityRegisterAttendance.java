/*
 * Records attendance for one instance of an event: the instance id in the launching intent selects
 * the record, its event and the participant list, which a search box filters as the user types.
 * Menu items open a share flow, an instance-notes editor and a settings screen. Sharing runs
 * through two managed dialogs: the first picks statuses, and its OK handler passes the matching
 * participant ids in a Bundle to the second, which picks email or text message. Changes made on
 * the settings screen reach this activity through the registered preference listener, which
 * reloads or redraws the list.
 */
package lorriza.apps.attendance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.dorvarex.defaults.ListViewUtils;
import com.dorvarex.defaults.ads.AdWrapper;
import com.dorvarex.defaults.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import lorriza.apps.attendance.adapters.RegisterAttendanceAdapter;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.Event;
import lorriza.apps.attendance.models.Instance;
import lorriza.apps.attendance.models.Participation;
import lorriza.apps.attendance.util.ParticipantContacts;
import lorriza.apps.attendance.util.ShareIntents;

public class ActivityRegisterAttendance extends AppCompatActivity implements OnSharedPreferenceChangeListener {

    private ListView listView;

    private SharedPreferences preferences;
    private Instance instance;
    private Event event;
    /**
     * Replaced in onCreate by the "max_instance" extra, which Bundle.getInt gives as 0 when
     * absent; it is only passed on to the parent screen on Up navigation.
     */
    private int maxInstances = 5;
    /**
     * Chooses whether the layout is wrapped with ads, and is forwarded to the parent screen on Up
     * navigation.
     */
    private boolean adFree;
    /**
     * Only onTextChanged acts: each edit passes the whole current search text to the adapter's
     * filter, so deleting back to an empty box sets an empty filter.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            ((RegisterAttendanceAdapter) getListAdapter()).setFilter(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Unboxes the list in order into a new array, because a Bundle holds int arrays rather than
     * Lists; an empty list gives an empty array and a null element would throw on unboxing.
     */
    private int[] toIntArray(List<Integer> lst) {
        int[] returnArray = new int[lst.size()];
        int i = 0;
        for (Integer integer : lst) {
            returnArray[i] = integer;
            i++;
        }
        return returnArray;
    }

    /**
     * Created on first use and kept, so registering and unregistering the preference listener both
     * use the object held here.
     */
    private SharedPreferences getDefaultPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return preferences;
    }

    /**
     * Read at the moment it is needed, so the email subject follows the setting as it is when OK
     * is pressed; false if never set.
     */
    private boolean isShowInstanceTimes() {
        return getDefaultPreferences().getBoolean("show_instance_times", false);
    }

    /**
     * The ListView wraps its adapter in a HeaderViewListAdapter when it has headers or footers;
     * unwrapping it keeps the casts to RegisterAttendanceAdapter working either way.
     */
    protected ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        } else {
            return adapter;
        }
    }

    /**
     * Looks up android.R.id.list, so the activity's layout must contain a ListView with that id;
     * once found, it is cached.
     */
    protected ListView getListView() {
        if (listView == null) {
            listView = findViewById(android.R.id.list);
        }
        return listView;
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the static database lookups further down in this method.
        AttendanceDatabase.initialize(getApplicationContext());

        // The intent must carry extras; launching without any makes getExtras() return null and
        // this line throw.
        adFree = getIntent().getExtras().getBoolean("adfree");
        maxInstances = getIntent().getExtras().getInt("max_instance");
        if (adFree) {
            setContentView(getLayoutInflater().inflate(R.layout.activity_register_attendance,
                    null));
        } else {
            // Both branches inflate the same layout; only when ads are shown is it wrapped before
            // it becomes the content view.
            setContentView(AdWrapper.wrapWithAds(this,
                    getLayoutInflater().inflate(R.layout.activity_register_attendance,
                            null),
                    "ca-app-pub-0000000000000000/0000000000"));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EditText editText = findViewById(R.id.search_box);
        editText.addTextChangedListener(searchWatcher);

        // The extra must be stored as a long; a missing key gives null, which throws on unboxing.
        // The id is later narrowed to int for the adapter, so it must fit in an int.
        long instanceId = (Long) getIntent().getExtras().get(
                "registerattendance.instanceid");
        instance = AttendanceDatabase.getInstance(instanceId);
        // A toast is shown and the activity closes, as it has no list adapter and no event.
        if (instance == null) {
            Logger.log("RegisterAttendance activity recieved a non existing instance id");
            Toast.makeText(this, "Could not launch the attendance registration", Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The event name feeds the title here and, later, the email subject.
            event = AttendanceDatabase.getEvent(instance.getEventId());
            getSupportActionBar().setTitle(getString(R.string.at_title_attendance) + " " + event.getName());

            TextView textView = findViewById(R.id.textViewInstanceDateText);
            textView.setText(instance.getLocalDateTime().toString("dd MMM yyyy"));

            ImageView imageView = findViewById(R.id.imageViewEventIcon);
            imageView.setImageDrawable(event.getIcon(this));

            // The adapter loads this instance's attendance; everything that later casts
            // getListAdapter() depends on it being set.
            setListAdapter(new RegisterAttendanceAdapter(this, (int) instanceId));
        }

        // Registered for the activity's whole life and removed in onDestroy, so settings changed
        // on the settings screen reach this activity while it waits behind it.
        getDefaultPreferences().registerOnSharedPreferenceChangeListener(this);
        // Gives the list, not the search box, the initial focus.
        getListView().requestFocus();
    }

    /**
     * Managed dialogs are created once per id and then reused, so these are shells: empty item
     * arrays make AlertDialog build a list view, and onPrepareDialog fills it in and replaces the
     * OK handlers on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            // Id 1: the multi-choice list of statuses to share with.
            case 1:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle(getString(R.string.at_text_select_statusses));
                builder1.setMultiChoiceItems(new String[0],
                        new boolean[0], null);
                builder1.setNegativeButton(getResources().getString(android.R.string.cancel),
                        null);
                builder1.setPositiveButton(getResources().getString(android.R.string.ok),
                        null);
                return builder1.create();
            // Id 2: the single choice between email and text message.
            case 2:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(getString(R.string.title_choose_share_method));
                builder2.setSingleChoiceItems(new String[0], 0, null);
                builder2.setNegativeButton(getResources().getString(android.R.string.cancel),
                        null);
                builder2.setPositiveButton(getResources().getString(android.R.string.ok),
                        null);
                return builder2.create();
            // Id 3: the note for the whole instance; the fixed view id lets onPrepareDialog find
            // the edit field.
            case 3:
                AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                builder3.setTitle(getString(R.string.text_instance_note));
                EditText editText3 = ActivityMain.createNotesEditText(this);
                editText3.setId(R.id.edit_text_id);
                builder3.setView(editText3);

                builder3.setNegativeButton(getResources().getString(android.R.string.cancel),
                        null);
                builder3.setPositiveButton(getResources().getString(android.R.string.ok),
                        null);
                return builder3.create();
            // Id 4: the note for one attendance record, with the edit field inside a vertical
            // layout and given the same view id.
            case 4:
                AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
                builder4.setTitle(getString(R.string.at_title_attendance_note));
                EditText editText4 = ActivityMain.createNotesEditText(this);
                editText4.setId(R.id.edit_text_id);

                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.addView(editText4);

                builder4.setView(linearLayout);

                builder4.setPositiveButton(getResources().getString(android.R.string.ok), null);
                builder4.setNegativeButton(getResources().getString(android.R.string.cancel), null);
                return builder4.create();
            // Any other id makes no dialog.
            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_register_attendance, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDefaultPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Sharing starts with the status dialog; the share-method dialog follows from its OK
            // button.
            case R.id.share:
                showDialog(1);
                return true;
            case R.id.edit_notes:
                showDialog(3);
                return true;
            case R.id.settings:
                startActivity(new Intent(this, ActivityRegisterAttendanceSettings.class));
                return true;
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.
                Intent intent = new Intent(this, ActivityPickEvent.class);
                // Event id, ad flag and instance limit let the parent screen rebuild itself for
                // the same event; this uses the event loaded in onCreate.
                intent.putExtra("event_id", event.getId());
                intent.putExtra("adfree", adFree);
                intent.putExtra("max_instances", maxInstances);

                // Navigate to parent
                NavUtils.navigateUpTo(this, intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
        switch (id) {
            case 1:
                dialog.setTitle(getString(R.string.at_text_select_statusses));
                // Counts each status for this instance so every label shows its total, e.g. three
                // present and one sick give "(3)" on the first row and "(1)" on the third; a
                // status matching none of the five constants is not counted.
                int numIn = 0;
                int numNotSet = 0;
                int numNotSure = 0;
                int numOut = 0;
                int numSick = 0;

                for (Attendance attendance : AttendanceDatabase.getAttendanceForInstance(instance.getId())) {
                    if (attendance.getStatus() == Attendance.STATUS_IN) {
                        numIn++;
                    }
                    if (attendance.getStatus() == Attendance.STATUS_OUT) {
                        numOut++;
                    }
                    if (attendance.getStatus() == Attendance.STATUS_SICK) {
                        numSick++;
                    }
                    if (attendance.getStatus() == Attendance.STATUS_UNKNOWN) {
                        numNotSure++;
                    }
                    if (attendance.getStatus() == Attendance.STATUS_NOT_SET) {
                        numNotSet++;
                    }
                }

                // The row order fixed here is the order the OK handler reads back: 0 in, 1 out, 2
                // sick, 3 unknown, 4 not set.
                final String[] statussesArray = new String[]{
                        getString(R.string.at_text_status_in) + " (" + numIn + ")",
                        getString(R.string.at_text_status_out) + " (" + numOut + ")",
                        getString(R.string.at_text_status_sick) + " (" + numSick + ")",
                        getString(R.string.at_text_status_unknown) + " (" + numNotSure + ")",
                        getString(R.string.at_text_status_not_set) + " (" + numNotSet + ")"};
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.select_dialog_multichoice,
                        android.R.id.text1,
                        statussesArray);

                AlertDialog alertDialog = (AlertDialog) dialog;
                // A fresh adapter on each show keeps the counts current even though the dialog
                // object is reused.
                alertDialog.getListView().setAdapter(arrayAdapter);

                // The OK handler is replaced on every show, so it always works on the current
                // instance.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Attendance is read again at the moment OK is pressed, so ids are
                                // collected in name order from up-to-date statuses.
                                List<Attendance> attendanceList = AttendanceDatabase.getAttendanceSortedByName(instance.getId(), false);

                                // A row never checked reads as false, so if no box is checked the
                                // id list stays empty and the next dialog opens with zero
                                // participants.
                                SparseBooleanArray arr = ((AlertDialog) dialog).getListView().getCheckedItemPositions();

                                List<Integer> participatingIds = new ArrayList<Integer>();
                                for (Attendance attendance : attendanceList) {
                                    if (attendance.getStatus() == Attendance.STATUS_IN &&
                                            arr.get(0)) {
                                        participatingIds.add(attendance.getParticipantId());
                                    }
                                    if (attendance.getStatus() == Attendance.STATUS_OUT &&
                                            arr.get(1)) {
                                        participatingIds.add(attendance.getParticipantId());
                                    }
                                    if (attendance.getStatus() == Attendance.STATUS_SICK &&
                                            arr.get(2)) {
                                        participatingIds.add(attendance.getParticipantId());
                                    }
                                    if (attendance.getStatus() == Attendance.STATUS_UNKNOWN &&
                                            arr.get(3)) {
                                        participatingIds.add(attendance.getParticipantId());
                                    }
                                    if (attendance.getStatus() == Attendance.STATUS_NOT_SET &&
                                            arr.get(4)) {
                                        participatingIds.add(attendance.getParticipantId());
                                    }
                                }

                                // The ids go to dialog 2 as its args Bundle, which its preparation
                                // reads back under the same key.
                                Bundle shareBundle = new Bundle();
                                shareBundle.putIntArray("participants", toIntArray(participatingIds));
                                showDialog(2, shareBundle);
                            }
                        });
                break;
            case 2:
                // The args must hold the "participants" array; each id is turned into its
                // Participation record.
                int[] participantIds = args.getIntArray("participants");
                List<Participation> participants = new ArrayList<Participation>(participantIds.length);
                for (int participantId : participantIds) {
                    participants.add(AttendanceDatabase.getParticipation(participantId));
                }

                // Holds the email addresses and phone numbers gathered from these participants;
                // its counts appear in the title and the two choices.
                final ParticipantContacts contacts = new ParticipantContacts(this, participants);

                dialog.setTitle(getString(R.string.title_choose_share_method) +
                        "\n(" + contacts.getCount() + " " +
                        getResources().getQuantityText(R.plurals.participant, contacts.getCount()) + ")");
                String[] choiceList = new String[2];
                choiceList[0] = getString(R.string.title_email) + " (" + contacts.getEmails().size() + ")";
                choiceList[1] = getString(R.string.title_textmessage) + " (" + contacts.getPhones().size() + ")";
                // Text message is preselected only when there are more phone numbers than emails;
                // a tie such as 2 and 2 selects email.
                int defaultChoice = contacts.getPhones().size() > contacts.getEmails().size() ? 1 : 0;
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, android.R.id.text1, choiceList);

                AlertDialog alertDialog2 = (AlertDialog) dialog;
                alertDialog2.getListView().setAdapter(adapter);
                alertDialog2.getListView().setItemChecked(defaultChoice, true);
                alertDialog2.setButton(AlertDialog.BUTTON_POSITIVE,
                        getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ListView listView = ((AlertDialog) dialog).getListView();
                                // Email is selected.
                                if (listView.getCheckedItemPosition() == 0) {
                                    // sendEmail takes an array, so the collected addresses are
                                    // copied into one of exactly their size.
                                    String[] emails = contacts.getEmails().toArray(new String[contacts.getEmails().size()]);
                                    // The subject is the event name with either date and time or
                                    // date only, chosen by the preference at click time; the body
                                    // is empty.
                                    if (isShowInstanceTimes()) {
                                        ShareIntents.sendEmail(ActivityRegisterAttendance.this,
                                                event.getName() + ", " +
                                                        instance.getLocalFormattedDateAndTimeString(ActivityRegisterAttendance.this),
                                                emails,
                                                "");
                                    } else {
                                        ShareIntents.sendEmail(ActivityRegisterAttendance.this,
                                                event.getName() + ", " +
                                                        instance.getLocalFormattedDateString(ActivityRegisterAttendance.this),
                                                emails,
                                                "");
                                    }
                                } else {
                                    // Any position other than 0 lands here, including -1 if
                                    // nothing is checked; the message starts empty and goes to
                                    // every collected phone number.
                                    ShareIntents.sendSms(ActivityRegisterAttendance.this,
                                            "",
                                            contacts.getPhones());
                                }
                            }
                        }
                );
                break;
            case 3:
                final EditText editText3 = (EditText) dialog.findViewById(R.id.edit_text_id);
                // Clears text left from the previous show of the reused dialog before loading the
                // stored notes.
                editText3.setText("");
                editText3.append(instance.getNotes());

                ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The instance note is saved straight away on the UI thread, unlike
                        // attendance notes, which are saved on a worker thread.
                        instance.setNotes(editText3.getText().toString());
                        AttendanceDatabase.updateInstance(instance);
                    }
                });
                break;
            case 4:
                final EditText editText4 = (EditText) dialog.findViewById(R.id.edit_text_id);
                editText4.setText("");
                // The args must hold "attendance_id"; the OK handler saves off the main thread and
                // then reloads the list.
                Attendance attendance = AttendanceDatabase.getAttendance(args.getLong("attendance_id"));
                editText4.append(attendance.getNote());
                ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new NoteSaveClickListener(this, attendance, editText4));
                break;
            default:
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // These settings only change how rows are drawn, so redrawing is enough.
        if (key.equals("hide_contact_pic_in_register_attendance") ||
                key.equals("hide_is_late_checkbox")) {

            ListViewUtils.invalidateList(getListView());
        }
        // Sort order and minimalistic view change the loaded data or its order, so the adapter
        // reloads before the list is redrawn.
        if (key.equals("preference_key_event_setup_sort_on_last_name")) {
            ((RegisterAttendanceAdapter) getListAdapter()).reloadAttendances();
            ListViewUtils.invalidateList(getListView());
        }
        if (key.equals("minimalistic_view")) {
            ((RegisterAttendanceAdapter) getListAdapter()).reloadAttendances();
            ListViewUtils.invalidateList(getListView());
        }
    }
}
