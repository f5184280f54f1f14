/*
 * Drives the attendance register screen over one event with one instance and two app-local
 * participants. Clicks on the first row's status buttons, late checkbox and note button are
 * written to the database, and each write is read back through of(). Because the writes land
 * asynchronously, each check polls with waitFor. The test then covers instance notes set from the
 * menu, the search box filtering by name or company, the minimalistic row, and an unknown instance
 * id that closes the screen.
 */
package lorriza.apps.attendance;

import static lorriza.apps.attendance.EventJobsTest.confirm;
import static lorriza.apps.attendance.EventJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.Participation;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class AttendanceJobsTest {

    /**
     * Takes the participation first and the instance second, in the same order as the database
     * call.
     */
    private static Attendance of(long participation, long instance) {
        return AttendanceDatabase.getAttendanceForInstanceAndParticipant(participation, instance);
    }

    @Test
    public void registerStatusLateClearNotesSearch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        new AttendanceDatabase(ctx);
        long event = AttendanceDatabase.createEvent("Choir", 5);
        final long instance = AttendanceDatabase.createInstance(event, new LocalDateTime(2024, 3, 15, 19, 0));
        final long ann = AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Ann", "", "", "", "Acme", "", "");
        final long bob = AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Bob", "", "", "", "", "", "");
        // The instance id extra picks which instance the list shows. The same intent is reused at
        // the end with an id that matches no instance.
        Intent intent = new Intent(ctx, ActivityRegisterAttendance.class)
                .putExtra("registerattendance.instanceid", instance).putExtra("adfree", true).putExtra("max_instance", 5);
        ActivityRegisterAttendance activity = Robolectric.buildActivity(ActivityRegisterAttendance.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.radio0).performClick();
        waitFor(() -> of(ann, instance).getStatus() == Attendance.STATUS_IN);
        row.findViewById(R.id.checkBoxIsLate).performClick();
        waitFor(() -> of(ann, instance).getIsLate());
        // Switching the row to out must also clear the late flag, so both conditions are polled
        // together.
        row.findViewById(R.id.radio1).performClick();
        waitFor(() -> of(ann, instance).getStatus() == Attendance.STATUS_OUT && !of(ann, instance).getIsLate());
        // A long press on the out button sets the status back to not set.
        row.findViewById(R.id.radio1).performLongClick();
        waitFor(() -> of(ann, instance).getStatus() == Attendance.STATUS_NOT_SET);

        row.findViewById(R.id.imageButtonNote).performClick();
        confirm("ill", R.id.edit_text_id);
        waitFor(() -> "ill".equals(of(ann, instance).getNote()));

        shadowOf(activity).clickMenuItem(R.id.edit_notes);
        confirm("Concert rehearsal", R.id.edit_text_id);
        // No polling is needed here, because confirm already idles the main looper after pressing
        // OK.
        assertEquals("Concert rehearsal", AttendanceDatabase.getInstance(instance).getNotes());

        EditText search = activity.findViewById(R.id.search_box);
        search.setText("Bo");
        // The prefix matches only the second participant's name, and the company text set on the
        // first participant matches only that one, so each search leaves a single row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(bob, ((Attendance) list.getAdapter().getItem(0)).getParticipantId());
        search.setText("Acme");
        assertEquals(ann, ((Attendance) list.getAdapter().getItem(0)).getParticipantId());
        assertEquals(1, list.getAdapter().getCount());
        search.setText("");
        assertEquals(2, list.getAdapter().getCount());

        // a record whose participant is gone is left out of a search
        AttendanceDatabase.insertAttendanceRecord(instance, 999, Attendance.STATUS_NOT_SET);
        search.setText("Bo");
        assertEquals(1, list.getAdapter().getCount());

        // the minimalistic row has no late checkbox
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("minimalistic_view", true).apply();
        // The search still holds the second participant's prefix, so position 0 is that
        // participant, and a fresh row view is built under the new preference.
        row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.radio0).performClick();
        waitFor(() -> of(bob, instance).getStatus() == Attendance.STATUS_IN);

        // an instance that is gone closes the screen
        intent.putExtra("registerattendance.instanceid", 999L);
        // Only create is run: the screen must already be finishing when its instance cannot be
        // found.
        assertTrue(Robolectric.buildActivity(ActivityRegisterAttendance.class, intent).create().get().isFinishing());
    }
}
