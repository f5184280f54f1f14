/*
 * Exercises the app's main screen: the entries that open other screens, the event and instance
 * limits and ad banner that follow recorded purchases, the features dialog, backup and restore,
 * and the custom image chosen in settings. Each test builds ActivityMain with Robolectric, clicks
 * through views and dialogs, and checks started intents, toasts and database state. Purchases pass
 * through BillingStandIn and are recorded in AttendanceDatabase. Backups live in one output
 * folder, which setUp empties so every test starts without backups.
 */
package lorriza.apps.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.dorvarex.defaults.FileNameUtils;
import com.dorvarex.defaults.ads.AdWrapper;
import com.dorvarex.defaults.billing.BillingStandIn;
import com.dorvarex.defaults.cropimagelib.CropImage;

import org.apache.commons.io.FileUtils;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.Instance;
import lorriza.apps.attendance.models.Participation;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    /**
     * Folder of the backup files, taken as the parent of an output file with the backup extension;
     * createBackup finds the app's backups there.
     */
    private File backupDir;

    @Before
    public void setUp() {
        // Clears paid state left by earlier tests, so every buy stays unpaid until a test marks
        // one as paid.
        BillingStandIn.resetForTest();
        backupDir = FileNameUtils.getOutputFile(RuntimeEnvironment.getApplication(), "x", "atb").getParentFile();
        // Emptying the folder lets createBackup expect exactly one file.
        FileUtils.deleteQuietly(backupDir);
    }

    private static Intent open(Activity activity, int entry, Class<?> screen) {
        activity.findViewById(entry).performClick();
        // Each click must start exactly the expected screen; the intent is returned so callers can
        // check its extras.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickButton(int which) {
        latestDialog().getButton(which).performClick();
        // Button handlers may post work, so the main looper is drained after each click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the limits that the entries pass on, and the banner. */
    private static void assertLimits(ActivityMain main, int maxEvents, int maxInstances, boolean banner) {
        Intent events = open(main, R.id.main_manage_events, ActivityManageEvents.class);
        Intent pick = open(main, R.id.main_register_attendance, ActivityPickEvent.class);
        // The defaults make a missing extra fail: -1 is never a valid limit, and getBooleanExtra
        // with banner as default returns banner, never the expected !banner.
        assertEquals(maxEvents, events.getIntExtra("max_events", -1));
        assertEquals(maxInstances, pick.getIntExtra("max_instances", -1));
        assertEquals(!banner, events.getBooleanExtra("adfree", banner));
        assertEquals(!banner, pick.getBooleanExtra("adfree", banner));
        // The banner counts as shown when a view tagged AdWrapper.BANNER_TAG is in the window.
        assertEquals(banner, main.getWindow().getDecorView().findViewWithTag(AdWrapper.BANNER_TAG) != null);
    }

    @Test
    public void eachEntryOpensItsScreen() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Robolectric.buildActivity(ActivityManageEvents.class, open(main, R.id.main_manage_events, ActivityManageEvents.class)).setup();
        Robolectric.buildActivity(ActivityPickEvent.class, open(main, R.id.main_register_attendance, ActivityPickEvent.class)).setup();
        Robolectric.buildActivity(ActivityMetricsAndExport.class, open(main, R.id.main_metrics_and_export, ActivityMetricsAndExport.class)).setup();
        Robolectric.buildActivity(ActivityReadDocumentation.class, open(main, R.id.main_documentation, ActivityReadDocumentation.class)).setup();
        // Settings is reached through the options menu, not through a view on the page.
        shadowOf(main).clickMenuItem(R.id.main_settings);
        assertEquals(ActivityMainSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void limitsFollowRecordedPurchasesWhenThePageComesBack() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // Without purchases the limits are 3 events and 5 instances with a banner. ext_limits
        // raises them to 10 and 50, adfree removes the banner and stays recorded, and no_limits
        // lifts both limits to Integer.MAX_VALUE.
        assertLimits(controller.get(), 3, 5, true);
        AttendanceDatabase.addPurchase("ext_limits");
        // Purchases take effect only after a pause and resume, as these checks show.
        controller.pause().resume();
        assertLimits(controller.get(), 10, 50, true);
        AttendanceDatabase.addPurchase("adfree");
        controller.pause().resume();
        assertLimits(controller.get(), 10, 50, false);
        AttendanceDatabase.addPurchase("no_limits");
        controller.pause().resume();
        assertLimits(controller.get(), Integer.MAX_VALUE, Integer.MAX_VALUE, false);
    }

    @Test
    public void featuresDialogListsTheSkusAndOnlyAPaidBuyIsRecorded() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class);
        // This extra makes the main screen open the features dialog when it starts.
        intent.putExtra("SHOW_FEATURES_DIALOG", true);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        ViewGroup list = latestDialog().findViewById(R.id.features_list);
        // One row per offer, each holding a text view followed by a buy button.
        assertEquals(4, list.getChildCount());
        String[] titles = {"Ext limits", "No limits", "Adfree", "No limits adfree"};
        String[] skus = {"ext_limits", "no_limits", "adfree", "no_limits_adfree"};
        for (int i = 0; i < 4; i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            String text = ((TextView) row.getChildAt(0)).getText().toString();
            // The text must begin with the title on its own line and hold no parenthesis.
            assertTrue(text, text.startsWith(titles[i] + "\n") && !text.contains("("));
            row.getChildAt(1).performClick();
            // Unpaid buys record nothing and show the not-paid toast, so the limits stay at the
            // free values.
            assertFalse(AttendanceDatabase.hasPurchase(skus[i]));
            assertEquals(main.getString(R.string.main_purchase_not_paid), ShadowToast.getTextOfLatestToast());
        }
        assertLimits(main, 3, 5, true);

        // Marks only this offer as paid, so the next buy of it is recorded; it lifts both limits
        // and drops the banner.
        BillingStandIn.setPaidForTest("no_limits_adfree");
        ((ViewGroup) list.getChildAt(3)).getChildAt(1).performClick();
        assertTrue(AttendanceDatabase.hasPurchase("no_limits_adfree"));
        assertLimits(main, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
    }

    private static void clickBackup(ActivityMain main, String name) {
        main.findViewById(R.id.main_backups).performClick();
        ListView list = latestDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The backups dialog lists File objects, matched here by file name.
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                shadowOf(latestDialog()).clickOnItem(i);
                return;
            }
        }
        // Reached only when no listed file has the given name.
        throw new AssertionError("no backup " + name);
    }

    private File createBackup(ActivityMain main) {
        main.findViewById(R.id.main_backups).performClick();
        // The positive button of the backups dialog writes a new backup.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        File[] files = backupDir.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void backupThenRestoreBringsBackAllData() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        long eventId = AttendanceDatabase.createEvent("Choir", 2);
        long instanceId = AttendanceDatabase.createInstance(eventId, new LocalDateTime(2024, 3, 5, 19, 30));
        long participationId = AttendanceDatabase.addParticipation(eventId, Participation.APP_LOCAL_CONTACT_ID,
                "Ann", "alto", "ann@example.org", "", "", "123", null);
        // The picture is stored as the participation id plus .png in the files folder. It is
        // deleted before each restore, so its return shows the backup carries pictures.
        File picture = new File(main.getFilesDir(), participationId + ".png");
        FileOutputStream fos = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, fos);
        fos.close();
        Attendance attendance = AttendanceDatabase.getAttendanceForInstance(instanceId).get(0);
        attendance.setStatus(1);
        attendance.setNote("on time");
        AttendanceDatabase.updateAttendance(attendance);
        AttendanceDatabase.createGroupParticipation(eventId, 7);
        AttendanceDatabase.addPurchase("ext_limits");

        File atb = createBackup(main);
        assertTrue(atb.getName().endsWith(".atb"));
        // the same backup gzip-compressed
        File atz = new File(backupDir, atb.getName().replace(".atb", ".atz"));
        GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(atz));
        FileUtils.copyFile(atb, gz);
        gz.close();

        for (File backup : new File[] {atb, atz}) {
            // Each pass wipes the database and the picture first, so everything checked afterwards
            // came from the backup.
            AttendanceDatabase.deleteAll();
            assertTrue(picture.delete());
            clickBackup(main, backup.getName());
            // A restore takes two positive clicks before the restored toast appears.
            clickButton(DialogInterface.BUTTON_POSITIVE);
            clickButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(main.getString(R.string.main_restored), ShadowToast.getTextOfLatestToast());

            assertEquals("Choir", AttendanceDatabase.getEvent(eventId).getName());
            Instance instance = AttendanceDatabase.getInstance(instanceId);
            assertEquals(new LocalDateTime(2024, 3, 5, 19, 30), instance.getLocalDateTime());
            Participation participation = AttendanceDatabase.getParticipation(participationId);
            assertEquals("Ann", participation.getName());
            assertEquals("alto", participation.getNotes());
            assertTrue(participation.isAppLocal());
            assertTrue(picture.exists());
            Attendance restored = AttendanceDatabase.getAttendanceForInstance(instanceId).get(0);
            assertEquals(1, restored.getStatus());
            assertEquals("on time", restored.getNote());
            // The restored attendance still points at the same participation id, so ids survive
            // the round trip.
            assertEquals(participationId, restored.getParticipantId());
            assertEquals(7, AttendanceDatabase.getGroupParticipationsForEvent(eventId).get(0).getGroupId());
            assertTrue(AttendanceDatabase.hasPurchase("ext_limits"));
        }

        // an empty file does not read as a backup: the data stays
        File empty = new File(backupDir, "empty.atb");
        assertTrue(empty.createNewFile());
        clickBackup(main, empty.getName());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // No deleteAll precedes this attempt, so the event still being there after the failure
        // toast shows that a failed restore leaves the data in place.
        assertEquals(main.getString(R.string.main_restore_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Choir", AttendanceDatabase.getEvent(eventId).getName());
    }

    @Test
    public void deleteBackup() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        File backup = createBackup(main);
        clickBackup(main, backup.getName());
        // The neutral button of a chosen backup's dialog deletes its file.
        clickButton(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(backup.exists());
        main.findViewById(R.id.main_backups).performClick();
        // With the only backup gone, the dialog shows the no-backups message instead of a list.
        assertEquals(main.getString(R.string.main_no_backups), shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void customMainPageImageIsPickedCroppedAndShown() throws Exception {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        shadowOf(main).clickMenuItem(R.id.main_settings);
        ActivityMainSettings settings = Robolectric.buildActivity(ActivityMainSettings.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        ListView prefs = ((PreferenceActivity) settings).getListView();
        int position = 0;
        // Finds the position of the preference keyed custom_image, whose row is then clicked like
        // a user tap.
        while (!"custom_image".equals(((android.preference.Preference) prefs.getAdapter().getItem(position)).getKey())) {
            position++;
        }
        prefs.performItemClick(prefs.getAdapter().getView(position, null, prefs), position, position);
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // the gallery answers with a 400x300 picture
        File picked = new File(settings.getCacheDir(), "picked.png");
        FileOutputStream fos = new FileOutputStream(picked);
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, fos);
        fos.close();
        // Answers the pick request with a file URI to a 400 by 300 picture.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = shadowOf(settings).getNextStartedActivity();
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        // CropImage sets RESULT_OK during setup; its result intent is handed back to settings as
        // the crop's answer.
        assertEquals(Activity.RESULT_OK, shadowOf(cropImage).getResultCode());
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropImage).getResultIntent());
        // Settings stores the cropped image as main_logo.png in the files folder.
        assertTrue(new File(settings.getFilesDir(), "main_logo.png").exists());

        // The main screen loads the image again when it resumes.
        controller.pause().resume();
        ImageView image = main.findViewById(R.id.main_image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertNotNull(shown);
        // The picked 400 by 300 picture is 4:3, so a shown bitmap exactly twice as wide as it is
        // high shows that the crop imposed a 2:1 frame.
        assertEquals(2 * shown.getHeight(), shown.getWidth());
    }
}
