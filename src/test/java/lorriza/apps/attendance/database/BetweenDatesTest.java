/*
 * Checks that AttendanceDatabase's between-dates queries include both bound days. Five instances
 * fall before, on and after the bounds, and the test compares the day numbers of what each query
 * returns.
 */
package lorriza.apps.attendance.database;

import static org.junit.Assert.assertEquals;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.Instance;

@RunWith(RobolectricTestRunner.class)
public class BetweenDatesTest {

    @Test
    public void instancesAndAttendanceBetweenIncludeBothBounds() {
        new AttendanceDatabase(RuntimeEnvironment.getApplication());
        long event = AttendanceDatabase.createEvent("Choir", 19);
        // before, on the start, between, on the end, after
        int[] days = {1, 5, 10, 20, 25};
        // Instances are created latest first. A result in date order therefore shows the query
        // sorts, rather than following insertion order.
        for (int i = days.length - 1; i >= 0; i--) {
            AttendanceDatabase.createInstance(event, new LocalDateTime(2024, 3, days[i], 18, 30));
        }
        // No attendance is recorded here. The test expects the new participant to have attendance
        // rows for the instances already on the event.
        long participant = AttendanceDatabase.addParticipation(event, -1, "Ann", "", "", "", "", "", null);
        LocalDate start = new LocalDate(2024, 3, 5), end = new LocalDate(2024, 3, 20);

        List<Integer> found = new ArrayList<>();
        for (Instance instance : AttendanceDatabase.getInstancesForEventBetween(event, start, end)) {
            found.add(instance.getLocalDate().getDayOfMonth());
        }
        assertEquals(List.of(5, 10, 20), found);

        List<Integer> attended = new ArrayList<>();
        for (Attendance attendance : AttendanceDatabase.getAttendanceForParticipantBetween(participant, start, end)) {
            attended.add(AttendanceDatabase.getInstance(attendance.getInstanceId()).getLocalDate().getDayOfMonth());
        }
        // The attendance order is not asserted, so day numbers are sorted before comparing.
        attended.sort(null);
        assertEquals(List.of(5, 10, 20), attended);
        // A null start is expected to give no rows at all, not an open-ended range.
        assertEquals(0, AttendanceDatabase.getAttendanceForParticipantBetween(participant, null, end).size());
    }
}
