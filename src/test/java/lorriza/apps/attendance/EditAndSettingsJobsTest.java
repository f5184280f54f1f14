/*
 * Exercises the event edit screen and two settings screens against a fresh database and a
 * registered contacts provider. The edit screen is covered for renaming, picking an icon through
 * the picker's result, deleting, and adding a device contact or an app-local participant. The
 * register screen is covered for sharing the addresses or numbers of participants picked by
 * status, and its settings for switches that turn each other on and off. The instance settings are
 * covered for a default status that new instances apply to their attendance. Helpers open the edit
 * screen, read texts, click preference rows and set statuses directly, while the dialog helpers
 * come from EventJobsTest.
 */
package lorriza.apps.attendance;

import static lorriza.apps.attendance.EventJobsTest.confirm;
import static lorriza.apps.attendance.EventJobsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.Event;
import lorriza.apps.attendance.models.Participation;

/** Editing an event, sharing attendance by status, and the settings screens of instances and attendance. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class EditAndSettingsJobsTest {

    private Context ctx;
    private SharedPreferences prefs;
    /**
     * Set before every test to a fresh event with no participants or instances.
     */
    private long event;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The provider is registered before any screen starts, so contact-backed participants can
        // be read during setup.
        Robolectric.setupContentProvider(host.ContactsProvider.class, "com.android.contacts");
        new AttendanceDatabase(ctx);
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        event = AttendanceDatabase.createEvent("Choir", 0);
    }

    /**
     * The list adapter can be set after setup returns, so this polls until it exists before a test
     * touches the list or its header texts.
     */
    private ActivityEditEvent openEvent() throws Exception {
        Intent intent = new Intent(ctx, ActivityEditEvent.class).putExtra("event_id", event);
        ActivityEditEvent activity = Robolectric.buildActivity(ActivityEditEvent.class, intent).setup().get();
        waitFor(() -> activity.getListView().getAdapter() != null);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the preference row as a tap on the settings list does. */
    private static void clickPreference(PreferenceActivity settings, int position) {
        // Idling first lets the list take in any change posted by the previous click, so the
        // position refers to the current rows.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = settings.getListView();
        // The view is null and the row id is read from the list at that position, as a tap would
        // supply it.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void editEventRenamePickIconDelete() throws Exception {
        ActivityEditEvent activity = openEvent();
        shadowOf(activity).clickMenuItem(R.id.rename_event);
        confirm("Chorus", R.id.edit_text_id);
        waitFor(() -> "Chorus".equals(text(activity, R.id.textView1)));
        assertEquals("Chorus", AttendanceDatabase.getEvent(event).getName());

        // Tapping the icon starts the picker. Its intent is captured to build the picker, and the
        // picker's result code and intent are passed back to the edit screen by hand.
        activity.findViewById(R.id.imageViewEventIcon).performClick();
        Intent pickStart = shadowOf(activity).getNextStartedActivity();
        ActivityPickEventIcon picker = Robolectric.buildActivity(ActivityPickEventIcon.class, pickStart).setup().get();
        GridView grid = picker.findViewById(R.id.gridview);
        assertEquals(Event.ICONS.length, grid.getAdapter().getCount());
        // Position 7 is chosen, so both the stored icon id and the resource of the shown drawable
        // must match index 7 of Event.ICONS.
        grid.performItemClick(null, 7, grid.getAdapter().getItemId(7));
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(pickStart, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(7, AttendanceDatabase.getEvent(event).getIconId());
        ImageView icon = activity.findViewById(R.id.imageViewEventIcon);
        assertEquals(Event.ICONS[7], shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The delete dialog's title is the delete string, a space and the current name, so it also
        // shows that the rename took effect.
        shadowOf(activity).clickMenuItem(R.id.delete_event);
        assertEquals(activity.getString(R.string.at_title_delete_event) + " Chorus",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // With null text, confirm only presses OK; the event list must then be empty and the
        // screen finishing.
        confirm(null, 0);
        assertTrue(AttendanceDatabase.getAllEvents().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addNewDeviceContactAndAppLocalParticipant() throws Exception {
        ActivityEditEvent activity = openEvent();
        shadowOf(activity).clickMenuItem(R.id.add_participant);
        // Item 2 of the add-participant list starts the contacts app's insert screen, while item 3
        // below asks for the name of an app-local participant.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // the contacts app's insert screen is started without a result: the app reads none back
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());

        shadowOf(activity).clickMenuItem(R.id.add_participant);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        confirm("Zed", R.id.edit_text_id);
        // The participant count text starts with the number and a space, so "1 " means exactly one
        // participant.
        waitFor(() -> text(activity, R.id.textViewNrOfParticipants).startsWith("1 "));
        Participation zed = AttendanceDatabase.getParticipationsForEvent(event).get(0);
        assertEquals("Zed", zed.getName());
        assertTrue(zed.isAppLocal());

        // shown again, the name field starts empty
        shadowOf(activity).clickMenuItem(R.id.add_participant);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // An empty field shows that the name typed last time is not carried into the next dialog.
        assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text_id)).getText().toString());
    }

    /**
     * Writes the status straight to the database, so the sharing test starts from known statuses
     * without clicking rows.
     */
    private void setStatus(long participation, long instance, int status) {
        Attendance a = AttendanceDatabase.getAttendanceForInstanceAndParticipant(participation, instance);
        a.setStatus(status);
        AttendanceDatabase.updateAttendance(a);
    }

    /**
     * Opens the share menu, ticks the given status rows, and presses OK twice: once on the status
     * list and once on the dialog opened after it. Returns the intent carried in the started
     * intent's EXTRA_INTENT.
     */
    private Intent share(ActivityRegisterAttendance activity, int... statusRows) {
        shadowOf(activity).clickMenuItem(R.id.share);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int row : statusRows) pick.getListView().setItemChecked(row, true);
        confirm(null, 0);
        confirm(null, 0);
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void registerAttendanceShareByStatus() {
        long instance = AttendanceDatabase.createInstance(event, new LocalDateTime(2024, 3, 15, 19, 0));
        // The first participant is backed by a device contact, and its address and number come
        // from that contact, since its participation fields are empty.
        long annContact = TestContacts.add(ctx, "Ann", "ann@example.org", "555");
        long ann = AttendanceDatabase.addParticipation(event, annContact, "Ann", "", "", "", "", "", "");
        long bob = AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Bob", "", "bob@example.org", "", "", "", "");
        long carl = AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Carl", "", "", "", "", "777", "");
        // This participant keeps its initial status and so falls under the not-set row; it has
        // both an address and a number.
        AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Dora", "", "dora@example.org", "", "", "888", "");
        setStatus(ann, instance, Attendance.STATUS_IN);
        setStatus(bob, instance, Attendance.STATUS_SICK);
        setStatus(carl, instance, Attendance.STATUS_OUT);
        Intent intent = new Intent(ctx, ActivityRegisterAttendance.class)
                .putExtra("registerattendance.instanceid", instance).putExtra("adfree", true).putExtra("max_instance", 5);
        ActivityRegisterAttendance activity = Robolectric.buildActivity(ActivityRegisterAttendance.class, intent).setup().get();

        // rows: in, out, sick, unknown, not set; in + sick: two addresses against one number, mail
        Intent mail = share(activity, 0, 2);
        // In and sick select the contact-backed participant, who has an address and a number, and
        // the second participant, who has only an address. That gives two addresses against one
        // number, so mail is chosen.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"ann@example.org", "bob@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject starts with the event name followed by a comma.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Choir, "));

        // out + not set: two numbers against one address, text message
        Intent sms = share(activity, 1, 4);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Out selects the third participant (one number) and not set selects the fourth (a number
        // and an address). Two numbers against one address give a text message whose numbers are
        // joined by a semicolon and a space.
        assertEquals("smsto:777; 888", sms.getData().toString());
    }

    @Test
    public void registerAttendanceSettingsMinimalisticRule() {
        long instance = AttendanceDatabase.createInstance(event, new LocalDateTime(2024, 3, 15, 19, 0));
        AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Ann", "", "", "", "", "", "");
        Intent intent = new Intent(ctx, ActivityRegisterAttendance.class)
                .putExtra("registerattendance.instanceid", instance).putExtra("adfree", true).putExtra("max_instance", 5);
        ActivityRegisterAttendance activity = Robolectric.buildActivity(ActivityRegisterAttendance.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(activity).clickMenuItem(R.id.settings);
        PreferenceActivity settings = Robolectric.buildActivity(ActivityRegisterAttendanceSettings.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // rows: minimalistic view, hide late, hide contact picture
        clickPreference(settings, 0);
        assertTrue(prefs.getBoolean("minimalistic_view", false));
        assertTrue(prefs.getBoolean("hide_is_late_checkbox", false));
        assertEquals(R.id.register_attendance_item_minimalistic, list.getAdapter().getView(0, null, list).getId());

        // Turning off hide-late also turns minimalistic view off, and the full row shows its late
        // checkbox again.
        clickPreference(settings, 1);
        assertFalse(prefs.getBoolean("hide_is_late_checkbox", true));
        assertFalse(prefs.getBoolean("minimalistic_view", true));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(R.id.register_attendance_item, row.getId());
        assertEquals(View.VISIBLE, row.findViewById(R.id.checkBoxIsLate).getVisibility());

        // hiding pictures keeps minimalistic view; showing them again turns it off
        clickPreference(settings, 0);
        // Row 0 turns minimalistic view (and hide-late) on again; row 2 then hides contact
        // pictures.
        clickPreference(settings, 2);
        assertTrue(prefs.getBoolean("minimalistic_view", false));
        // Showing pictures again turns minimalistic view off but leaves hide-late on, so the full
        // row comes back with its checkbox gone.
        clickPreference(settings, 2);
        assertFalse(prefs.getBoolean("hide_contact_pic_in_register_attendance", true));
        assertFalse(prefs.getBoolean("minimalistic_view", true));
        assertTrue(prefs.getBoolean("hide_is_late_checkbox", false));
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.checkBoxIsLate).getVisibility());
    }

    @Test
    public void manageInstancesSettingsDefaultStatus() throws Exception {
        long ann = AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Ann", "", "", "", "", "", "");
        // the one-time flag turns the default status to "in"
        prefs.edit().putBoolean("pref_key_instance_status_in_default", true).commit();
        Intent intent = new Intent(ctx, ActivityManageInstances.class)
                .putExtra("event_id", event).putExtra("adfree", true).putExtra("max_instances", 5);
        ActivityManageInstances instances = Robolectric.buildActivity(ActivityManageInstances.class, intent).setup().get();
        shadowOf(instances).clickMenuItem(R.id.settings);
        PreferenceActivity settings = Robolectric.buildActivity(ActivityManageInstancesSettings.class,
                shadowOf(instances).getNextStartedActivity()).setup().get();
        android.preference.Preference status = settings.findPreference("pref_key_instance_status_default");
        // The screen reads the one-time flag when it opens: the summary already shows in, and the
        // flag has been cleared.
        assertEquals(ctx.getString(R.string.at_text_status_in), status.getSummary().toString());
        assertFalse(prefs.getBoolean("pref_key_instance_status_in_default", true));

        clickPreference(settings, 0);
        // Item 4 stores the value "4", which the summary shows as sick and which new attendance
        // records take as STATUS_SICK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // the list dialog closes itself through a posted runnable that Robolectric does not run
        ShadowDialog.getLatestDialog().dismiss();
        // Idling after the dismiss runs the preference change, so the stored value and the summary
        // are updated before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("4", prefs.getString("pref_key_instance_status_default", null));
        assertEquals(ctx.getString(R.string.at_text_status_sick), status.getSummary().toString());

        // a new instance starts its attendance with the chosen default status
        instances.findViewById(R.id.imageButtonAddInstance).performClick();
        // The new instance and its attendance record are written asynchronously, so this polls
        // until the single participant's record exists.
        waitFor(() -> AttendanceDatabase.getAllAttendance().size() == 1);
        assertEquals(Attendance.STATUS_SICK, AttendanceDatabase.getAllAttendance().get(0).getStatus());
        assertEquals(ann, AttendanceDatabase.getAllAttendance().get(0).getParticipantId());

        // the flag applies once: a later start keeps the chosen status
        settings = Robolectric.buildActivity(ActivityManageInstancesSettings.class).setup().get();
        assertEquals(ctx.getString(R.string.at_text_status_sick), settings.findPreference("pref_key_instance_status_default").getSummary().toString());
    }
}
