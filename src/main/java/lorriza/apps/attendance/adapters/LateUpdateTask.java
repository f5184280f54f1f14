/*
 * Saves the late flag change by writing the listener's attendance to AttendanceDatabase on a
 * worker thread.
 */
package lorriza.apps.attendance.adapters;

import lorriza.apps.attendance.database.AttendanceDatabase;

class LateUpdateTask implements Runnable
{
	final LateCheckListener listener;

	LateUpdateTask(LateCheckListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		AttendanceDatabase.updateAttendance(listener.attendance);
	}
}
