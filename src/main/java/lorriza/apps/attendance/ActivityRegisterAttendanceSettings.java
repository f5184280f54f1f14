/*
 * Settings screen for the attendance list, loaded from an XML preference resource, that keeps
 * three checkbox settings consistent with each other. Turning minimalistic view on also hides the
 * late checkbox. Any change to hide-late clears minimalistic view. Unticking hide-contact-pic
 * clears minimalistic view as well.
 */
package lorriza.apps.attendance;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

@SuppressWarnings("deprecation")
public class ActivityRegisterAttendanceSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private CheckBoxPreference minimalisticView;
	private CheckBoxPreference hideLateCheckbox;
	private CheckBoxPreference hideContactPic;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		addPreferencesFromResource(R.xml.preferences_activity_register_attendance);

		PreferenceScreen preferenceScreen = getPreferenceScreen();
		// Each cast assumes the key exists in the resource as a checkbox; a missing key gives
		// null, which throws at the listener call.
		minimalisticView = (CheckBoxPreference) preferenceScreen.findPreference("minimalistic_view");
		minimalisticView.setOnPreferenceChangeListener(this);
		hideLateCheckbox = (CheckBoxPreference) preferenceScreen.findPreference("hide_is_late_checkbox");
		hideLateCheckbox.setOnPreferenceChangeListener(this);
		hideContactPic = (CheckBoxPreference) preferenceScreen.findPreference("hide_contact_pic_in_register_attendance");
		hideContactPic.setOnPreferenceChangeListener(this);

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up only finishes this screen, going back to whichever activity opened it.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference == minimalisticView) {
			if ((boolean) newValue == true) {
				hideLateCheckbox.setChecked(true);
			}
			return true;
		} else if (preference == hideLateCheckbox) {
			if ((boolean) newValue == true) {
				if (minimalisticView.isChecked()) {
					minimalisticView.setChecked(false);
				}
			} else {
				minimalisticView.setChecked(false);
			}
			return true;
		} else if (preference == hideContactPic) {
			if ((boolean) newValue == false) {
				minimalisticView.setChecked(false);
			}
			return true;
		}
		// Any preference other than the three checked here is refused.
		return false;
	}

}
