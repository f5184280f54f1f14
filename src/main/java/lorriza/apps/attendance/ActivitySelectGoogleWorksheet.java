/*
 * Picks participant names from an online spreadsheet. onCreate wires up the search box, the
 * worksheet list and the OK button, then starts LoadWorksheetsTask. That task signs in on a
 * background thread, stores the service and lists the worksheets. Clicking a worksheet runs
 * LoadNamesTask on the same service and shows the names it returns, and OK hands back the names
 * shown last. Names can be loaded only after the worksheet list has loaded, because the list has
 * no items before then.
 */
package lorriza.apps.attendance;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.List;

import com.dorvarex.defaults.logging.Logger;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import host.SpreadsheetService;

import lorriza.apps.attendance.adapters.GroupAdapter;
import lorriza.apps.attendance.adapters.GroupListAdapter;

/**
 * Signs in to the spreadsheet service, lists its worksheets (searchable), shows the names in the
 * chosen worksheet and returns them as the String[] extra "list_of_participants".
 */
public class ActivitySelectGoogleWorksheet extends AppCompatActivity
{
	/**
	 * Set by LoadWorksheetsTask in the background and used by LoadNamesTask. It is set before any
	 * worksheet can be clicked.
	 */
	private SpreadsheetService service;
	private GroupListAdapter worksheetAdapter;
	/**
	 * Null until a worksheet's names have loaded; OK will not finish while it is null.
	 */
	private GroupAdapter namesAdapter;
	private ListView worksheetList;
	private ListView namesList;
	/**
	 * Both tasks report failures here, and an empty result from the worksheet task is reported
	 * here too.
	 */
	private TextView messageView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_worksheet);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		worksheetList = findViewById(R.id.listViewWorksheets);
		namesList = findViewById(R.id.listViewWorksheetNames);
		messageView = findViewById(R.id.textViewWorksheetMessage);

		EditText searchEdit = findViewById(R.id.editTextWorksheetSearch);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Typing before the worksheets have loaded changes nothing, since there is no
				// adapter to filter yet.
				if (worksheetAdapter != null) {
					worksheetAdapter.setFilter(s.toString());
				}
			}
		});

		worksheetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter's item at the clicked position is the worksheet entry; its names are
				// loaded off the main thread.
				new LoadNamesTask().execute((WorksheetEntry) worksheetAdapter.getItem(position));
			}
		});

		Button okButton = findViewById(R.id.buttonWorksheetOk);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (namesAdapter == null)
				{
					Toast.makeText(ActivitySelectGoogleWorksheet.this, getString(R.string.contacts_msg_pick_worksheet), Toast.LENGTH_SHORT).show();
					return;
				}
				List<String> names = namesAdapter.getItems();
				Intent result = new Intent();
				// The names are returned as a String array sized to the list.
				result.putExtra("list_of_participants", names.toArray(new String[names.size()]));
				setResult(RESULT_OK, result);
				finish();
			}
		});

		// Started last, after every listener is in place.
		new LoadWorksheetsTask().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Leaving by Up sets no result, so the caller gets RESULT_CANCELED.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Signs in and reads the worksheet list off the main thread; null means it could not be read.
	 */
	private class LoadWorksheetsTask extends AsyncTask<Void, Void, List<WorksheetEntry>>
	{
		@Override
		protected List<WorksheetEntry> doInBackground(Void... params)
		{
			try {
				// The signed-in service is kept for the names task. An IOException from signing in
				// or from listing gives null.
				service = SpreadsheetService.signIn(ActivitySelectGoogleWorksheet.this);
				return service.getWorksheets();
			} catch (IOException e) {
				Logger.error("Could not read the worksheets: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<WorksheetEntry> worksheets)
		{
			// null means the read failed, while an empty list means the read worked but found no
			// worksheets; each case gets its own message.
			if (worksheets == null) {
				messageView.setText(R.string.contacts_msg_worksheet_error);
				return;
			}
			messageView.setText(worksheets.isEmpty() ? getString(R.string.contacts_msg_no_worksheets) : "");
			// A new adapter replaces any earlier one, and the search filter acts on it from then
			// on.
			worksheetAdapter = new GroupListAdapter(ActivitySelectGoogleWorksheet.this, worksheets);
			worksheetList.setAdapter(worksheetAdapter);
		}
	}

	/**
	 * Reads the names of one worksheet off the main thread; null means they could not be read.
	 */
	private class LoadNamesTask extends AsyncTask<WorksheetEntry, Void, List<String>>
	{
		@Override
		protected List<String> doInBackground(WorksheetEntry... params)
		{
			try {
				// Uses the service stored by LoadWorksheetsTask; this runs off the main thread.
				return service.getNames(params[0]);
			} catch (IOException e) {
				Logger.error("Could not read the worksheet: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<String> names)
		{
			if (names == null) {
				messageView.setText(R.string.contacts_msg_worksheet_error);
				return;
			}
			// Clears an earlier error once the names arrive; the new adapter is the one OK
			// returns.
			messageView.setText("");
			namesAdapter = new GroupAdapter(ActivitySelectGoogleWorksheet.this, names);
			namesList.setAdapter(namesAdapter);
		}
	}
}
