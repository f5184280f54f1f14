/*
 * Preference screen for the main page, loaded from an XML resource. Checking the custom image box
 * starts a chain of results: pick an image (request 8), decode it scaled to 500 and save a temp
 * file, crop it (request 9), then store the crop as the private file main_logo.png and set the
 * custom_image flag. The sort-mode list shows as its summary the label at the index of its stored
 * value and updates it on each change.
 */
package lorriza.apps.attendance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.dorvarex.defaults.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityMainSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private static final String logTag = ActivityMainSettings.class.getName();

	private ListPreference sortModePreference;
	/**
	 * Labels indexed by the stored sort-mode value; indexValue must be in range of this array.
	 */
	private String[] sortMethods;

	private void setSortSummary(int indexValue) {
		sortModePreference.setSummary(sortMethods[indexValue]);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request 8 is the image picker; with no returned data a toast is shown and the crop step
		// never starts.
		case 8:
			if (data != null) {
				File f = null;
				try {
					Bitmap b = ImageUtils.decodeScaledBitmap(data.getData(), this, 500);
					if (b != null) {
						f = ImageUtils.saveTempBitmap(b, this);
					}
				} catch (FileNotFoundException e) {
					Log.e(logTag, "FNF Exception: " + e.getMessage());
				} catch (IOException e) {
					Log.e(logTag, "IO Exception: " + e.getMessage());
				}
				if (f != null) {
					// The crop result comes back as request 9 below; it starts only if a temp file
					// was written.
					Intent i = ImageUtils.createCropIntent(this, f, 2, 1);
					startActivityForResult(i, 9);
				}
			} else {
				Toast.makeText(this, "Could not import image...", Toast.LENGTH_LONG).show();
			}
			break;
		case 9:
			if (data != null) {
				// If decodeFile returns null, compress throws, which the catch below turns into
				// the toast and an early break.
				Bitmap b = BitmapFactory.decodeFile(data.getStringExtra("image-path"));
				try {
					FileOutputStream fos = openFileOutput("main_logo.png", MODE_PRIVATE);
					// PNG is lossless, so the quality argument of 90 has no effect.
					b.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.close();
				} catch (Exception e) {
					Toast.makeText(this, "Could not store the main page image...", Toast.LENGTH_LONG).show();
					Log.e(logTag, "Error: " + e);
					// the custom image is only switched on for a stored image
					break;
				}
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				sp.edit().putBoolean("custom_image", false).apply();
				sp.edit().putBoolean("custom_image", true).apply();
			}
			break;
		case 10:
			// Any result for request 10 simply closes the settings screen.
			this.finish();
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		addPreferencesFromResource(R.xml.preferences_activity_main);
		PreferenceScreen ps = getPreferenceScreen();

		Preference pickImage = findPreference("custom_image");
		pickImage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;

				boolean b = checkBoxPreference.isChecked();
				if (b) {
					// The click listener runs after the checkbox has toggled, so checked means it
					// was just turned on; unchecking only clears the flag without opening the
					// picker.
					startActivityForResult(ImageUtils.createPickImageIntent(), 8);
				} 

				return true;
			}
		});

		sortMethods = getResources().getStringArray(R.array.preference_event_sort_method);
		sortModePreference = (ListPreference) ps.findPreference(getString(R.string.pref_key_event_sort_mode));
		sortModePreference.setOnPreferenceChangeListener(this);

		// The stored value is an integer string, e.g. "1" shows sortMethods[1]; a null or
		// non-numeric value throws here.
		setSortSummary(Integer.valueOf(sortModePreference.getValue()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference == sortModePreference) {
			// Returning true lets the list save the new value; the summary is updated first from
			// the incoming string.
			setSortSummary(Integer.valueOf((String) newValue));
			return true;
		}
		return false;
	}
}
