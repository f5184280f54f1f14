/*
 * Shows one contact's name, job title, company, email and phone, loaded from AttendanceDatabase by
 * the "contact_id" intent extra, and lets each field be edited. Each edit button shows a managed
 * dialog with id 1 to 5. onCreateDialog builds the dialog once through EditDialogs with a suitable
 * input type. onPrepareDialog refills the EditText with the current value before every show and
 * installs an OK handler. That handler writes the field into the shared Participation on a
 * background thread, saves it, then posts refreshDetails back to the main thread. The thumbnail
 * button launches SelectImageActivity for a "<id>.png" file and shows that file when the result
 * comes back.
 */
package lorriza.apps.attendance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvarex.defaults.EditDialogs;
import com.dorvarex.defaults.SelectImageActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Participation;

public class ActivityEditLocalContactDetails extends AppCompatActivity {

	/**
	 * Taken from the launching intent and must be set before loadParticipation runs, since the
	 * contact is looked up by this id.
	 */
	private long contactId;
	/**
	 * Shared by the UI thread and the save threads: each OK handler mutates and saves this object
	 * off the main thread, then refreshDetails swaps in a fresh copy from the database.
	 */
	private Participation participation;
	private ImageButton thumbnailButton;
	
	/**
	 * Loads details for a contact with supplied id.
	 */
	private void loadParticipation() {
		// Replaces the cached object on every call, so the screen always shows what the database
		// returns rather than in-memory edits.
		participation = AttendanceDatabase.getParticipation(contactId);
	}
	
	/**
	 * Reloads the contact and updates the UI with its details.
	 */
	void refreshDetails() {
		// Touches views, so it must run on the main thread; the save threads reach it only through
		// a Handler on the main looper.
		loadParticipation();

		TextView textView = (TextView) findViewById(R.id.TextViewName);
		textView.setText(participation.getName());
		textView = (TextView) findViewById(R.id.TextViewJobTitle);
		textView.setText(participation.getJobTitle());
		textView = (TextView) findViewById(R.id.TextViewCompany);
		textView.setText(participation.getCompany());
		textView = (TextView) findViewById(R.id.TextViewEmail);
		textView.setText(participation.getEmail());
		textView = (TextView) findViewById(R.id.TextViewPhone);
		textView.setText(participation.getPhone());

		// The thumbnail is drawn by Participation itself, given this activity as context and the
		// button to fill.
		participation.setContactThumbnailId(this, thumbnailButton);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 103 is the request code used when SelectImageActivity is launched from the thumbnail
		// button; other requests and cancelled results are ignored.
		if (requestCode == 103 && resultCode == RESULT_OK) {
			Bitmap b;
			FileInputStream in;
			try {
				in = openFileInput(Long.toString(participation.getId()) + ".png");
				b = BitmapFactory.decodeStream(in);
				in.close();
				thumbnailButton.setImageBitmap(b);
			} catch (FileNotFoundException fnfe) {
				Log.i("lorriza.apps", "User pic not found...");
			} catch (IOException ioe) {
				Log.i("lorriza.apps", "User pic I/O exception...");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_local_contact);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get the UI references.
		ImageButton buttonName = (ImageButton) findViewById(R.id.ButtonName);
		ImageButton buttonJobTitle = (ImageButton) findViewById(R.id.ButtonJobTitle);
		ImageButton buttonCompany = (ImageButton) findViewById(R.id.ButtonCompany);
		ImageButton buttonEmail = (ImageButton) findViewById(R.id.ButtonEmail);
		ImageButton buttonPhone = (ImageButton) findViewById(R.id.ButtonEditContact);

		thumbnailButton = (ImageButton) findViewById(R.id.thumbnailButton);
		
		// The number passed to showDialog selects the field in both onCreateDialog and
		// onPrepareDialog, so the ids 1 to 5 must match across all three places.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(1);
			}
		};
		View.OnClickListener openJobTitle = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(2);
			}
		};
		View.OnClickListener openCompany = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(3);
			}
		};
		View.OnClickListener openEmail = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(4);
			}
		};
		View.OnClickListener openPhone = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(5);
			}
		};

		View.OnClickListener selectUserPic = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent selectImage = new Intent(ActivityEditLocalContactDetails.this, SelectImageActivity.class);
				selectImage.putExtra("IN_OUT_CODE", 0);
				// The file name must equal the one opened in onActivityResult, so both build it
				// from participation.getId() plus ".png".
				selectImage.putExtra("FILENAME", Long.toString(participation.getId()) + ".png");
				startActivityForResult(selectImage, 103);
			}
		};

		// Set up the listeners.
		buttonName.setOnClickListener(listener);
		buttonJobTitle.setOnClickListener(openJobTitle);
		buttonCompany.setOnClickListener(openCompany);
		buttonEmail.setOnClickListener(openEmail);
		buttonPhone.setOnClickListener(openPhone);

		thumbnailButton.setOnClickListener(selectUserPic);
		
		// Unboxing throws if the extra is missing or not a Long. The click handlers read
		// participation, which is first set by the refreshDetails call that follows.
		contactId = (Long) getIntent().getExtras().get("contact_id");
		refreshDetails();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Called only the first time a given id is shown, after which the dialog is reused, so
		// per-show setup lives in onPrepareDialog. The id is handed to EditDialogs, and
		// onPrepareDialog later finds the EditText with dialog.findViewById using that same id.
		Dialog dialog;
		switch (id) {
		case 1:
			dialog = EditDialogs.createEditDialog(this, id, getString(R.string.title_name), InputType.TYPE_CLASS_TEXT);
			break;
		case 2:
			dialog = EditDialogs.createEditDialog(this, id, getString(R.string.title_jobtitle), InputType.TYPE_CLASS_TEXT);
			break;
		case 3:
			dialog = EditDialogs.createEditDialog(this, id, getString(R.string.title_company), InputType.TYPE_CLASS_TEXT);
			break;
		case 4:
			// Email combines the text class with the email-address variation, while phone uses the
			// phone class instead.
			dialog = EditDialogs.createEditDialog(this, id, getString(R.string.title_email), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			break;
		case 5:
			dialog = EditDialogs.createEditDialog(this, id, getString(R.string.title_phone), InputType.TYPE_CLASS_PHONE);
			break;
		default:
			// Ids outside 1 to 5 fall back to the base implementation.
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Runs before every show of a managed dialog, so the field reflects the latest saved value
		// and the OK button is rebound to this EditText each time.
		switch (id) {
		case 1:
			final EditText nameEdit = (EditText) dialog.findViewById(id);
			// Clearing and then appending replaces whatever the reused dialog still held with the
			// contact's current name.
			nameEdit.setText("");
			nameEdit.append(participation.getName());
			((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int i) {
					// Created on the click thread with the main looper, so the worker thread below
					// can post the UI refresh back to it.
					final Handler handler = new Handler(Looper.getMainLooper());

					final Runnable saveRunnable = new Runnable() {
						@Override
						public void run() {
							// The text is read and the database updated on the worker thread; the
							// refresh is posted only after updateParticipation returns, so the
							// reload sees the saved value.
							participation.setName(nameEdit.getText().toString());
							AttendanceDatabase.updateParticipation(participation);
							handler.post(new Runnable() {
								@Override
								public void run() {
									refreshDetails();
								}
							});
						}
					};
					Thread t = new Thread(saveRunnable);
					t.start();
				}
			});
			break;
		// Same flow as the name case, for the job title.
		case 2:
			final EditText jobtitleEdit = (EditText) dialog.findViewById(id);
			jobtitleEdit.setText("");
			jobtitleEdit.append(participation.getJobTitle());

			((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int i) {
					final Handler handler = new Handler(Looper.getMainLooper());

					final Runnable saveRunnable = new Runnable() {
						@Override
						public void run() {
							participation.setJobTitle(jobtitleEdit.getText().toString());
							AttendanceDatabase.updateParticipation(participation);
							handler.post(new Runnable() {
								@Override
								public void run() {
									refreshDetails();
								}
							});
						}
					};
					Thread t = new Thread(saveRunnable);
					t.start();
				}
			});
			break;
		// Same flow as the name case, for the company.
		case 3:
			final EditText companyEdit = (EditText) dialog.findViewById(id);
			companyEdit.setText("");
			companyEdit.append(participation.getCompany());

			((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int i) {
					final Handler handler = new Handler(Looper.getMainLooper());

					final Runnable saveRunnable = new Runnable() {
						@Override
						public void run() {
							participation.setCompany(companyEdit.getText().toString());
							AttendanceDatabase.updateParticipation(participation);
							handler.post(new Runnable() {
								@Override
								public void run() {
									refreshDetails();
								}
							});
						}
					};
					Thread t = new Thread(saveRunnable);
					t.start();
				}
			});
			break;
		// Same flow as the name case, for the email address.
		case 4:
			final EditText emailEdit = (EditText) dialog.findViewById(id);
			emailEdit.setText("");
			emailEdit.append(participation.getEmail());

			((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int i) {
					final Handler handler = new Handler(Looper.getMainLooper());

					final Runnable saveRunnable = new Runnable() {
						@Override
						public void run() {
							participation.setEmail(emailEdit.getText().toString());
							AttendanceDatabase.updateParticipation(participation);
							handler.post(new Runnable() {
								@Override
								public void run() {
									refreshDetails();
								}
							});
						}
					};
					Thread t = new Thread(saveRunnable);
					t.start();
				}
			});
			break;
		// Same flow as the name case, for the phone number.
		case 5:
			final EditText phoneEdit = (EditText) dialog.findViewById(id);
			phoneEdit.setText("");
			phoneEdit.append(participation.getPhone());

			((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int i) {
					final Handler handler = new Handler(Looper.getMainLooper());

					final Runnable saveRunnable = new Runnable() {
						@Override
						public void run() {
							participation.setPhone(phoneEdit.getText().toString());
							AttendanceDatabase.updateParticipation(participation);
							handler.post(new Runnable() {
								@Override
								public void run() {
									refreshDetails();
								}
							});
						}
					};
					Thread t = new Thread(saveRunnable);
					t.start();
				}
			});
			break;
		}
	}
}
