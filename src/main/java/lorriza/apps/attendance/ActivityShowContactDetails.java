/*
 * Shows one participation's name, job title, company, e-mail, phone and picture, and opens the
 * device contacts editor for it. onCreate reads the contact_id extra and calls showDetails, which
 * reloads the participation from AttendanceDatabase and fills the views. The participation field
 * is set by that first showDetails and is then read by the edit button and by onResume, so
 * contactId must be set before either runs.
 */
package lorriza.apps.attendance;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Participation;

public class ActivityShowContactDetails extends AppCompatActivity
{
	private long contactId;
	private Participation participation;
	private ImageView pictureView; 
	
	private void loadParticipation()
	{
		participation = AttendanceDatabase.getParticipation (contactId);
	}

	void showDetails ()
	{
		// Reads the participation again on every call, so values changed in the contacts editor
		// appear when the screen is refreshed.
		loadParticipation();
		((TextView)findViewById(R.id.TextViewName)).setText(participation.getName());
		((TextView)findViewById(R.id.TextViewJobTitle)).setText(participation.getDeviceContactCompanyTitle(this));
		((TextView)findViewById(R.id.TextViewCompany)).setText(participation.getDeviceContactCompanyName(this));
		((TextView)findViewById(R.id.TextViewEmail)).setText(participation.getDeviceContactMail(this));
		((TextView)findViewById(R.id.TextViewPhone)).setText(participation.getDeviceContactPhoneNr(this));
		// pictureView is assigned in onCreate before showDetails first runs, so the thumbnail has
		// a view to load into.
		participation.setContactThumbnailId(this, pictureView);

	}

	
	@Override
	public void onCreate (Bundle data)
	{
		super.onCreate (data);
		setContentView(R.layout.activity_edit_contact);
		if (getSupportActionBar () != null)
			getSupportActionBar ().setDisplayHomeAsUpEnabled(true);
		
		ImageButton editContactButton = (ImageButton)findViewById(R.id.ButtonEditContact);
		Button okButton = (Button)findViewById(R.id.buttonOK);
		pictureView = (ImageView)findViewById(R.id.imageViewPicture);
		
		editContactButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the lookup key and the contact id from the participation's cursor, builds
				// a lookup URI from them, and closes the cursor before the editor is launched.
				Cursor contactCursor = participation.getCursor(ActivityShowContactDetails.this);
				
			    String lookupKey = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			    final Uri uri = ContactsContract.Contacts.getLookupUri(contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID)),lookupKey);
				contactCursor.close();
				Intent i = new Intent(Intent.ACTION_EDIT);
				// Asks the contacts editor to close after saving, so the user comes back here and
				// onResume refreshes the fields.
				i.putExtra("finishActivityOnSaveCompleted", true);
				i.setDataAndType(uri,ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				startActivity(i);		
				
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});

		// The extra must be a Long stored under contact_id, and it must be read before showDetails
		// loads the record.
		contactId = (Long)getIntent().getExtras().get("contact_id"); 
		showDetails();
		
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Closes the screen when the up arrow enabled in onCreate is pressed.
        case android.R.id.home:
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }	
	
	@Override
	protected void onResume ()
	{
		super.onResume();
		// Runs again when returning from the contact editor: the name is updated first, then the
		// participation is reloaded and shown, so the views and later clicks use the updated record.
		participation.performNameUpdate(this);
		showDetails();
		
	}
    
	
}
