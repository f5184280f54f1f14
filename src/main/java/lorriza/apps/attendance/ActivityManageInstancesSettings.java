/*
 * Preference screen for the instance settings; it keeps the summary of the default-status list in
 * step with its value. Each stored value is a number used directly as an index into the summary
 * string array, both at startup and on every change.
 */
package lorriza.apps.attendance;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

public class ActivityManageInstancesSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private ListPreference statusPreference;
    /**
     * Parallel to the status list entries: the entry with value "2" is described by
     * statusSummaries[2].
     */
    private String[] statusSummaries;

    private void updateSummary(int statusIndex) {
        statusPreference.setSummary(statusSummaries[statusIndex]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        getApplicationContext();
        addPreferencesFromResource(R.xml.preferences_activity_manage_instances);

        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        statusSummaries = getResources().getStringArray(R.array.preference_default_status);

        statusPreference = (ListPreference) preferenceScreen.findPreference("pref_key_instance_status_default");
        statusPreference.setOnPreferenceChangeListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // A one-time flag: when set, the default status becomes "1" and the flag is cleared, so
        // the override happens only once.
        if (prefs.getBoolean("pref_key_instance_status_in_default", false)) {
            statusPreference.setValue("1");
            prefs.edit().putBoolean("pref_key_instance_status_in_default", false).apply();
        }

        // The stored value must parse as an integer inside the bounds of statusSummaries.
        updateSummary(Integer.valueOf(statusPreference.getValue()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {

        if (preference == statusPreference) {
            // Returning true below lets the preference store the new value; changes to any other
            // preference are rejected with false.
            int statusIndex = Integer.valueOf((String) o);
            updateSummary(statusIndex);
            return true;
        }

        return false;
    }
}
