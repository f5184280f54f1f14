/*
 * Shows device contacts or contact groups from the contacts provider in a multiple-choice list
 * backed by a cursor. On OK it returns the checked ids, which are the _id values of the chosen
 * rows. The cursor is opened in onCreate, read by the adapter while the page is shown, and closed
 * in onDestroy.
 */
package lorriza.apps.attendance;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lets the user check several device contacts ("mode" extra 2) or contact groups (mode 3). OK
 * returns the checked contact or group ids as the long[] extra "id_list".
 */
public class ActivitySelectFromContacts extends AppCompatActivity
{
	/**
	 * Only this mode value shows groups. Any other value, including a missing extra (default 2),
	 * shows contacts.
	 */
	private static final int MODE_GROUPS = 3;

	private Cursor cursor;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_from_contacts);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		String column;
		if (getIntent().getIntExtra("mode", 2) == MODE_GROUPS)
		{
			setTitle(R.string.title_select_group);
			column = ContactsContract.Groups.TITLE;
			// Groups marked deleted are left out, and the list is sorted by title.
			cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
					new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE },
					ContactsContract.Groups.DELETED + " = 0", null, ContactsContract.Groups.TITLE);
		}
		else
		{
			setTitle(R.string.title_select_contact);
			column = ContactsContract.Contacts.DISPLAY_NAME;
			// Each projection includes _ID because the cursor adapter needs a column named _id.
			// That column supplies the ids returned on OK.
			cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
					null, null, ContactsContract.Contacts.DISPLAY_NAME);
		}

		listView = findViewById(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, cursor,
				new String[] { column }, new int[] { android.R.id.text1 }, 0));

		Button okButton = findViewById(R.id.buttonSelectFromContactsOk);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent result = new Intent();
				// getCheckedItemIds gives the _id values of the checked rows; with nothing
				// checked, the array is empty.
				result.putExtra("id_list", listView.getCheckedItemIds());
				setResult(RESULT_OK, result);
				finish();
			}
		});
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

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}
}
