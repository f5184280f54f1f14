/*
 * Drives the attendance metrics through Robolectric against a real database and checks the texts
 * the screens show. Participants must be added before instance() is called, because an instance
 * gets one unset record for each participation that exists at that moment; set() then overwrites
 * single records. open() clicks a menu button, accepts the period dialog when asked, and builds
 * whatever activity the resulting intent names, so one path serves the participant, graph and
 * number screens. The last test checks that the documentation tabs and the pager stay in step in
 * both directions.
 */
package lorriza.apps.attendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lorriza.apps.attendance.adapters.MetricsLoader;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.fragments.QuickStartFragment;
import lorriza.apps.attendance.fragments.TermsOfUseFragment;
import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.Participation;
import lorriza.apps.attendance.util.LocalDateStrings;

@RunWith(RobolectricTestRunner.class)
public class MetricsJobsTest {

    private Context ctx;
    /**
     * Id of the event every helper adds to; a fresh one is created before each test.
     */
    private long event;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Only the construction matters: the instance is dropped, and every later database call in
        // this class is static.
        new AttendanceDatabase(ctx);
        event = AttendanceDatabase.createEvent("Choir", 6);
    }

    private long participant(String name) {
        // Every participant is app-local with all detail strings empty, so the rows differ only by
        // name.
        return AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, name, "", "", "", "", "", "");
    }

    /** An instance on that day with an unset record for every participant. */
    private long instance(LocalDate day) {
        // The time is fixed at noon; only the day varies between the instances these tests create.
        long instance = AttendanceDatabase.createInstance(event, day.toLocalDateTime(new LocalTime(12, 0)));
        // Records go only to participations that exist now; a participant added later would have
        // no record for this instance and would count nothing in it.
        for (Participation participation : AttendanceDatabase.getParticipationsForEvent(event)) {
            AttendanceDatabase.insertAttendanceRecord(instance, participation.getId(), Attendance.STATUS_NOT_SET);
        }
        return instance;
    }

    private static void set(long participation, long instance, int status) {
        // Reads the existing record, changes its status and writes it back, so the record must
        // already exist, as instance() ensures for participants created before it.
        Attendance attendance = AttendanceDatabase.getAttendanceForInstanceAndParticipant(participation, instance);
        attendance.setStatus(status);
        AttendanceDatabase.updateAttendance(attendance);
    }

    /** Texts of a metrics row: name, then in, out, sick, unknown, not set ("-" when hidden). */
    private static String row(ListAdapter adapter, int position, ListView parent) {
        // Passing null asks the adapter for a new row view rather than a recycled one.
        View view = adapter.getView(position, null, parent);
        StringBuilder text = new StringBuilder(((TextView) view.findViewById(R.id.textViewMetricsName)).getText());
        for (int id : new int[]{R.id.textViewMetricsIn, R.id.textViewMetricsOut, R.id.textViewMetricsSick,
                R.id.textViewMetricsUnknown, R.id.textViewMetricsNotSet}) {
            TextView value = view.findViewById(id);
            String shown = value.getText().toString();
            // A visible value carries a label ending in ': ', so only the text after the colon and
            // its space is kept, e.g. ': 2' gives '2'; a hidden field becomes '-'.
            text.append('|').append(value.getVisibility() == View.VISIBLE ? shown.substring(shown.indexOf(':') + 2) : "-");
        }
        return text.toString();
    }

    private static void idle() {
        // Runs every task waiting on the paused main looper; clicks and fragment commits leave
        // posted work that has not run when they return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the metrics menu tab and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    private Activity open(ActivityMetricsAndExport menu, int button, boolean period) throws Exception {
        // The click posts the dialog or the activity start, and idling lets that happen before the
        // fragment lookup below.
        menu.findViewById(button).performClick();
        idle();
        if (period) {
            // Period buttons show a dialog fragment tagged "dialog"; pressing its OK keeps the
            // dates it opened with.
            DialogFragment picker = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("dialog");
            picker.getDialog().findViewById(R.id.buttonOk).performClick();
            idle();
        }
        // The intent the menu tried to start carries the event id and, for period screens only, a
        // start date; both are checked before the screen is built from it.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(event, intent.getLongExtra("sel_event_param", -1));
        assertEquals(period, intent.hasExtra("start_date_parameter"));
        // The class comes from the intent's component, so this one helper builds any of the three
        // metrics screens; the cast is what the unchecked warning refers to.
        Activity screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        idle();
        return screen;
    }

    private static String participantRows(Activity screen, boolean percents) {
        // The participant screen holds one fragment per mode, told apart by the PERCENTS_MODE
        // argument; the first whose flag matches is read.
        for (Fragment fragment : ((ActivityDisplayParticipantMetrics) screen).getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getBoolean("PERCENTS_MODE") == percents) {
                ListFragment list = (ListFragment) fragment;
                StringBuilder rows = new StringBuilder();
                for (int i = 0; i < list.getListAdapter().getCount(); i++) rows.append(row(list.getListAdapter(), i, list.getListView())).append(';');
                return rows.toString();
            }
        }
        // Reached only when no fragment has that mode; the null then fails the comparison in the
        // calling assertion.
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void metricsScreensForAllDatesAndForAPickedPeriod() throws Exception {
        long ann = participant("Ann");
        long bob = participant("Bob");
        LocalDate recent = new LocalDate().minusMonths(1);
        LocalDate old = new LocalDate().minusYears(2);
        // stored out of date order: recent, two years back, one year back
        long recentId = instance(recent);
        long oldId = instance(old);
        // This instance keeps only unset records, so it adds to the not-set counts and the
        // instance list but to no other figure.
        instance(new LocalDate().minusYears(1));
        set(ann, recentId, Attendance.STATUS_IN);
        set(bob, recentId, Attendance.STATUS_OUT);
        set(ann, oldId, Attendance.STATUS_IN);
        ActivityMetricsAndExport menu = Robolectric.buildActivity(ActivityMetricsAndExport.class).setup().get();
        idle();

        Activity participants = open(menu, R.id.buttonParticipantMetricsAll, false);
        // Overall the first participant has IN at two instances and an unset record at the third;
        // the second has OUT once and two unset records, giving 2|0|0|0|1 and 0|1|0|0|2.
        assertEquals("Ann|2|0|0|0|1;Bob|0|1|0|0|2;", participantRows(participants, false));
        // Shares leave unset records out of the base: 2 of 2 and 1 of 1 both give 100%, and the
        // not-set column is hidden.
        assertEquals("Ann|100%|0%|0%|0%|-;Bob|0%|100%|0%|0%|-;", participantRows(participants, true));
        Activity graph = open(menu, R.id.buttonMetricsAll, false);
        // The graph divides by all six records, unset ones included: 2 IN give 33.3%, 1 OUT gives
        // 16.7% and 3 unset give 50%.
        assertEquals("33.3%", text(graph, R.id.TextViewPerc1));
        assertEquals("16.7%", text(graph, R.id.TextViewPerc2));
        assertEquals("50%", text(graph, R.id.TextViewPerc5));
        Activity numbers = open(menu, R.id.buttonNumberMetricsAll, false);
        assertEquals("2", text(numbers, R.id.TextViewCompany));
        // 0.67 is two divided by three shown to two decimals, and the list below has one row for
        // each of the three instances.
        assertEquals("0.67", text(numbers, R.id.TextView04));
        assertEquals(3, ((ListView) numbers.findViewById(android.R.id.list)).getAdapter().getCount());

        // the period picker starts six months back and ends today: only the recent instance
        participants = open(menu, R.id.buttonParticipantSelectedPeriod, true);
        // Only the recent instance falls in the period, so each participant has one set record and
        // none unset.
        assertEquals("Ann|1|0|0|0|0;Bob|0|1|0|0|0;", participantRows(participants, false));
        graph = open(menu, R.id.ButtonMetricsSelectedPeriod, true);
        // The period holds two records, one of them IN, giving 50%, and with none unset the
        // not-set share is 0%.
        assertEquals("50%", text(graph, R.id.TextViewPerc1));
        assertEquals("0%", text(graph, R.id.TextViewPerc5));
        numbers = open(menu, R.id.buttonNumberMetricsSelectedPeriod, true);
        assertEquals("1", text(numbers, R.id.TextViewCompany));
        assertEquals(1, ((ListView) numbers.findViewById(android.R.id.list)).getAdapter().getCount());

        // with the end moved a week on, the start can pass the first end; a period without instances shows 0%
        menu.findViewById(R.id.ButtonMetricsSelectedPeriod).performClick();
        idle();
        // The same dialog fragment appears again; its Dialog is needed to reach the date pickers
        // inside it.
        Dialog dialog = ((DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        LocalDate start = new LocalDate().plusDays(1), end = new LocalDate().plusDays(7);
        // The end is moved before the start, so tomorrow never lies after the end in force when
        // the start changes; DatePicker months count from 0 and Joda months from 1, hence the
        // minus one.
        dialog.findViewById(R.id.buttonEndDate).performClick();
        ((DatePicker) dialog.findViewById(R.id.datePickerEnd)).updateDate(end.getYear(), end.getMonthOfYear() - 1, end.getDayOfMonth());
        dialog.findViewById(R.id.buttonStartDate).performClick();
        ((DatePicker) dialog.findViewById(R.id.datePickerStart)).updateDate(start.getYear(), start.getMonthOfYear() - 1, start.getDayOfMonth());
        dialog.findViewById(R.id.buttonOk).performClick();
        idle();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // The start parsed back from the intent is tomorrow, so the later start was accepted.
        assertEquals(start, LocalDateStrings.parse(intent.getStringExtra("start_date_parameter")));
        graph = Robolectric.buildActivity(ActivityDisplayAttendanceGraphMetrics.class, intent).setup().get();
        // No instance lies between tomorrow and a week ahead, and such an empty period shows 0%
        // for IN.
        assertEquals("0%", text(graph, R.id.TextViewPerc1));
    }

    @Test
    public void countsAndSharesLeaveOutRecordsWithoutStatus() {
        long ann = participant("Ann");
        long bob = participant("Bob");
        // A third participant gets only unset records, which tests shares when nothing is left to
        // divide by.
        participant("Cy");
        LocalDate start = new LocalDate(2024, 1, 1);
        LocalDate end = new LocalDate(2024, 1, 31);
        // Six instances: four inside the start and end bounds, counting both bound days, one a day
        // after the end and one a day before the start.
        long first = instance(start);
        long tenth = instance(new LocalDate(2024, 1, 10));
        long twentieth = instance(new LocalDate(2024, 1, 20));
        long last = instance(end);
        long after = instance(end.plusDays(1));
        long before = instance(start.minusDays(1));
        set(ann, first, Attendance.STATUS_IN);
        set(ann, last, Attendance.STATUS_IN);
        set(ann, tenth, Attendance.STATUS_OUT);
        set(ann, after, Attendance.STATUS_SICK);
        set(bob, before, Attendance.STATUS_UNKNOWN);
        set(bob, twentieth, Attendance.STATUS_SICK);
        // A plain activity gives the adapters a context and the row views a parent; no app screen
        // is needed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView parent = new ListView(activity);

        MetricsLoader totals = new MetricsLoader(activity, event, false);
        // Totals include every instance: IN at the first and last day, OUT on the tenth, SICK
        // after the end, and two unset records give 2|1|1|0|2.
        assertEquals("Ann|2|1|1|0|2", row(totals, 0, parent));
        // UNKNOWN before the start and SICK on the twentieth leave four of the six records unset.
        assertEquals("Bob|0|0|1|1|4", row(totals, 1, parent));
        assertEquals("Cy|0|0|0|0|6", row(totals, 2, parent));
        MetricsLoader shares = new MetricsLoader(activity, event, true);
        // Shares count only the four set records: 2 of 4 IN is 50%, while 1 of 4 OUT and 1 of 4
        // SICK are 25% each.
        assertEquals("Ann|50%|25%|25%|0%|-", row(shares, 0, parent));
        // With every record unset, each share still shows as 0% and the row stays in the list.
        assertEquals("Cy|0%|0%|0%|0%|-", row(shares, 2, parent));
        // both bounds of a period belong to it
        MetricsLoader january = new MetricsLoader(activity, event, true, start, end);
        // Inside the bounds the first participant has IN, OUT, unset and IN, so 2 of 3 set records
        // give 66.7% and 1 of 3 gives 33.3%; the SICK after the end drops out.
        assertEquals("Ann|66.7%|33.3%|0%|0%|-", row(january, 0, parent));
        // The UNKNOWN before the start drops out, leaving the one SICK record as 100%.
        assertEquals("Bob|0%|0%|100%|0%|-", row(january, 1, parent));
        // The period filters instances, not participants: all three rows remain.
        assertEquals(3, january.getCount());
    }

    @Test
    public void documentationTabsFollowThePager() {
        ActivityReadDocumentation activity = Robolectric.buildActivity(ActivityReadDocumentation.class).setup().get();
        idle();
        ActionBar bar = activity.getSupportActionBar();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The documentation screen has three tabs and loads the quick start page first.
        assertEquals(3, bar.getTabCount());
        assertEquals("https://help-pages.example/p/quickstart.html", url(activity, QuickStartFragment.class));

        // Selecting tab 2 must move the pager to page 2, whose fragment then reports the terms
        // page as loaded.
        bar.setSelectedNavigationItem(2);
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("https://help-pages.example/p/terms-of-use-and-copyright.html", url(activity, TermsOfUseFragment.class));
        // The reverse direction: moving the pager must move the selected tab.
        pager.setCurrentItem(1);
        idle();
        assertEquals(1, bar.getSelectedNavigationIndex());
    }

    private static String url(ActivityReadDocumentation activity, Class<?> page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                // Reads the URL that Robolectric recorded as last loaded by the page's WebView; if
                // no fragment of that class exists, the method ends with null.
                return shadowOf((WebView) fragment.getView().findViewById(R.id.webView1)).getLastLoadedUrl();
            }
        }
        return null;
    }
}
