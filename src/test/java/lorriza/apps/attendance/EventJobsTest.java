/*
 * Covers the event list screens and the event spinner adapter, and holds helpers that the other
 * tests import. waitFor polls a condition while draining the main looper, rowItem builds a
 * context-menu item as a long press supplies it, confirm fills and accepts the latest dialog, and
 * findText searches a view tree for an exact text. The tests create, rename, clone and delete
 * events under a two-event limit, filter the pick list and open the instances screen, and check
 * the adapter's four sort modes and its name filter.
 */
package lorriza.apps.attendance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import lorriza.apps.attendance.adapters.EventSpinnerAdapter;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Event;
import lorriza.apps.attendance.models.Participation;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class EventJobsTest {

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Opened before each test, so every test creates the events it needs in an empty database.
        new AttendanceDatabase(ctx);
    }

    /**
     * Each pass drains the main looper first, so posted callbacks run, then checks the condition;
     * the condition is checked before the deadline, so success on the last pass still counts.
     * Between passes it sleeps 10 ms so background work can finish, and after five seconds it
     * fails with "timed out" instead of hanging.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** A context-menu item as a long-press on a list row delivers it. */
    static MenuItem rowItem(int id, int position, long rowId) {
        // Only the position and row id are carried; the target view is null.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, rowId);
        // The anonymous subclass makes getMenuInfo return this info, so onContextItemSelected sees
        // which row was long-pressed.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** Fills the dialog's field (unless text is null) and presses its OK button. */
    static void confirm(String text, int fieldId) {
        // Always acts on the most recent dialog, so callers open the dialog right before calling
        // this. When text is null, fieldId is never read.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) dialog.findViewById(fieldId)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs the work that the OK handler posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given string,
     * or null if none does. Unlike the collector in AppStart, it does not skip hidden views.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Every item must be an Event; any other item type fails the cast.
     */
    private static String[] names(ListAdapter adapter) {
        String[] names = new String[adapter.getCount()];
        for (int i = 0; i < names.length; i++) names[i] = ((Event) adapter.getItem(i)).getName();
        return names;
    }

    @Test
    public void manageEventsCreateRenameCloneLimitDelete() throws Exception {
        // A limit of two is reached with one create and one clone, so the third attempt is
        // refused.
        Intent intent = new Intent(ctx, ActivityManageEvents.class).putExtra("max_events", 2).putExtra("adfree", true);
        final ActivityManageEvents activity = Robolectric.buildActivity(ActivityManageEvents.class, intent).setup().get();
        final ListView list = activity.findViewById(android.R.id.list);

        shadowOf(activity).clickMenuItem(R.id.create);
        confirm("Choir", R.id.manage_events_edit_field);
        assertArrayEquals(new String[]{"Choir"}, names(list.getAdapter()));
        final long id = list.getAdapter().getItemId(0);
        assertEquals(19, AttendanceDatabase.getEvent(id).getIconId());

        activity.onContextItemSelected(rowItem(R.id.event_contitle_rename, 0, id));
        // The rename dialog opens with the current name already filled in.
        assertEquals("Choir", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.manage_events_edit_field)).getText().toString());
        confirm("Chorus", R.id.manage_events_edit_field);
        waitFor(() -> "Chorus".equals(((Event) list.getAdapter().getItem(0)).getName()));
        assertEquals("Chorus", AttendanceDatabase.getEvent(id).getName());

        // an app-local participant with a stored picture comes along when cloning
        long pid = AttendanceDatabase.addParticipation(id, Participation.APP_LOCAL_CONTACT_ID, "Ann", "alto", "", "", "", "", "");
        // The picture file is named after the participation id with .png, in the files directory.
        // The clone must get its own file under its new participation id, holding the same bytes.
        Files.write(new File(ctx.getFilesDir(), pid + ".png").toPath(), new byte[]{1, 2, 3});
        activity.onContextItemSelected(rowItem(R.id.event_clone, 0, id));
        assertEquals(2, list.getAdapter().getCount());
        // The clone's position in the list is not fixed, so its id is whichever of the two rows is
        // not the original.
        long cloneId = list.getAdapter().getItemId(0) == id ? list.getAdapter().getItemId(1) : list.getAdapter().getItemId(0);
        assertEquals("Chorus", AttendanceDatabase.getEvent(cloneId).getName());
        List<Participation> cloned = AttendanceDatabase.getParticipationsForEvent(cloneId);
        assertEquals(1, cloned.size());
        assertEquals("alto", cloned.get(0).getNotes());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(ctx.getFilesDir(), cloned.get(0).getId() + ".png").toPath()));

        // the limit: neither clone nor create adds a third event; the snackbar offers the features
        activity.onContextItemSelected(rowItem(R.id.event_clone, 0, id));
        shadowOf(activity).clickMenuItem(R.id.create);
        // Both attempts are refused at the limit; idling lets the snackbar show before its texts
        // are searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, AttendanceDatabase.getAllEvents().size());
        View decor = activity.getWindow().getDecorView();
        assertNotNull(findText(decor, activity.getString(R.string.at_msg_max_nr_of_events_reached)));
        // The snackbar's action opens the main activity with SHOW_FEATURES_DIALOG set.
        findText(decor, activity.getString(R.string.title_unlock_features)).performClick();
        Intent features = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), features.getComponent().getClassName());
        assertTrue(features.getBooleanExtra("SHOW_FEATURES_DIALOG", false));

        // Deleting the original also removes its participations, leaving only the clone in the
        // list.
        activity.onContextItemSelected(rowItem(R.id.event_context_delete, 0, id));
        confirm(null, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(cloneId, list.getAdapter().getItemId(0));
        assertEquals(0, AttendanceDatabase.getParticipationsForEvent(id).size());
    }

    @Test
    public void pickEventWithSearchBox() {
        AttendanceDatabase.createEvent("Choir", 1);
        AttendanceDatabase.createEvent("chess club", 2);
        AttendanceDatabase.createEvent("Yoga", 3);
        Intent intent = new Intent(ctx, ActivityPickEvent.class).putExtra("adfree", true).putExtra("max_instances", 7);
        ActivityPickEvent activity = Robolectric.buildActivity(ActivityPickEvent.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());

        ((EditText) activity.findViewById(R.id.search_box)).setText("yo");
        assertArrayEquals(new String[]{"Yoga"}, names(list.getAdapter()));
        long yoga = list.getAdapter().getItemId(0);
        // Clicking the filtered row starts the instances screen with that row's event id and
        // passes on max_instances and adfree from this screen's intent.
        list.performItemClick(null, 0, yoga);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityManageInstances.class.getName(), started.getComponent().getClassName());
        assertEquals(yoga, started.getLongExtra("event_id", -1));
        assertEquals(7, started.getIntExtra("max_instances", -1));
        assertTrue(started.getBooleanExtra("adfree", false));
    }

    /**
     * Stores the sort mode and then builds a new adapter, so the mode read when the adapter is
     * created is the one just set.
     */
    private String[] sorted(Activity activity, String mode) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.pref_key_event_sort_mode), mode).commit();
        return names(new EventSpinnerAdapter(activity, true));
    }

    @Test
    public void sortModesOrderByNameOrByFirstInstance() {
        long b = AttendanceDatabase.createEvent("b", 0);
        long a = AttendanceDatabase.createEvent("A", 0);
        AttendanceDatabase.createEvent("c", 0);
        AttendanceDatabase.createInstance(a, new LocalDateTime(2025, 1, 1, 9, 0));
        AttendanceDatabase.createInstance(b, new LocalDateTime(2024, 5, 1, 9, 0));
        // This second instance of A is earlier than b's, so A's earliest instance, not the one
        // created first, puts A before b; c has no instance.
        AttendanceDatabase.createInstance(a, new LocalDateTime(2024, 1, 1, 9, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertArrayEquals(new String[]{"A", "b", "c"}, sorted(activity, "0"));
        // Modes 0 and 1 order by name ascending and descending.
        assertArrayEquals(new String[]{"c", "b", "A"}, sorted(activity, "1"));
        // by each event's first instance; events without instances go last when ascending
        assertArrayEquals(new String[]{"A", "b", "c"}, sorted(activity, "2"));
        assertArrayEquals(new String[]{"c", "b", "A"}, sorted(activity, "3"));
        // With false, the adapter lists nothing even though three events exist.
        assertEquals(0, new EventSpinnerAdapter(activity, false).getCount());
    }

    @Test
    public void nameFilterIgnoresCaseAndSurvivesRefresh() {
        AttendanceDatabase.createEvent("Choir", 0);
        AttendanceDatabase.createEvent("chess club", 0);
        AttendanceDatabase.createEvent("Yoga", 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventSpinnerAdapter adapter = new EventSpinnerAdapter(activity, true);

        adapter.filter(activity, "CH");
        // Matches come in plain character order with capitals first, so "Choir" precedes "chess
        // club".
        assertArrayEquals(new String[]{"Choir", "chess club"}, names(adapter));
        AttendanceDatabase.createEvent("Church", 0);
        // refresh reloads the events but keeps the current filter, so the new event whose name
        // contains "Ch" joins the list, between the two capitalised names and "chess club".
        adapter.refresh(activity);
        assertArrayEquals(new String[]{"Choir", "Church", "chess club"}, names(adapter));
        // The filter matches anywhere in the name, including across the space.
        adapter.filter(activity, "ss c");
        assertArrayEquals(new String[]{"chess club"}, names(adapter));
        adapter.filter(activity, "x");
        assertEquals(0, adapter.getCount());
        adapter.filter(activity, "");
        // An empty filter shows all four events again.
        assertEquals(4, adapter.getCount());
    }
}
