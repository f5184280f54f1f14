/*
 * On a long click of a status radio button, resets the attendance to not set. It clears the radio
 * group with its checked listener detached, so the clear does not fire a status change, then
 * reattaches the listener. Finally it saves the attendance on a new thread through
 * ClearStatusTask.
 */
package lorriza.apps.attendance.adapters;

import android.view.View;
import android.widget.RadioGroup;

import lorriza.apps.attendance.models.Attendance;

class ClearStatusListener implements View.OnLongClickListener
{

	
	final Attendance attendance;
	final RadioGroup radioGroup; 
	final RadioGroup.OnCheckedChangeListener checkedListener;
	
	ClearStatusListener(RegisterAttendanceAdapter adapter, Attendance attendance, RadioGroup radioGroup, RadioGroup.OnCheckedChangeListener checkedListener)
	{
		this.attendance = attendance;
		this.radioGroup = radioGroup;
		this.checkedListener = checkedListener;
	}

	@Override
	public boolean onLongClick(View v)
	{
		attendance.setStatus(Attendance.STATUS_NOT_SET);
		radioGroup.setOnCheckedChangeListener(null);
		radioGroup.clearCheck();
		radioGroup.setOnCheckedChangeListener(checkedListener);
		
		Thread t = new Thread(new ClearStatusTask(this));
		t.start();
		return true;
	}
	
}
