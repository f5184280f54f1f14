/*
 * Shows one event's participants in a list, with participant and instance counts, the event icon
 * and the event name as a header, and lets the user add, remove, relink, annotate and import
 * participants. The participant cursor is queried on a background task and bound to a
 * ParticipantListAdapter on the main thread; most database writes run on plain threads that post a
 * refresh back through a main-looper Handler. Dialogs are built once in onCreateDialog and given
 * their current data and OK action in onPrepareDialog each time showDialog is called. Group
 * additions run in AddParticipantsTask, which is detached from the activity when configuration
 * changes and reattached in the next instance's onCreate. The launching intent must carry an
 * "event_id" extra.
 */
package lorriza.apps.attendance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import com.dorvarex.defaults.logging.Logger;

import lorriza.apps.attendance.adapters.ParticipantListAdapter;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Event;
import lorriza.apps.attendance.models.GroupParticipation;
import lorriza.apps.attendance.models.Participation;
import lorriza.apps.attendance.util.ContactLinker;
import lorriza.apps.attendance.util.ContactQueries;

public class ActivityEditEvent extends AppCompatActivity
{
	private static final String TAG = ActivityEditEvent.class.getName();

	/**
	 * Ids for showDialog; each dialog is built once with placeholder buttons and rewired with
	 * current data in onPrepareDialog on every show.
	 */
	private static final int DIALOG_RENAME = 2;
	private static final int DIALOG_DELETE_EVENT = 3;
	private static final int DIALOG_PICK_SRC = 4;
	private static final int DIALOG_ADD_APP_LOCAL_PARTICIPANT = 5;
	private static final int DIALOG_ADD_GROUP_PROGRESS = 6;
	private static final int DIALOG_ADD_GROUP = 7;
	private static final int DIALOG_REMOVE_PARTICIPANT = 8;
	private static final int DIALOG_EDIT_NOTES = 101;

	/**
	 * Request codes that onActivityResult uses to tell apart which picker returned.
	 */
	private static final int REQ_PICK_EXACT_PARTICIPANT = 1;
	private static final int REQ_PICK_PARTICIPANT = 2;
	private static final int REQ_PICK_GROUP = 3;
	private static final int REQ_PICK_EVENT_ICON = 4;
	private static final int REQ_PICK_EXTERNAL_PARTICIPANTS = 5;

	/**
	 * Bundle key carrying the picked group ids from the group-pick result to the add-group
	 * confirmation dialog.
	 */
	private static final String GROUP_IDS = "GROUPS";

	private ParticipantListAdapter adapter = null;
	/**
	 * Set by LoadParticipantsTask on its background thread and stays null until its first query;
	 * updateCounts and refreshParticipants read it only once the adapter is installed.
	 */
	private Cursor cursor;
	/**
	 * Participation row id chosen for relinking; kept in instance state so the contact-picker
	 * result can still find the row if the activity was recreated meanwhile.
	 */
	private long contactToRelink = 0;
	private ImageView iconView = null;
	private TextView participantCountView = null;
	private TextView instanceCountView = null;
	private ListView listView;
	private Event event = null;
	/**
	 * Most recently started group task; only this one may end the progress dialog, and it is what
	 * gets retained across a configuration change.
	 */
	private AddParticipantsTask addGroupTask;
	/**
	 * Stays -1 until onCreate reads the "event_id" extra.
	 */
	private long eventId = -1;

	private void setHeaderText(String text) {
		TextView tv = findViewById(R.id.textView1);
		tv.setText(text);
	}

	/**
	 * Links each given contact id to the event off the main thread, for one picked group. The
	 * activity reference is nulled while the activity is being recreated and set again from the
	 * new instance.
	 */
	private class AddParticipantsTask extends AsyncTask<Long, Integer, Void> {

		/**
		 * Null between onRetainCustomNonConfigurationInstance and attachActivity in the next
		 * instance.
		 */
		private ActivityEditEvent activity;

		/**
		 * Set once completion has been handed to an activity; attachActivity repeats the hand-off
		 * when it is already true.
		 */
		private boolean finished;

		private AddParticipantsTask(ActivityEditEvent activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Long... params) {
			// Each id waits, polling every 20 ms, while no activity is attached, so linkContact
			// always receives a non-null context.
			for (Long id : params) {
				while (activity == null) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// After cancellation the remaining ids are passed over without linking, and the
				// task still runs to onPostExecute.
				if (!isCancelled()) {
					ContactLinker.linkContact(activity, eventId, id);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			deliverFinished();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before any linking, so the spinner is showing before the
			// first contact is added.
			showDialog(DIALOG_ADD_GROUP_PROGRESS);
		}

		private void deliverFinished() {
			// Only the last group's task ends the progress; the tasks run one after another.
			if (activity != null && activity.addGroupTask == this) {
				activity.onAddGroupsFinished();
				finished = true;
			}
		}

		/**
		 * Called with null when the task is retained and with the new instance from onCreate.
		 */
		private void attachActivity(ActivityEditEvent activity) {
			this.activity = activity;
			if (finished) {
				deliverFinished();
			}
		}
	}

	/**
	 * Called when adding groups to database has finished.
	 */
	private void onAddGroupsFinished() {
		// Requeries the list and counts, then drops the task reference so it is no longer
		// retained, then closes the spinner.
		refreshParticipants();
		addGroupTask = null;
		removeDialog(DIALOG_ADD_GROUP_PROGRESS);
	}

	/**
	 * For each picked group id, records a group participation and starts a task that links its
	 * member contacts. A group already recorded for the event is skipped. The existing list is
	 * reread on every pass, so an id repeated in the array, such as {7, 7}, is added only on its
	 * first occurrence.
	 */
	private void addGroups(long[] ids) {
		for (long id : ids) {
			boolean alreadyAdded = false;

			// Read inside the loop so a group created earlier in this same call counts as already
			// added.
			List<GroupParticipation> existingGroups = AttendanceDatabase.getGroupParticipationsForEvent(eventId);
			for (GroupParticipation gp : existingGroups) {
				if (gp.getGroupId() == id) {
					alreadyAdded = true;
				}
			}

			if (!alreadyAdded) {
				//Add an indicator that all members of this group should be added to the event
				AttendanceDatabase.createGroupParticipation(eventId, id);

				// Find all contacts in the group and add them one-by-one
				Long[] contactIds = ContactLinker.findContactIdsForGroup(this, id);
				// Overwrites the previous group's task, so only the last one started is the one
				// whose completion ends the progress.
				addGroupTask = new AddParticipantsTask(this);
				addGroupTask.execute(contactIds);
			}
		}
	}

	/**
	 * Requery the participants list for this event and refresh participant and instance counters.
	 */
	private void refreshParticipants() {
		// Does nothing until LoadParticipantsTask has installed the adapter, which also means the
		// cursor has been set. The adapter is refreshed first, then the cursor is requeried and
		// the labels recomputed.
		if (getParticipantAdapter() != null) {
			((ParticipantListAdapter) getParticipantAdapter()).refresh();
			cursor.requery();
			updateCounts();
		}
	}

	/**
	 * Update event icon to be the one defined in the event object.
	 */
	private void updateIcon() {
		// Looked up lazily because this can run from onStart as well as after an icon pick.
		if (iconView == null) {
			iconView = findViewById(R.id.imageViewEventIcon);
		}
		iconView.setImageDrawable(event.getIcon(this));
	}

	/**
	 * Update participants/attendances count labels to show current number.
	 */
	private void updateCounts() {
		if (participantCountView == null) {
			participantCountView = findViewById(R.id.textViewNrOfParticipants);
		}
		if (instanceCountView == null) {
			instanceCountView = findViewById(R.id.textViewNrOfInstances);
		}

		// Row count of the participant cursor; for example 3 rows give "3 " followed by the
		// participant plural string chosen for quantity 3.
		int cnt = cursor.getCount();
		participantCountView.setText(cnt + " " + getResources().getQuantityString(R.plurals.participant, cnt));

		// -1 means not yet counted; after the first database count the cached value is reused on
		// every later refresh.
		if (instanceCount == -1) {
			instanceCount = AttendanceDatabase.countInstancesForEvent(eventId);
		}
		instanceCountView.setText(instanceCount + " " + getResources().getQuantityString(R.plurals.instance, instanceCount));
	}

	/**
	 * ListView wraps its adapter in a HeaderViewListAdapter when headers or footers exist;
	 * unwrapping lets callers cast the result to ParticipantListAdapter. Returns null before an
	 * adapter is set.
	 */
	protected ListAdapter getParticipantAdapter() {
		ListAdapter adapter = getListView().getAdapter();

		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		} else
			return adapter;
	}

	/**
	 * Looked up lazily from the layout's android.R.id.list.
	 */
	protected ListView getListView() {
		if (listView == null) {
			listView = findViewById(android.R.id.list);
		}
		return listView;
	}

	protected void setParticipantAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	/**
	 * Cached event instance count used by updateCounts; -1 until first counted.
	 */
	private int instanceCount = -1;

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);
		// Several contacts picked: "id_list" holds contact ids, and each is linked to the event on
		// its own thread.
		if (reqCode == REQ_PICK_PARTICIPANT && resultCode == RESULT_OK)
		{
			// With no extras there is nothing to read, and the other branches cannot match this
			// request code anyway.
			if (data.getExtras() == null) return;
			long[] ids = (long[]) data.getExtras().get("id_list");

			for (final long id : ids)
			{
				// Main-looper Handler so the refresh touches views on the UI thread while the
				// database work stays off it.
				final Handler handler = new Handler(Looper.getMainLooper());

				Runnable runnable = new Runnable() {
					public void run() {
						final int result = ContactLinker.linkContact(ActivityEditEvent.this, eventId, id);

						handler.post(new Runnable() {
							public void run() {
								// The list is refreshed for any linkContact result except 1.
								if (result != 1) {
									refreshParticipants();
								}
							}
						});
					}
				};
				// One thread per id, so links run concurrently and their refreshes may arrive in
				// any order.
				new Thread(runnable).start();
			}

			// The ids have already been captured by the runnables, so clearing the extras does not
			// affect them.
			data.getExtras().clear();
		}

		// Picked groups are not added directly; the ids go to a confirmation dialog, and an empty
		// selection shows nothing.
		if (reqCode == REQ_PICK_GROUP && resultCode == RESULT_OK)
		{
			long[] ids = (long[]) data.getExtras().get("id_list");
			if (ids.length > 0)
			{
				Bundle args = new Bundle();
				args.putLongArray(ActivityEditEvent.GROUP_IDS, ids);
				showDialog(DIALOG_ADD_GROUP, args);
			}
		}

		// A single contact was picked to relink the participation remembered in contactToRelink;
		// its id and display name are copied onto that row.
		if (reqCode == REQ_PICK_EXACT_PARTICIPANT && resultCode == RESULT_OK)
		{
			Uri contactData = data.getData();
			Cursor c =  getContentResolver().query(contactData, null, null, null, null);

			// A null cursor returns here, so no close is needed.
			if (c == null) return;

			if (c.getCount() == 0)
			{
				Logger.error("Find contact activity did not return a contact!");
				Toast.makeText(this, getString(R.string.msg_can_not_add_contact), Toast.LENGTH_LONG).show();
			}
			else if (c.moveToFirst())
			{
				long contactId = c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));
				String contactName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				Participation participation = AttendanceDatabase.getParticipation(contactToRelink);

				if (participation != null)
				{
					participation.setContactId(contactId);
					participation.setName(contactName);
					AttendanceDatabase.updateParticipation(participation);
					// Only the adapter is refreshed here; the cursor and counts are left as they
					// are.
					if (getParticipantAdapter() != null) {
						((ParticipantListAdapter) getParticipantAdapter()).refresh();
					}
				}
			}
			// Reached on both the empty and the found path, so the query cursor is closed either
			// way.
			c.close();
		}

		if (reqCode == REQ_PICK_EVENT_ICON && resultCode == RESULT_OK)
		{
			// The icon picker returns an int under "IconUri", stored as the event's icon id,
			// saved, then shown.
			int iconId = data.getExtras().getInt("IconUri");
			event.setIconId(iconId);
			AttendanceDatabase.updateEvent(event);
			updateIcon();
		}

		// Imports names from the worksheet picker as app-local participants. A name equal to an
		// existing participant name of this event is skipped and gathered for a toast; for example
		// existing {"Ann"} and imported {"Ann", "Bo"} add Bo and show "Skipped duplicates: Ann".
		// Names added in this loop are not put into participantNames, so only names stored before
		// the import count as duplicates.
		if (reqCode == REQ_PICK_EXTERNAL_PARTICIPANTS && resultCode == RESULT_OK)
		{
			if (data != null) {
				String[] participants = data.getExtras().getStringArray("list_of_participants");

				List<Participation> participations = AttendanceDatabase.getParticipationsForEvent(eventId);
				List<String> participantNames = new ArrayList<String>();
				for (Participation participation : participations) {
					participantNames.add(participation.getName());
				}

				String duplicates = "";

				if (participants != null) {
					for (String name : participants) {
						if (participantNames.contains(name)) {
							Logger.warning("Skipping contact: " + name + " name already exists.");
							if (duplicates.length() == 0) {
								duplicates = name;
							} else {
								duplicates += ", " + name;
							}
							continue;
						}
						Logger.info("Adding contact: " + name);
						// APP_LOCAL_CONTACT_ID marks a participant with no linked phone contact,
						// the same value unlink writes.
						AttendanceDatabase.addParticipation(eventId, Participation.APP_LOCAL_CONTACT_ID, name, "", "", "", "", "", "");
					}
				}
				if (duplicates.length() > 0) {
					Toast.makeText(this, "Skipped duplicates: " + duplicates, Toast.LENGTH_LONG).show();
				}
			} else {
				Logger.info("No participants returned");
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Without adapter context info there is no row to act on, so the item is reported as not
		// handled.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info == null) {
			return false;
		}

		switch (item.getItemId()) {
			case R.id.unlink_contact:
				// The adapter's item id is used as the participation row id.
				Participation participation = AttendanceDatabase.getParticipation(getParticipantAdapter().getItemId(info.position));
				// should not be null because it just came from the database
				if (participation != null) {
					// Keeps the participant but drops its contact link by writing the app-local marker.
					participation.setContactId(Participation.APP_LOCAL_CONTACT_ID);
					AttendanceDatabase.updateParticipation(participation);
					refreshParticipants();
				}
				break;
			case R.id.remove_group:
				Participation p2 = AttendanceDatabase.getParticipation(getParticipantAdapter().getItemId(info.position));
				// The adapter maps the participant's contact id to its group participation record,
				// which is deleted before the list is requeried.
				AttendanceDatabase.deleteGroupParticipation(((ParticipantListAdapter) getParticipantAdapter()).findGroupParticipation(p2.getContactId()));
				refreshParticipants();
				break;
			case R.id.remove_contact:
				Bundle args = new Bundle();
				args.putLong("participant_id", getParticipantAdapter().getItemId(info.position));
				// Removal is confirmed first; the row id travels in the dialog bundle and is read
				// in onPrepareDialog.
				showDialog(DIALOG_REMOVE_PARTICIPANT, args);
				break;
			case R.id.edit_notes:
				Bundle args1 = new Bundle();
				args1.putLong("participant_id", getParticipantAdapter().getItemId(info.position));
				showDialog(DIALOG_EDIT_NOTES, args1);
				break;
			case R.id.relink_to_contact:
				// Uses the row id from the menu info and keeps it for the picker result; this case
				// returns the superclass result rather than true.
				contactToRelink = info.id;
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQ_PICK_EXACT_PARTICIPANT);
				return super.onContextItemSelected(item);
			case R.id.show_contact_details:
				Intent showIntent = new Intent(this, ActivityShowContactDetails.class);
				// "contact_id" carries the participation row id from the adapter.
				showIntent.putExtra("contact_id", getParticipantAdapter().getItemId(info.position));
				startActivity(showIntent);
				break;
			case R.id.edit_contact_details:
				Intent editIntent = new Intent(this, ActivityEditLocalContactDetails.class);
				editIntent.putExtra("contact_id", getParticipantAdapter().getItemId(info.position));
				startActivity(editIntent);
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before any AttendanceDatabase query below or in the tasks.
		AttendanceDatabase.initialize(getApplicationContext());

		setContentView(R.layout.activity_edit_event);

		// A group task surviving a configuration change is picked up and reattached, letting its
		// waiting background loop continue with this instance.
		Object o = getLastCustomNonConfigurationInstance();
		if (o instanceof AddParticipantsTask) {
			addGroupTask = (AddParticipantsTask) o;
			addGroupTask.attachActivity(this);
		}

		// The screen cannot work without an event id, so a missing extra fails immediately.
		if (getIntent().getExtras() == null)
		{
			throw new RuntimeException("No extras found in the oncreate of ActivityEditEvent!");
		}
		else if (!getIntent().getExtras().containsKey("event_id"))
		{
			throw new IllegalArgumentException("Missing EVENT_ID_PARAMETER");
		}

		// The extra must be stored as a long; any other boxed type makes this cast throw.
		eventId = (Long) getIntent().getExtras().get("event_id");
		iconView = findViewById(R.id.imageViewEventIcon);

		// Loaded synchronously; onStart, the rename and delete dialogs and the icon result all
		// rely on it.
		event = AttendanceDatabase.getEvent(eventId);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Long-presses on list rows now go to onCreateContextMenu.
		registerForContextMenu(getListView());

		iconView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(ActivityEditEvent.this, ActivityPickEventIcon.class);
				startActivityForResult(i, REQ_PICK_EVENT_ICON);
			}
		});

		// The list stays empty until the background query completes and onPostExecute installs the
		// adapter.
		new LoadParticipantsTask().execute();
	}

	/**
	 * Runs the participant query off the main thread and installs a new adapter on it; also run
	 * from onRestart, so each restart replaces both cursor and adapter.
	 */
	private class LoadParticipantsTask extends AsyncTask<String, Void, String>
	{
		@Override
        protected String doInBackground(String... params)
		{
			cursor = AttendanceDatabase.queryParticipationsForEventCursor(eventId);

			return null;
		}

    	@Override
    	protected void onPostExecute(final String result)
		{
			// Lets the activity manage the cursor's lifecycle alongside its own.
			startManagingCursor(cursor);

			adapter = new ParticipantListAdapter(ActivityEditEvent.this, cursor, new String[] { }, new int[] { }, eventId);
			setParticipantAdapter(adapter);
			updateCounts();
		}
	}

	/**
	 * Inflates the full menu, then shows or hides items by whether the participant is app-local
	 * and whether it came in through a group.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.event_details_contact_context_menu, menu);

		// The menu info's row id is used as the participation id.
		Participation participation = AttendanceDatabase.getParticipation(((AdapterView.AdapterContextMenuInfo) menuInfo).id);

		if (participation.isAppLocal())
		{
			// local contacts can be relinked and edited locally
			MenuItem mi = menu.findItem(R.id.relink_to_contact);
			if (mi != null)
				mi.setVisible(true);
            mi = menu.findItem(R.id.edit_contact_details);
            if (mi != null) 
            	mi.setVisible(true);
            mi = menu.findItem(R.id.show_contact_details);
            if (mi != null) 
            	mi.setVisible(false);
            mi = menu.findItem(R.id.unlink_contact);
            if (mi != null) 
            	mi.setVisible(false);
		}
		else
		{
			// hide edit local details for linked contacts
			MenuItem mi = menu.findItem(R.id.relink_to_contact);
			if (mi != null)
				mi.setVisible(false);
            mi = menu.findItem(R.id.edit_contact_details);
            if (mi != null) 
            	mi.setVisible(false);
            mi = menu.findItem(R.id.show_contact_details);
            if (mi != null) 
            	mi.setVisible(true);
            mi = menu.findItem(R.id.unlink_contact);
            if (mi != null) 
            	mi.setVisible(true);
		}

		// Members added through a group offer removing the whole group instead of removing only
		// that participant.
		if (((ParticipantListAdapter) getParticipantAdapter()).isGroupMember(participation.getContactId()))
		{
			MenuItem mi = menu.findItem(R.id.remove_contact);
			if (mi != null) mi.setVisible(false);

			mi = menu.findItem(R.id.remove_group);
			if (mi != null) mi.setVisible(true);
		}
		else
		{
			MenuItem mi = menu.findItem(R.id.remove_contact);
			if (mi != null) mi.setVisible(true);

			mi = menu.findItem(R.id.remove_group);
			if (mi != null) mi.setVisible(false);
		}
	}

    /**
     * Positive buttons are built with null listeners here; onPrepareDialog replaces them on every
     * show, because the ids and texts they act on change from one show to the next.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
    	Dialog dialog = null;

		switch(id)
		{
			case DIALOG_RENAME:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.at_title_rename_event));
				builder.setMessage(getResources().getString(R.string.title_name));

				// Given a fixed id so onPrepareDialog can find this field again.
				EditText titleTextEdit = ActivityMain.createTitleEditText(this);
				titleTextEdit.setId(R.id.edit_text_id);

				builder.setView(titleTextEdit);
				builder.setPositiveButton(getResources().getString(android.R.string.ok), null);
				builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);

				dialog = builder.create();
				break;
			}

			case DIALOG_DELETE_EVENT:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.title_are_you_sure_question));
                builder.setTitle(getResources().getString(R.string.at_title_delete_event) + " " + event.getName());
				builder.setPositiveButton(getResources().getString(android.R.string.yes), null);
				builder.setNegativeButton(getResources().getString(android.R.string.no), null);

				dialog = builder.create();

				break;
			}

			case DIALOG_ADD_GROUP:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// An empty message gives the dialog a message area that onPrepareDialog fills with
				// the group names.
				builder.setMessage("");
				builder.setTitle(getResources().getString(R.string.at_title_add_group));
				builder.setPositiveButton(getResources().getString(android.R.string.yes), null);
				builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);

				dialog = builder.create();

				break;
			}

			case DIALOG_PICK_SRC:
			{
				// The order of these entries must match case numbers 0 to 4 in the click handler
				// below.
				String[] pickSourceStrings =
					{
						getString(R.string.title_select_contact),
						getString(R.string.title_select_group),
						getString(R.string.at_text_create_new_contact),
						getString(R.string.at_title_new_app_local_contact),
						getString(R.string.at_title_import_from_google_spreadsheets)
					};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.at_title_add_participants));

				builder.setItems(pickSourceStrings, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						switch (item)
						{
							case 0:
							{
                                Intent i = new Intent(ActivityEditEvent.this, ActivitySelectFromContacts.class);
                                i.putExtra("mode", 2);
                                // Both contact choices open the same picker in different modes,
                                // and the request code tells the results apart.
                                startActivityForResult(i, REQ_PICK_PARTICIPANT);
								break;
							}

							case 1:
							{
                                Intent i = new Intent(ActivityEditEvent.this, ActivitySelectFromContacts.class);
                                i.putExtra("mode", 3);
                                startActivityForResult(i, REQ_PICK_GROUP);
								break;
							}

							case 2:
							{
								Intent intent = new Intent(Intent.ACTION_INSERT);
								intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
								// Started without a result, so nothing is added to the event from
								// here.
								startActivity(intent);
								break;
							}

							case 3:
							{
								showDialog(DIALOG_ADD_APP_LOCAL_PARTICIPANT);
								break;
							}

							case 4:
							{
								startActivityForResult(new Intent(ActivityEditEvent.this, ActivitySelectGoogleWorksheet.class), REQ_PICK_EXTERNAL_PARTICIPANTS);
								break;
							}
						}
					}
				});

				dialog = builder.create();
				break;
			}

			case DIALOG_ADD_GROUP_PROGRESS:
			{
				dialog = new ProgressDialog(ActivityEditEvent.this);
				((ProgressDialog) dialog).setTitle(getString(R.string.at_msg_adding_participants));
				((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Not cancelable, so it stays until onAddGroupsFinished removes it.
				dialog.setCancelable(false);
				break;
			}

            case DIALOG_ADD_APP_LOCAL_PARTICIPANT:
            {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.at_title_new_app_local_contact));

				EditText nameTextEdit = ActivityMain.createNameEditText(this);
				nameTextEdit.setId(R.id.edit_text_id);

				builder.setView(nameTextEdit);
				builder.setPositiveButton(getResources().getString(android.R.string.ok), null);
				builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);

				dialog = builder.create();
                break;
            }

            case DIALOG_REMOVE_PARTICIPANT:
            {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.title_are_you_sure_question));
                builder.setTitle(getString(R.string.at_msg_deleting_contact_warning));
				builder.setPositiveButton(getResources().getString(android.R.string.yes), null);
				builder.setNegativeButton(getResources().getString(android.R.string.no), null);

				dialog = builder.create();
            	break;
			}

			case DIALOG_EDIT_NOTES:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.at_title_participant_note));

				EditText notesTextEdit = ActivityMain.createNotesEditText(this);
				notesTextEdit.setId(R.id.edit_text_id);

				builder.setView(notesTextEdit);
				builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
				builder.setPositiveButton(getResources().getString(android.R.string.ok), null);

				dialog = builder.create();
				break;
			}

			default:
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_event_details_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			case R.id.rename_event:

				showDialog(DIALOG_RENAME);
				return true;
			case R.id.delete_event:
				showDialog(DIALOG_DELETE_EVENT);
				return true;
			case R.id.add_participant:
				showDialog(DIALOG_PICK_SRC);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs before every display of a managed dialog, so each case resets its fields and rebinds
	 * the OK action to this show's data.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, Bundle bundle)
	{
		switch(id)
		{
			case DIALOG_ADD_GROUP:
			{
				// Builds a quoted list of group titles joined by commas, with the text_and word
				// before the last; for example titles A, B, C give "'A', 'B' and 'C'", two give
				// "'A' and 'B'", and one gives "'A'".
				final long[] groupIds = bundle.getLongArray(GROUP_IDS);
				String addThese = "";
				dialog.setTitle(getResources().getString(R.string.at_title_add_group));

				int i = 0;
				for (long id1 : groupIds) {
					i++;
					if (addThese.length() == 0) {
						addThese = "'" + ContactQueries.getGroupTitle(id1, this) + "'";
					} else {
						if (i == groupIds.length) {
							addThese += " " + getResources().getString(R.string.text_and) + " '"
									+ ContactQueries.getGroupTitle(id1, this) + "'";
						} else {
							addThese += ", '" + ContactQueries.getGroupTitle(id1, this) + "'";
						}
					}
				}

				String msg = getResources().getString(R.string.at_title_add) + " " + addThese + "?";
				((AlertDialog) dialog).setMessage(msg);

				((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						addGroups(groupIds);
					}
				});

				break;
			}
			case DIALOG_ADD_APP_LOCAL_PARTICIPANT:
			{
				final EditText textView = dialog.findViewById(R.id.edit_text_id);
				// Cleared because the same dialog is reused and would otherwise show the previous
				// name.
				textView.setText("");

				((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Read on the main thread before the background thread starts.
						final String text = textView.getText().toString();
						final Handler handler = new Handler(Looper.getMainLooper());

						Runnable runnable = new Runnable() {
							public void run()
							{
								// Stored in the background as an app-local participant with the
								// app-local contact id; the refresh is posted back to the main thread.
								AttendanceDatabase.addParticipation(eventId, Participation.APP_LOCAL_CONTACT_ID, text, "", "", "", "", "", "");
								handler.post(new Runnable() {
									public void run()
									{
										refreshParticipants();
									}
								});
							}
						};
						new Thread(runnable).start();
					}
				});
				break;
			}
			case DIALOG_DELETE_EVENT:
			{
				((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Deleting the event leaves nothing to edit, so the screen closes.
						AttendanceDatabase.deleteEvent(eventId);
						finish();
					}
				});
				break;
			}
			case DIALOG_REMOVE_PARTICIPANT:
			{
                ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                	@Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
						// Uses the id from the bundle of this particular show.
						AttendanceDatabase.deleteParticipation(bundle.getLong("participant_id"));
	                	refreshParticipants();
                    }
                });
				break;
			}
			case DIALOG_EDIT_NOTES:
			{
				// Loaded on the main thread so the current notes can be placed in the field; when
				// no row is found only an error is logged and the OK button is left unchanged.
				final Participation participation = AttendanceDatabase.getParticipation(bundle.getLong("participant_id"));
				final EditText text = dialog.findViewById(R.id.edit_text_id);
				text.setText("");

				if (participation == null) 
					Log.e(TAG, "Participant for which edit notes dialog has been launched could not be found...");
				else 
				{
					// Append after clearing leaves the cursor at the end of the existing notes.
					text.append(participation.getNotes());

					((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Changed in memory on the main thread, written to the database on a
							// background thread, then the list is refreshed back on the main
							// thread.
							participation.setNotes(text.getText().toString());

							// Save participant in background
							final Handler handler = new Handler(Looper.getMainLooper());

							Runnable runnable = new Runnable() {
								public void run()
								{
									AttendanceDatabase.updateParticipation(participation);
									handler.post(new Runnable() {
										public void run()
										{
											refreshParticipants();
										}
									});
								}
							};
							new Thread(runnable).start();
						}
					});
				}

				break;
			}

			case DIALOG_RENAME:
			{
				final EditText text = dialog.findViewById(R.id.edit_text_id);
				text.setText("");
				// Prefilled with the current name, with the cursor placed after its last
				// character.
				text.append(event.getName());
				text.setSelection(event.getName().length());

				((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The in-memory event is renamed at once; the header is updated only after
						// the database write has finished.
						event.setName(text.getText().toString());
						final Handler handler = new Handler(Looper.getMainLooper());

						Runnable runnable = new Runnable() {
							public void run()
							{
								AttendanceDatabase.updateEvent(event);
								handler.post(new Runnable() {
									public void run()
									{
										setHeaderText(event.getName());
									}
								});
							}
						};
						new Thread(runnable).start();
					}
				});
			}
		}
	}

	/**
	 * Reloads participants when returning to this screen, since other screens may have changed
	 * contacts or details meanwhile.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		new LoadParticipantsTask().execute();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);

		// Restores the pending relink target so a contact-picker result after recreation updates
		// the right row.
		contactToRelink = bundle.getLong("CONTACT_TO_RELINK");
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		bundle.putLong("CONTACT_TO_RELINK", contactToRelink);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Icon and header are redrawn from the event on every start.
		updateIcon();
		setHeaderText(event.getName());
	}

	/**
	 * Detaches the running group task so it holds no reference to the finishing instance, and
	 * hands it to the next one, which reads it via getLastCustomNonConfigurationInstance. Returns
	 * null when no group addition is pending.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (addGroupTask != null) {
			addGroupTask.attachActivity(null);
			return addGroupTask;
		} else {
			return null;
		}
	}
}
