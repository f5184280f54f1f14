/*
 * Walks the instance management screen through its jobs for one event with a single participant:
 * adding an instance, changing its date, time and notes, reaching the instance limit, and
 * deleting. Each step acts through the activity's button or context menu, then checks the result
 * through AttendanceDatabase. The order matters, because the first added instance is the one
 * edited, moved to an earlier date and finally deleted from the second row.
 */
package lorriza.apps.attendance;

import static lorriza.apps.attendance.EventJobsTest.confirm;
import static lorriza.apps.attendance.EventJobsTest.findText;
import static lorriza.apps.attendance.EventJobsTest.rowItem;
import static lorriza.apps.attendance.EventJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Instance;
import lorriza.apps.attendance.models.Participation;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class InstanceJobsTest {

    @Test
    public void manageInstancesAddDateTimeNotesLimitDelete() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        new AttendanceDatabase(ctx);
        final long event = AttendanceDatabase.createEvent("Choir", 4);
        AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Ann", "", "", "", "", "", "");
        Intent intent = new Intent(ctx, ActivityManageInstances.class)
                .putExtra("event_id", event).putExtra("adfree", true).putExtra("max_instances", 2);
        final ActivityManageInstances activity = Robolectric.buildActivity(ActivityManageInstances.class, intent).setup().get();
        final ListView list = activity.findViewById(android.R.id.list);

        activity.findViewById(R.id.imageButtonAddInstance).performClick();
        // Adding completes asynchronously, so the wait covers both the list row and the attendance
        // row created for Ann, the event's only participant.
        waitFor(() -> list.getAdapter().getCount() == 1 && AttendanceDatabase.getAllAttendance().size() == 1);
        final long id = list.getAdapter().getItemId(0);
        Instance added = AttendanceDatabase.getInstance(id);
        // A new instance defaults to today at 12:00.
        assertEquals(new LocalDate(), added.getLocalDate());
        assertEquals(12, added.getHour());
        assertEquals(0, added.getMinute());
        assertEquals(id, AttendanceDatabase.getAllAttendance().get(0).getInstanceId());
        // The count label starts with the number, so only its first space-separated word is
        // compared.
        assertEquals("1", ((TextView) activity.findViewById(R.id.textViewNrOfInstances)).getText().toString().split(" ")[0]);

        activity.onContextItemSelected(rowItem(R.id.change_date, 0, id));
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.data_picker_view)).updateDate(2024, 2, 15);
        confirm(null, 0);
        assertEquals(new LocalDate(2024, 3, 15), AttendanceDatabase.getInstance(id).getLocalDate());

        activity.onContextItemSelected(rowItem(R.id.change_time, 0, id));
        TimePicker time = ShadowDialog.getLatestDialog().findViewById(R.id.time_picker_view);
        time.setHour(18);
        time.setMinute(30);
        confirm(null, 0);
        assertEquals(18, AttendanceDatabase.getInstance(id).getHour());
        assertEquals(30, AttendanceDatabase.getInstance(id).getMinute());

        activity.onContextItemSelected(rowItem(R.id.edit_notes, 0, id));
        confirm("Bring music", R.id.edit_text_id);
        assertEquals("Bring music", AttendanceDatabase.getInstance(id).getNotes());
        // The note must also appear in the row view that the adapter builds.
        assertNotNull(findText(list.getAdapter().getView(0, null, list), "Bring music"));

        // the second instance is allowed, the third hits the limit
        activity.findViewById(R.id.imageButtonAddInstance).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2 && AttendanceDatabase.getAllAttendance().size() == 2);
        activity.findViewById(R.id.imageButtonAddInstance).performClick();
        // The third add is refused with a message shown in the window, and the count stays at two.
        waitFor(() -> findText(activity.getWindow().getDecorView(), activity.getString(R.string.at_msg_max_nr_of_instances_reached)) != null);
        assertEquals(2, AttendanceDatabase.countInstancesForEvent(event));

        // latest first: the instance moved to 2024 is the second row
        assertEquals(id, list.getAdapter().getItemId(1));
        // Deleting removes the row, the instance and its attendance; Ann's attendance on the other
        // instance is the one row left.
        activity.onContextItemSelected(rowItem(R.id.delete_instance, 1, id));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(null, AttendanceDatabase.getInstance(id));
        assertEquals(0, AttendanceDatabase.getAttendanceForInstance(id).size());
        assertEquals(1, AttendanceDatabase.getAllAttendance().size());
    }
}
