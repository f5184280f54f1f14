/*
 * Background half of saving an attendance note: copies the edit field's text into the record and
 * writes it to the database.
 */
package lorriza.apps.attendance;

import android.os.Handler;

import lorriza.apps.attendance.database.AttendanceDatabase;

class NoteSaveTask implements Runnable {
    final NoteSaveClickListener clickListener;
    private final Handler handler;

    NoteSaveTask(NoteSaveClickListener clickListener, Handler handler) {
        this.clickListener = clickListener;
        this.handler = handler;
    }

    @Override
    public void run() {
        clickListener.attendance.setNote(clickListener.text.getText().toString());
        AttendanceDatabase.updateAttendance(clickListener.attendance);
        // The refresh is posted only after the update returns, so the reloaded list contains the
        // new note.
        handler.post(new AdapterRefreshTask(this));
    }
}
