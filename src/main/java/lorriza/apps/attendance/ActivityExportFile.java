/*
 * Runs an ExcelExportTask for one event while showing an indeterminate progress bar and a status
 * text. On a fresh start it reads the launch extras, maps export_type to a task mode and loads the
 * event. It takes the date range from the extras or, failing that, from the event's first and last
 * instances, and executes the task only when both dates are known. The task survives configuration
 * changes: it is detached and retained in onRetainCustomNonConfigurationInstance and reattached
 * here in onCreate.
 */
package lorriza.apps.attendance;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.joda.time.LocalDate;

import java.util.List;

import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.export.ExcelExportTask;
import lorriza.apps.attendance.models.Event;
import lorriza.apps.attendance.models.Instance;
import lorriza.apps.attendance.util.LocalDateStrings;

public class ActivityExportFile extends AppCompatActivity {

	@SuppressWarnings("unused")
	private static final String logTag = ActivityExportFile.class.getName();

	/**
	 * Retained across configuration changes; attach points it at the current activity and progress
	 * text.
	 */
	private ExcelExportTask exportTask;
	TextView progressText;
	private SharedPreferences preferences;

	/**
	 * Both preference helpers lazily fill the same preferences field; a missing key reads as
	 * false.
	 */
	private boolean isShowInstanceTimes() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		return preferences.getBoolean("show_instance_times", false);
	}

	private boolean isSortOnLastName() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		return preferences.getBoolean("preference_key_event_setup_sort_on_last_name", false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		exportTask.cancel(true);
		exportTask = null;
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_file);

		AttendanceDatabase.initialize(this);

		ProgressBar p = (ProgressBar) findViewById(R.id.progressBar1);
		progressText = (TextView) findViewById(R.id.progresText);
		p.setIndeterminate(true);

		// After a configuration change the running task returns here and is reattached, so a
		// second export is not started.
		Object lastNonConfigurationInstance = getLastCustomNonConfigurationInstance();
		if (lastNonConfigurationInstance instanceof ExcelExportTask) {
			exportTask = (ExcelExportTask) lastNonConfigurationInstance;
			exportTask.attach(this, progressText);
		} else {
			exportTask = new ExcelExportTask(this, progressText);

			Bundle extra = getIntent().getExtras();

			int exportType = extra.getInt("export_type");
			// For example export_type 0 sets mode 3 and 2 sets mode 1; any other value leaves the
			// task's mode unchanged.
			switch (exportType) {
			case 1:
				exportTask.setMode(0);
				break;
			case 0:
				exportTask.setMode(3);
				break;
			case 2:
				exportTask.setMode(1);
				break;
			}

			ExcelExportTask.ExportParams param = new ExcelExportTask.ExportParams();

			Event e = AttendanceDatabase.getEvent(extra.getLong("sel_event_param"));

			LocalDate startDate = null, endDate = null;
			// The range is used only when both keys are present; with one or neither, the event's
			// own span is used.
			if (extra.containsKey("start_date_parameter") && extra.containsKey("end_date_parameter")) {
				startDate = LocalDateStrings.parse(extra.getString("start_date_parameter"));
				endDate = LocalDateStrings.parse(extra.getString("end_date_parameter"));
			}
			List<Instance> instances;

			if (startDate == null) {
				// Determine the period for the event
				// First get starting date of the first instance and ending date of the last instance for that event.
				instances = AttendanceDatabase.getInstancesForEventSorted(e.getId(), 887);
				// With no instances both dates stay null, so the check below skips the export.
				if (instances.size() > 0) {
					param.startDate = instances.get(0).getLocalDate();
					param.endDate = instances.get(instances.size() - 1).getLocalDate();
				}
			} else {
				param.startDate = startDate;
				param.endDate = endDate;
			}

			if (param.startDate != null && param.endDate != null) {

				// Populate the ExportParams object
				param.event = e;
				isShowInstanceTimes();
				isSortOnLastName();

				// Export to file
				exportTask.execute(param);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (exportTask != null) {
			// Detaching first leaves the retained task with no reference to this activity, which
			// is being torn down.
			exportTask.attach(null, null);
			return exportTask;
		} else {
			return null;
		}
	}

}
