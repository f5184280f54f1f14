/*
 * Exercises the participant list of ActivityEditEvent end to end under Robolectric. The flows
 * covered are adding participants from contacts, contact groups and a worksheet file, the per-row
 * context actions, the contact detail screens, picking and cropping a picture, and sharing an
 * instance. Contacts are served by a provider registered under the contacts authority, and the
 * database and event are built fresh for each test. Background AsyncTask work normally runs
 * inline; two tests swap the executor for a list to hold a task back across a screen recreation
 * and then run it by hand. Helpers start each flow through the options menu and feed the started
 * activity's result back with receiveResult.
 */
package lorriza.apps.attendance;

import static lorriza.apps.attendance.EventJobsTest.confirm;
import static lorriza.apps.attendance.EventJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvarex.defaults.SelectImageActivity;
import com.dorvarex.defaults.cropimagelib.CropImage;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Participation;

/** Adding participants to an event and the per-participant actions, through ActivityEditEvent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class ParticipantsJobsTest {

    private Context ctx;
    /**
     * Id of the event every test works on, created fresh in setUp.
     */
    private long event;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Registers host.ContactsProvider under the contacts authority, so the contact queries the
        // app makes in these tests go to it.
        Robolectric.setupContentProvider(host.ContactsProvider.class, "com.android.contacts");
        // AsyncTask background work then runs on the thread that starts it; tests that hold a task
        // back replace this executor and must set it back afterwards.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new AttendanceDatabase(ctx);
        event = AttendanceDatabase.createEvent("Choir", 0);
    }

    private ActivityEditEvent openEvent() {
        Intent intent = new Intent(ctx, ActivityEditEvent.class).putExtra("event_id", event);
        // setup() takes the screen to resumed, and idling lets its posted list work finish before
        // tests read rows.
        ActivityEditEvent activity = Robolectric.buildActivity(ActivityEditEvent.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Options menu "add participant", then the given source in the source dialog. */
    private static Intent addFrom(ActivityEditEvent activity, int source) {
        shadowOf(activity).clickMenuItem(R.id.add_participant);
        // The source dialog is a list and source is the item index; in these tests 0 opens the
        // contact picker, 1 the group picker and 4 the worksheet picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        // Robolectric gives null here if the chosen source started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Checks the given rows of the picker's list, presses OK and returns its result. */
    private static Intent pick(Activity picker, ListView list, int okId, int... rows) {
        // Each listed position is clicked once with its own adapter id, as a tap would do.
        for (int row : rows) list.performItemClick(null, row, list.getItemIdAtPosition(row));
        picker.findViewById(okId).performClick();
        // The picker must finish with RESULT_OK; a cancel fails here before the result is used.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    private static MenuItem rowItem(ActivityEditEvent activity, int id, long participation) {
        ListView list = activity.findViewById(android.R.id.list);
        // Finds the row position by adapter item id; the scan stops only on a match, so the
        // participation must be in the list.
        int position = 0;
        while (list.getAdapter().getItemId(position) != participation) position++;
        // The found position and id are handed to EventJobsTest.rowItem together with the menu id.
        return EventJobsTest.rowItem(id, position, participation);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Names come from the database, not the screen, so they show what was stored even before
        // the list refreshes.
        for (Participation p : AttendanceDatabase.getParticipationsForEventSorted(event, true)) names.add(p.getName());
        return names;
    }

    /** The names in the rows that the list shows after a layout pass, one row for each item it counts. */
    private static List<String> shownNames(ActivityEditEvent activity) {
        // A layout pass has to run first, or the list may have no child rows yet.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewParticipantListName)).getText().toString());
        }
        // Every counted item must have a child view, so a row that was not laid out, or a stale
        // count, fails here.
        assertEquals(list.getCount(), shown.size());
        return shown;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addTwoContacts() throws Exception {
        long ann = TestContacts.add(ctx, "Ann", "ann@example.org", "555");
        // A contact with neither email nor phone still appears, as the picker lists all three.
        TestContacts.add(ctx, "Bob", null, null);
        long carl = TestContacts.add(ctx, "Carl", null, "777");
        ActivityEditEvent activity = openEvent();

        Intent start = addFrom(activity, 0);
        assertEquals(ActivitySelectFromContacts.class.getName(), start.getComponent().getClassName());
        ActivitySelectFromContacts picker = Robolectric.buildActivity(ActivitySelectFromContacts.class, start).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // Rows 0 and 2 are checked; the result lists their contact ids in row order.
        Intent result = pick(picker, list, R.id.buttonSelectFromContactsOk, 0, 2);
        assertTrue(Arrays.equals(new long[] {ann, carl}, result.getLongArrayExtra("id_list")));

        shadowOf(activity).receiveResult(start, Activity.RESULT_OK, result);
        // The stored names and the count label are polled separately, as each may update after
        // receiveResult returns.
        waitFor(() -> names().equals(Arrays.asList("Ann", "Carl")));
        waitFor(() -> text(activity, R.id.textViewNrOfParticipants).startsWith("2 "));
        assertEquals(Arrays.asList("Ann", "Carl"), shownNames(activity));
        // The second sorted participation keeps the contact id the picker returned for the third
        // contact.
        assertEquals(carl, AttendanceDatabase.getParticipationsForEventSorted(event, true).get(1).getContactId());
    }

    @Test
    public void addGroupLinksMembersInBackground() throws Exception {
        long ann = TestContacts.add(ctx, "Ann", null, null);
        long bob = TestContacts.add(ctx, "Bob", null, null);
        long carl = TestContacts.add(ctx, "Carl", null, null);
        // Two groups: one holding the third contact, the other holding the first two; the picker
        // below lists both.
        TestContacts.addGroup(ctx, "Altos", carl);
        long sopranos = TestContacts.addGroup(ctx, "Sopranos", ann, bob);
        ActivityEditEvent activity = openEvent();

        Intent start = addFrom(activity, 1);
        // The group source reuses ActivitySelectFromContacts, told apart by mode 3.
        assertEquals(3, start.getIntExtra("mode", 0));
        ActivitySelectFromContacts picker = Robolectric.buildActivity(ActivitySelectFromContacts.class, start).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the two-member group, after the one-member group at row 0.
        Intent result = pick(picker, list, R.id.buttonSelectFromContactsOk, 1);

        shadowOf(activity).receiveResult(start, Activity.RESULT_OK, result);
        // Linking asks first; confirm accepts the dialog before anything is stored.
        assertEquals("Add 'Sopranos'?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm(null, 0);
        waitFor(() -> names().equals(Arrays.asList("Ann", "Bob")));
        // Besides its members, the group itself is recorded as a group participation.
        assertEquals(sopranos, AttendanceDatabase.getGroupParticipationsForEvent(event).get(0).getGroupId());
        waitFor(() -> text(activity, R.id.textViewNrOfParticipants).startsWith("2 "));

        // the screen turns while a second group is linked: the new screen takes the linking over
        ActivityController<ActivityEditEvent> turning = Robolectric.buildActivity(ActivityEditEvent.class,
                new Intent(ctx, ActivityEditEvent.class).putExtra("event_id", event)).setup();
        // A second screen on the same event starts the next link, this time the remaining group.
        start = addFrom(turning.get(), 1);
        picker = Robolectric.buildActivity(ActivitySelectFromContacts.class, start).setup().get();
        result = pick(picker, picker.findViewById(android.R.id.list), R.id.buttonSelectFromContactsOk, 0);
        // Background tasks are collected instead of run, so the linking task stays pending until
        // the screen has been recreated.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        shadowOf(turning.get()).receiveResult(start, Activity.RESULT_OK, result);
        confirm(null, 0);
        // The inline executor is back before recreate, so work the new screen starts runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // recreate builds the new instance that the held task has to report to.
        turning.recreate();
        // The held task runs on its own daemon thread with a five-second join, so a task blocked
        // waiting for a screen fails the assertion below instead of hanging the run.
        Thread linking = new Thread(background.get(0));
        linking.setDaemon(true);
        linking.start();
        linking.join(5000);
        assertTrue("linking waits for a screen", !linking.isAlive());
        // The new screen, reached through turning.get(), must count the third participant.
        waitFor(() -> names().equals(Arrays.asList("Ann", "Bob", "Carl")));
        waitFor(() -> text(turning.get(), R.id.textViewNrOfParticipants).startsWith("3 "));
    }

    @Test
    public void addFromWorksheetSkipsDuplicates() throws Exception {
        // The worksheet picker is expected to find the file in the public downloads folder; mkdirs
        // makes sure that folder exists.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(downloads, "members.xls"))) {
            // A first sheet whose name lacks the search word, so that the filter below has
            // something to remove.
            workbook.createSheet("Staff").createRow(0).createCell(0).setCellValue("Hugo");
            Sheet sheet = workbook.createSheet("Choir 2024");
            // Column A holds the names; the empty cell should yield no name, and the first name
            // already exists on the event.
            String[] column = {"Ann", "Dora", "", "Eve"};
            for (int i = 0; i < column.length; i++) sheet.createRow(i).createCell(0).setCellValue(column[i]);
            // A second column on the first row must not add a name.
            sheet.getRow(0).createCell(1).setCellValue("alto");
            workbook.write(out);
        }
        AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Ann", "", "", "", "", "", "");
        ActivityEditEvent activity = openEvent();

        Intent start = addFrom(activity, 4);
        ActivitySelectGoogleWorksheet picker = Robolectric.buildActivity(ActivitySelectGoogleWorksheet.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView worksheets = picker.findViewById(R.id.listViewWorksheets);
        // Both sheets are listed until the search text narrows them to the one whose name contains
        // it.
        assertEquals(2, worksheets.getAdapter().getCount());
        ((EditText) picker.findViewById(R.id.editTextWorksheetSearch)).setText("Choir");
        assertEquals(1, worksheets.getAdapter().getCount());
        // Selecting the sheet loads its names once the posted work runs.
        worksheets.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView namesList = picker.findViewById(R.id.listViewWorksheetNames);
        // Three names: the blank cell gives none and the second column adds none.
        assertEquals(3, namesList.getAdapter().getCount());
        picker.findViewById(R.id.buttonWorksheetOk).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        // The duplicate is still in the picker's result; it is dropped only when the event adds
        // the names.
        assertTrue(Arrays.equals(new String[] {"Ann", "Dora", "Eve"}, result.getStringArrayExtra("list_of_participants")));

        shadowOf(activity).receiveResult(start, Activity.RESULT_OK, result);
        // The skipped name is reported in a toast, and only the two new names are stored, leaving
        // one entry per name.
        assertEquals("Skipped duplicates: Ann", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Ann", "Dora", "Eve"), names());
    }

    @Test
    public void participantActions() throws Exception {
        long ann = TestContacts.add(ctx, "Ann", null, null);
        long bob = TestContacts.add(ctx, "Bob", null, null);
        long carl = TestContacts.add(ctx, "Carl", null, null);
        // The first contact's group is linked to the event, so remove_group on that participant's
        // row has a group link to remove.
        long group = TestContacts.addGroup(ctx, "Altos", ann);
        AttendanceDatabase.createGroupParticipation(event, group);
        long pAnn = AttendanceDatabase.addParticipation(event, ann, "Ann", "", "", "", "", "", "");
        long pBob = AttendanceDatabase.addParticipation(event, bob, "Bob", "", "", "", "", "", "");
        long pZed = AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Zed", "", "", "", "", "", "");
        ActivityEditEvent activity = openEvent();

        // Unlinking turns the participation app-local; the result is polled until stored.
        activity.onContextItemSelected(rowItem(activity, R.id.unlink_contact, pBob));
        waitFor(() -> AttendanceDatabase.getParticipation(pBob).isAppLocal());

        // Relinking starts the system contact picker with ACTION_PICK; its answer is fed back as a
        // contact URI.
        activity.onContextItemSelected(rowItem(activity, R.id.relink_to_contact, pZed));
        Intent pickContact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pickContact.getAction());
        shadowOf(activity).receiveResult(pickContact, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, carl)));
        waitFor(() -> AttendanceDatabase.getParticipation(pZed).getContactId() == carl);
        // Relinking also replaces the stored name with the contact's name.
        assertEquals("Carl", AttendanceDatabase.getParticipation(pZed).getName());

        activity.onContextItemSelected(rowItem(activity, R.id.remove_group, pAnn));
        // Removing the group link takes effect at once, with no confirmation.
        assertTrue(AttendanceDatabase.getGroupParticipationsForEvent(event).isEmpty());

        // Removing a participant asks first; after confirming, its participation is gone.
        activity.onContextItemSelected(rowItem(activity, R.id.remove_contact, pBob));
        confirm(null, 0);
        assertNull(AttendanceDatabase.getParticipation(pBob));
        // The relinked participation sorts under its new name, and the screen shows the same two
        // rows as the database.
        assertEquals(Arrays.asList("Ann", "Carl"), names());
        assertEquals(Arrays.asList("Ann", "Carl"), shownNames(activity));

        activity.onContextItemSelected(rowItem(activity, R.id.edit_notes, pAnn));
        confirm("alto, front row", R.id.edit_text_id);
        waitFor(() -> "alto, front row".equals(AttendanceDatabase.getParticipation(pAnn).getNotes()));
    }

    @Test
    public void showContactDetails() {
        long ann = TestContacts.add(ctx, "Ann", "ann@example.org", "555 123");
        // Job title and company come from the organization data added to the contact.
        TestContacts.addOrganization(ctx, ann, "Acme", "Engineer");
        long pAnn = AttendanceDatabase.addParticipation(event, ann, "Ann", "", "", "", "", "", "");
        ActivityEditEvent activity = openEvent();

        // The details screen is built from the intent that the context action started.
        activity.onContextItemSelected(rowItem(activity, R.id.show_contact_details, pAnn));
        Intent show = shadowOf(activity).getNextStartedActivity();
        ActivityShowContactDetails details = Robolectric.buildActivity(ActivityShowContactDetails.class, show).setup().get();
        assertEquals("Ann", text(details, R.id.TextViewName));
        assertEquals("Engineer", text(details, R.id.TextViewJobTitle));
        assertEquals("Acme", text(details, R.id.TextViewCompany));
        assertEquals("ann@example.org", text(details, R.id.TextViewEmail));
        assertEquals("555 123", text(details, R.id.TextViewPhone));
    }

    @Test
    public void editLocalContactDetailsAndPicture() throws Exception {
        long pZed = AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Zed", "", "", "", "", "", "");
        ActivityEditEvent activity = openEvent();
        activity.onContextItemSelected(rowItem(activity, R.id.edit_contact_details, pZed));
        ActivityEditLocalContactDetails edit = Robolectric.buildActivity(ActivityEditLocalContactDetails.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        // Pairs of a button that opens an edit dialog and the text view that shows the stored
        // value.
        int[][] fields = {{R.id.ButtonName, R.id.TextViewName}, {R.id.ButtonJobTitle, R.id.TextViewJobTitle},
                {R.id.ButtonCompany, R.id.TextViewCompany}, {R.id.ButtonEmail, R.id.TextViewEmail},
                {R.id.ButtonEditContact, R.id.TextViewPhone}};
        String[] values = {"Zed Zorn", "Tenor", "Acme", "zed@example.org", "555 999"};
        for (int i = 0; i < fields.length; i++) {
            edit.findViewById(fields[i][0]).performClick();
            confirm(values[i], i + 1);
            // Copied to final locals so the lambda captures this pass's values.
            final int field = fields[i][1];
            final String value = values[i];
            // Each value must show on screen before the next field is edited.
            waitFor(() -> value.equals(text(edit, field)));
        }
        Participation zed = AttendanceDatabase.getParticipation(pZed);
        // The database holds the five values in the order name, job title, company, email, phone.
        assertEquals(Arrays.asList(values), Arrays.asList(zed.getName(), zed.getJobTitle(), zed.getCompany(), zed.getEmail(), zed.getPhone()));

        // picture: gallery result fed in, resized, cropped by CropImage, stored as <participation id>.png
        edit.findViewById(R.id.thumbnailButton).performClick();
        // The button starts SelectImageActivity, which is built here to drive the picture flow.
        Intent selectStart = shadowOf(edit).getNextStartedActivity();
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class, selectStart).setup().get();
        // Item 1 of its source dialog opens the gallery pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File photo = new File(ctx.getCacheDir(), "photo.png");
        // A real 300 by 200 PNG, so decoding and resizing have image data to work on.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(select).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        // Idling lets the posted resize finish, after which the cropper is started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent cropStart = shadowOf(select).getNextStartedActivity();
        assertEquals(CropImage.class.getName(), cropStart.getComponent().getClassName());
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropStart).setup().get();
        // CropImage's own result code and intent are passed back unchanged to the select screen.
        shadowOf(select).receiveResult(cropStart, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The cropped picture is saved in the files folder under the participation id.
        assertTrue(new File(ctx.getFilesDir(), pZed + ".png").length() > 0);

        // Handing the select screen's result to the edit screen puts a drawable on the thumbnail
        // button.
        shadowOf(edit).receiveResult(selectStart, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertTrue(shadowOf(((android.widget.ImageButton) edit.findViewById(R.id.thumbnailButton)).getDrawable()) != null);
    }

    @Test
    public void pickedPictureAcrossRotationOrUnreadable() throws Exception {
        // IN_OUT_CODE set here comes back in the result, as the end of this test checks.
        Intent start = new Intent(ctx, SelectImageActivity.class).putExtra("FILENAME", "9.png").putExtra("IN_OUT_CODE", 0);
        File photo = new File(ctx.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        // A text file that cannot be decoded as an image.
        File notes = new File(ctx.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("no picture".getBytes());
        }

        // the device turns while the picked picture is resized: the new screen opens the cropper
        List<Runnable> background = new ArrayList<>();
        // The resize task is held in this list, so the rotation can happen while it is pending.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<SelectImageActivity> turning = Robolectric.buildActivity(SelectImageActivity.class, start).setup();
        // Item 1 chooses the gallery, as in the edit test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(turning.get()).receiveResult(shadowOf(turning.get()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(photo)));
        // Called directly so the pending work is handed over, as the platform does before a
        // configuration change.
        turning.get().onRetainNonConfigurationInstance();
        // The held resize runs here on the test thread, between the hand-over and recreate.
        background.get(0).run();
        // After recreate and idling, the new screen is the one that has started the cropper.
        turning.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CropImage.class.getName(), shadowOf(turning.get()).getNextStartedActivity().getComponent().getClassName());

        // a picked file that is no picture (it decodes to null, as on a device) closes the screen as cancelled
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class, start).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(notes)));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen finishes cancelled and still returns IN_OUT_CODE from its start intent: 0
        // here, against the -1 default of the lookup.
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
        assertEquals(0, shadowOf(select).getResultIntent().getIntExtra("IN_OUT_CODE", -1));
    }

    @Test
    public void shareInstanceByMailAndTextMessage() {
        long ann = TestContacts.add(ctx, "Ann", "ann@example.org", "555");
        long bob = TestContacts.add(ctx, "Bob", null, "777");
        AttendanceDatabase.addParticipation(event, ann, "Ann", "", "", "", "", "", "");
        AttendanceDatabase.addParticipation(event, bob, "Bob", "", "", "", "", "", "");
        // The app-local participant's email and phone go in the third and sixth detail positions.
        AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Zed", "", "zed@example.org", "", "", "888", "");
        AttendanceDatabase.createInstance(event, new LocalDateTime(2024, 3, 15, 19, 0));
        Intent intent = new Intent(ctx, ActivityManageInstances.class)
                .putExtra("event_id", event).putExtra("adfree", true).putExtra("max_instances", 5);
        ActivityManageInstances instances = Robolectric.buildActivity(ActivityManageInstances.class, intent).setup().get();

        // three numbers against two addresses: text message comes preselected
        shadowOf(instances).clickMenuItem(R.id.share);
        confirm(null, 0);
        // The started intent carries the share intent in EXTRA_INTENT, the way a chooser wraps its
        // target; its numbers are joined by '; ' in participant order.
        Intent sms = shadowOf(instances).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:555; 777; 888", sms.getData().toString());

        // Checking item 0 switches the choice to mail before confirming.
        shadowOf(instances).clickMenuItem(R.id.share);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().setItemChecked(0, true);
        confirm(null, 0);
        Intent mail = shadowOf(instances).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // Only the two participants with an email address are included; the one with just a phone
        // is left out.
        assertEquals(Arrays.asList("ann@example.org", "zed@example.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The subject is the event's name.
        assertEquals("Choir", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
