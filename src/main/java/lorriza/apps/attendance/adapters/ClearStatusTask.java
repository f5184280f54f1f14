/*
 * Writes the attendance held by a ClearStatusListener to AttendanceDatabase, on the separate
 * thread that listener starts.
 */
package lorriza.apps.attendance.adapters;

import lorriza.apps.attendance.database.AttendanceDatabase;

class ClearStatusTask implements Runnable
{
	final ClearStatusListener listener;
	
	ClearStatusTask(ClearStatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run() {
		AttendanceDatabase.updateAttendance(listener.attendance);

		
	}
	
}
