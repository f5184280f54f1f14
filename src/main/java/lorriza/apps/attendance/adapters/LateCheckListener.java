/*
 * Sets the attendance's late flag from the checkbox state, then saves it on a new thread through
 * LateUpdateTask, so the database write runs off the calling thread.
 */
package lorriza.apps.attendance.adapters;

import android.widget.CompoundButton;

import lorriza.apps.attendance.models.Attendance;

class LateCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final Attendance attendance;
	
	LateCheckListener(RegisterAttendanceAdapter adapter, Attendance attendance)
	{
		this.attendance = attendance;
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		attendance.setIsLate(isChecked);

		
		Thread t = new Thread(new LateUpdateTask(this));
		t.start();					

	}
	
}
