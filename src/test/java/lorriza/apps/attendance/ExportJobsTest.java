/*
 * Drives the attendance export screens under Robolectric and checks the Excel files they produce.
 * The setup builds one event with three participants and two instances. Each test clicks an export
 * button, runs the ActivityExportFile that the click starts and waits for it to finish. It then
 * opens the .xls file offered in that screen's share chooser with Apache POI and checks cells by
 * row and column against the statuses, dates and contact details set up here. Each
 * getNextStartedActivity call consumes one started intent, so the helpers must read intents in the
 * order the clicks produced them.
 */
package lorriza.apps.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.dorvarex.defaults.FileNameUtils;
import com.dorvarex.defaults.date.DateFormatter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.Participation;

/**
 * The exports of an event with three participants (Ann app-local, Bob and Cleo device contacts)
 * and two instances: "recent" a month ago and "old" fourteen months ago.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {

    private Context ctx;
    /**
     * Row ids of the event and its two instances, set in the setup; tests compare them against
     * list item ids and pass them to the attendance calls.
     */
    private long event, recent, old;
    /**
     * Both dates are relative to today, so the recent instance always falls inside the six-month
     * and last-year windows and the old one only in the all-dates exports. Expected sheet names
     * and header cells are built from these same fields.
     */
    private final LocalDate recentDate = new LocalDate().minusMonths(1), oldDate = new LocalDate().minusMonths(14);
    /**
     * Localized status texts read from the app's resources, so assertions do not depend on the
     * wording of any locale.
     */
    private String in, out, sick, unknown;

    @Before
    public void eventWithParticipantsAndInstances() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots in a static cache, while each test gets new storage folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Registers the test contacts provider under the contacts authority, so the contacts that
        // TestContacts adds are the ones the export reads. Bob's organization, email and phone
        // reach the sheet only through this provider.
        Robolectric.setupContentProvider(host.ContactsProvider.class, "com.android.contacts");
        // Constructed only for its effect; the object is dropped, and every later call goes
        // through static AttendanceDatabase methods.
        new AttendanceDatabase(ctx);
        event = AttendanceDatabase.createEvent("Choir", 0);
        recent = AttendanceDatabase.createInstance(event, recentDate.toLocalDateTime(new LocalTime(18, 0)));
        old = AttendanceDatabase.createInstance(event, oldDate.toLocalDateTime(new LocalTime(18, 0)));
        long bobContact = TestContacts.add(ctx, "Bob", "bob@example.org", "555");
        TestContacts.addOrganization(ctx, bobContact, "Acme", "Chef");
        long ann = AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Ann", "alto",
                "ann@example.org", "Coach", "Club", "123", "");
        long bob = AttendanceDatabase.addParticipation(event, bobContact, "Bob", "", "", "", "", "", "");
        // Cleo's contact has no email or phone, which covers a participant exported without
        // contact details.
        long cleo = AttendanceDatabase.addParticipation(event, TestContacts.add(ctx, "Cleo", null, null), "Cleo", "", "", "", "", "", "");
        // The assertions read these codes as 1 for the in text, 2 for out, 4 for sick and 3 for
        // unknown. Bob is marked late on the recent instance only.
        status(ann, recent, 1, false);
        status(ann, old, 1, false);
        status(bob, recent, 2, true);
        status(bob, old, 1, false);
        status(cleo, recent, 4, false);
        status(cleo, old, 3, false);
        in = ctx.getString(R.string.at_text_status_in);
        out = ctx.getString(R.string.at_text_status_out);
        sick = ctx.getString(R.string.at_text_status_sick);
        unknown = ctx.getString(R.string.at_text_status_unknown);
    }

    /**
     * Changes an attendance row that already exists for the pair rather than inserting one: it
     * reads the row, sets status and late flag, and writes it back through updateAttendance.
     */
    private static void status(long participation, long instance, int status, boolean late) {
        Attendance a = AttendanceDatabase.getAttendanceForInstanceAndParticipant(participation, instance);
        a.setStatus(status);
        a.setIsLate(late);
        AttendanceDatabase.updateAttendance(a);
    }

    @Test
    public void eventOverviewForAllDatesAndForAPickedPeriod() throws Exception {
        ActivityMetricsAndExport activity = exportTab();
        Workbook wb = export(activity, R.id.ButtonEventOverviewAll, "Export_Choir_event");
        Sheet s = wb.getSheetAt(0);
        assertEquals(1, wb.getNumberOfSheets());
        assertEquals("Choir", s.getSheetName());
        // Row 1 is the header: the event name sits in column 1 and the instance dates run from
        // column 4, oldest first.
        assertEquals("Choir", text(s, 1, 1));
        assertEquals(oldDate.toString(), text(s, 1, 4));
        assertEquals(recentDate.toString(), text(s, 1, 5));
        // Participants fill rows 6 to 8 in the order Ann, Bob, Cleo. Column 0 joins name, the two
        // work fields, and email with phone on three lines.
        assertEquals("Ann\nCoach, Club\nann@example.org, 123", text(s, 6, 0));
        assertEquals("Bob\nChef, Acme\nbob@example.org, 555", text(s, 7, 0));
        // Column 5 is the recent instance: Ann's 1 gives in, Bob's 2 gives out and Cleo's 4 gives
        // sick. The concatenation checks all three cells in one assertion.
        assertEquals(in + out + sick, text(s, 6, 5) + text(s, 7, 5) + text(s, 8, 5));
        // Cleo's status 3 on the old instance, in column 4, reads as unknown.
        assertEquals(unknown, text(s, 8, 4));

        // the period picker opens on the last six months: only the recent instance
        activity.findViewById(R.id.ButtonEventOverviewSelectedPeriod).performClick();
        idle();
        // The picker is found by its fragment tag; the idle() before it lets the click's fragment
        // transaction commit.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // Confirms the default range unchanged, so only the instance a month back falls inside it.
        picker.getDialog().findViewById(R.id.buttonOk).performClick();
        s = run(shadowOf(activity).getNextStartedActivity(), "Export_Choir_event").getSheetAt(0);
        assertEquals(recentDate.toString(), text(s, 1, 4));
        // With one instance in range, the recent date moves to column 4 and column 5 of the header
        // row stays empty.
        assertNull(s.getRow(1).getCell(5));
        // Bob's out status on the recent instance now sits in column 4.
        assertEquals(out, text(s, 7, 4));

        // the screen turns during an export: the new screen takes it over and starts no second one
        activity.findViewById(R.id.ButtonEventOverviewAll).performClick();
        List<Runnable> background = new ArrayList<>();
        // From here on, AsyncTasks are queued in this list instead of running. The export
        // therefore stays in progress while the activity is recreated, and the list size shows how
        // many exports were started.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<ActivityExportFile> turning = Robolectric.buildActivity(ActivityExportFile.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // recreate destroys the activity and builds a new one from the same intent; turning.get()
        // returns the new instance afterwards.
        turning.recreate();
        // Exactly one queued task shows that the recreated screen kept the running export rather
        // than starting another.
        assertEquals(1, background.size());
        // Runs the queued export by hand on this thread. Its results still arrive through
        // main-looper messages, which waitUntilFinished drives.
        background.get(0).run();
        waitUntilFinished(turning.get());
        assertEquals("Choir", shared(turning.get(), "Export_Choir_event").getSheetAt(0).getSheetName());
    }

    @Test
    public void instancesOverviewForAllDatesAndTheLastYear() throws Exception {
        ActivityMetricsAndExport activity = exportTab();
        Workbook wb = export(activity, R.id.ButtonInstancesOverviewAll, "Export_Choir_instances");
        // One summary sheet, plus one sheet for each instance.
        assertEquals(3, wb.getNumberOfSheets());
        assertEquals(ctx.getString(R.string.text_summary), wb.getSheetName(0));
        Sheet summary = wb.getSheetAt(0);
        assertEquals(ctx.getString(R.string.text_summary) + " Choir", text(summary, 0, 1));
        // In the summary, row 4 column 2 holds 2 and row 5 holds 3, matching two instances and
        // three participants. The last-year export below drops the first value to 1.
        assertEquals(2, summary.getRow(4).getCell(2).getNumericCellValue(), 0);
        assertEquals(3, summary.getRow(5).getCell(2).getNumericCellValue(), 0);
        // Bob: one in, one out, late once
        assertEquals("Bob", text(summary, 9, 0));
        assertEquals(1, summary.getRow(9).getCell(2).getNumericCellValue(), 0);
        // Bob's two instances split one in and one out, giving 0.5 in column 5; column 11 holds
        // his single late mark.
        assertEquals(0.5, summary.getRow(9).getCell(5).getNumericCellValue(), 0);
        assertEquals(1, summary.getRow(9).getCell(11).getNumericCellValue(), 0);
        assertEquals(1.0, summary.getRow(8).getCell(3).getNumericCellValue(), 0);
        Sheet first = wb.getSheetAt(1);
        // Instance sheets follow the summary oldest first and are named by the formatted date,
        // made safe for use as a sheet name.
        assertEquals(sheetName(oldDate), first.getSheetName());
        assertEquals(sheetName(recentDate), wb.getSheetName(2));
        Sheet recentSheet = wb.getSheetAt(2);
        // On the recent instance each of in, out and sick holds one of the three participants, so
        // a count reads 1 and a share reads 1/3. The tolerance absorbs rounding of 1/3.
        assertEquals(1, recentSheet.getRow(3).getCell(3).getNumericCellValue(), 0);
        assertEquals(1.0 / 3, recentSheet.getRow(4).getCell(4).getNumericCellValue(), 1e-9);
        // Bob's row 9 carries marks in column 3 for out and column 7 for late; Cleo's row 10
        // carries a mark in column 4 for sick.
        assertEquals("X", text(recentSheet, 9, 3));
        assertEquals("X", text(recentSheet, 9, 7));
        assertEquals("X", text(recentSheet, 10, 4));

        // The last-year export leaves out the instance fourteen months back.
        wb = export(activity, R.id.ButtonInstancesOverviewLastYear, "Export_Choir_instances");
        assertEquals(2, wb.getNumberOfSheets());
        assertEquals(sheetName(recentDate), wb.getSheetName(1));
        assertEquals(1, wb.getSheetAt(0).getRow(4).getCell(2).getNumericCellValue(), 0);
        // Only the recent instance is left, and Bob was out on it, so his value in column 5 rises
        // from 0.5 to 1.0.
        assertEquals(1.0, wb.getSheetAt(0).getRow(9).getCell(5).getNumericCellValue(), 0);
    }

    @Test
    public void participantDetailsForAllDatesAndTheLastYear() throws Exception {
        ActivityMetricsAndExport activity = exportTab();
        Workbook wb = export(activity, R.id.buttonParticipantDetailsAll, "Export_Choir_participants");
        // One sheet after the first for each participant, named by the participant and ordered
        // Ann, Bob, Cleo.
        assertEquals(4, wb.getNumberOfSheets());
        assertEquals("Ann", wb.getSheetName(1));
        assertEquals("Cleo", wb.getSheetName(3));
        Sheet bob = wb.getSheet("Bob");
        assertEquals("Bob", text(bob, 0, 1));
        assertEquals(1, bob.getRow(3).getCell(2).getNumericCellValue(), 0);
        // From his two instances, Bob's sheet shows one in and a share of 0.5. Instance rows start
        // at row 8, oldest first, with X marks in the status and late columns.
        assertEquals(0.5, bob.getRow(4).getCell(3).getNumericCellValue(), 0);
        assertEquals(sheetName(oldDate), text(bob, 8, 0));
        assertEquals("X", text(bob, 8, 2));
        assertEquals("X", text(bob, 9, 3));
        assertEquals("X", text(bob, 9, 7));
        // Ann's note text "alto" appears in her own sheet.
        assertEquals("alto", text(wb.getSheet("Ann"), 5, 2));

        wb = export(activity, R.id.buttonParticipantDetailsLastYear, "Export_Choir_participants");
        Sheet cleo = wb.getSheet("Cleo");
        // Within the last year Cleo's only instance was sick, so her share is 1.0. Row 9 is absent
        // because no second instance row follows.
        assertEquals(1.0, cleo.getRow(4).getCell(4).getNumericCellValue(), 0);
        assertEquals(sheetName(recentDate), text(cleo, 8, 0));
        assertNull(cleo.getRow(9));
    }

    @Test
    public void oneInstanceFromManageInstances() throws Exception {
        Intent intent = new Intent(ctx, ActivityManageInstances.class).putExtra("event_id", event)
                .putExtra("adfree", true).putExtra("max_instances", 10);
        ActivityManageInstances activity = Robolectric.buildActivity(ActivityManageInstances.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        long end = System.currentTimeMillis() + 5000;
        // The list fills asynchronously, so the main looper is pumped every 10 ms for up to five
        // seconds until both instances are listed.
        while (list.getAdapter() == null || list.getAdapter().getCount() < 2) {
            idle();
            assertTrue("instances not listed", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // The row order is not assumed: whichever position holds the recent instance's id is used.
        int position = list.getAdapter().getItemId(0) == recent ? 0 : 1;
        // Context menu info for that row, built without a view; the activity reads position and id
        // from it.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, recent);
        // getMenuInfo is overridden so that onContextItemSelected sees the row info above, as it
        // would after a long press.
        MenuItem item = new RoboMenuItem(R.id.export_instance) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        activity.onContextItemSelected(item);
        waitUntilFinished(activity);
        // The single-instance file name joins the event name, the formatted date and
        // LocalDate.toString, which Joda gives as yyyy-MM-dd.
        Workbook wb = shared(activity, "Choir_" + sheetName(recentDate) + "_" + recentDate);
        assertEquals(1, wb.getNumberOfSheets());
        Sheet s = wb.getSheetAt(0);
        assertEquals(sheetName(recentDate), s.getSheetName());
        assertEquals(sheetName(recentDate), text(s, 0, 1));
        // Row 2 column 2 shows Ann's in text. The X marks in rows 8 to 10 step across columns 2, 3
        // and 4 for Ann in, Bob out and Cleo sick.
        assertEquals(in, text(s, 2, 2));
        assertEquals(1, s.getRow(3).getCell(2).getNumericCellValue(), 0);
        assertEquals("X", text(s, 8, 2));
        assertEquals("X", text(s, 9, 3));
        assertEquals("X", text(s, 10, 4));
    }

    @Test
    public void emptyPeriodShowsNoInstancesMessage() throws Exception {
        ActivityMetricsAndExport activity = exportTab();
        activity.findViewById(R.id.ButtonInstancesOverviewSelectedPeriod).performClick();
        idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // A range starting two weeks back leaves the month-old instance before its start, so no
        // instance falls inside it.
        LocalDate start = new LocalDate().minusWeeks(2);
        ((DatePicker) picker.getDialog().findViewById(R.id.datePickerStart))
                .updateDate(start.getYear(), start.getMonthOfYear() - 1, start.getDayOfMonth());
        picker.getDialog().findViewById(R.id.buttonOk).performClick();
        idle();
        // An empty range ends with a toast and never starts the export screen.
        assertEquals(ctx.getString(R.string.at_msg_no_instances_in_period), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- helpers

    private ActivityMetricsAndExport exportTab() {
        ActivityMetricsAndExport activity = Robolectric.setupActivity(ActivityMetricsAndExport.class);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        return activity;
    }

    /** Clicks an export button and runs the ActivityExportFile it starts. */
    private Workbook export(ActivityMetricsAndExport activity, int button, String fileName) throws Exception {
        activity.findViewById(button).performClick();
        return run(shadowOf(activity).getNextStartedActivity(), fileName);
    }

    private Workbook run(Intent started, String fileName) throws Exception {
        // Checks that the click started the export screen and no other activity.
        assertEquals(ActivityExportFile.class.getName(), started.getComponent().getClassName());
        ActivityExportFile export = Robolectric.buildActivity(ActivityExportFile.class, started).setup().get();
        // The wait ends once ActivityExportFile has finished itself; the chooser it started is
        // then read by shared.
        waitUntilFinished(export);
        return shared(export, fileName);
    }

    /** The file offered in the share chooser: the named .xls in the export folder, by its FileProvider URI. */
    private Workbook shared(android.app.Activity activity, String fileName) throws Exception {
        // The export's next started activity must be a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // This grant flag gives the receiving app read access to the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("lorriza.apps.attendance.provider", uri.getAuthority());
        // The expected file is recomputed with FileNameUtils. Matching its FileProvider URI
        // against the shared one ties the shared stream to this file.
        File file = FileNameUtils.getOutputFile(ctx, fileName, "xls");
        assertEquals(FileProvider.getUriForFile(ctx, "lorriza.apps.attendance.provider", file), uri);
        try (InputStream is = new FileInputStream(file)) {
            // HSSFWorkbook reads the binary .xls format; try-with-resources closes the stream once
            // the workbook has been read.
            return new HSSFWorkbook(is);
        }
    }

    private static void waitUntilFinished(android.app.Activity activity) throws InterruptedException {
        // Pumps the main looper and sleeps 10 ms per round, failing after 20 seconds. The sleep
        // gives export work on other threads time to post its results.
        long end = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing()) {
            idle();
            assertTrue("export timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static void idle() {
        // Runs every main-looper task due now, which delivers posted results and fragment
        // transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String sheetName(LocalDate date) {
        // Expected sheet name for a date: the app's date format, then WorkbookUtil replaces
        // characters a sheet name may not hold and caps its length.
        return WorkbookUtil.createSafeSheetName(DateFormatter.formatDate(ctx, date.toDate()));
    }

    private static String text(Sheet s, int row, int col) {
        Row r = s.getRow(row);
        // Returns null for a missing row or cell so that absence can be asserted.
        // getStringCellValue throws on a numeric cell, so this helper suits text cells only.
        return r == null || r.getCell(col) == null ? null : r.getCell(col).getStringCellValue();
    }
}
