/*
 * OK handler for the attendance-note dialog: it keeps the activity, the record and the edit field
 * for the save task to use.
 */
package lorriza.apps.attendance;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import lorriza.apps.attendance.models.Attendance;

class NoteSaveClickListener implements DialogInterface.OnClickListener {
    final ActivityRegisterAttendance activity;
    final Attendance attendance;
    final EditText text;

    NoteSaveClickListener(ActivityRegisterAttendance activity, Attendance attendance, EditText text) {
        this.activity = activity;
        this.attendance = attendance;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The handler is bound to the main looper, so the list refresh posted after the save on
        // the worker thread runs back on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        NoteSaveTask noteSaveTask = new NoteSaveTask(this, handler);
        new Thread(noteSaveTask).start();
    }
}
