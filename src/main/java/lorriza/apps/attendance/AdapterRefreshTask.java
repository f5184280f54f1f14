/*
 * Runs on the main thread after an attendance note is saved: it reloads the register adapter's
 * attendance data and redraws the list of the activity reached through the save task's click
 * listener.
 */
package lorriza.apps.attendance;

import com.dorvarex.defaults.ListViewUtils;

import lorriza.apps.attendance.adapters.RegisterAttendanceAdapter;

class AdapterRefreshTask implements Runnable {

    private final NoteSaveTask noteSaveTask;

    AdapterRefreshTask(NoteSaveTask noteSaveTask) {
        this.noteSaveTask = noteSaveTask;
    }

    @Override
    public void run() {
        ((RegisterAttendanceAdapter) noteSaveTask.clickListener.activity.getListView().getAdapter()).reloadAttendances();
        ListViewUtils.invalidateList(noteSaveTask.clickListener.activity.getListView());
    }
}
