/*
 * Runs the app's main page. On every resume it works out the limits from the purchases recorded in
 * AttendanceDatabase, and it rebuilds the page only when the banner state changes. The page's
 * buttons pass those limits to the pages they open. The features dialog lists the store items and
 * records an item once BillingStandIn reports it paid, which feeds back into the limits. Backups
 * are written as JSON by the shared Gson instance and read back by that same instance, whose data
 * replaces the stored events, instances, participations, attendance and group participations.
 */
package lorriza.apps.attendance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvarex.defaults.FeatureUtils;
import com.dorvarex.defaults.FileNameUtils;
import com.dorvarex.defaults.ads.AdWrapper;
import com.dorvarex.defaults.billing.BillingStandIn;
import com.dorvarex.defaults.logging.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.commons.io.FileUtils;
import org.joda.time.LocalDateTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import lorriza.apps.attendance.adapters.BackupListAdapter;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.AttendanceDataObject;
import lorriza.apps.attendance.models.Event;
import lorriza.apps.attendance.models.GroupParticipation;
import lorriza.apps.attendance.models.Instance;
import lorriza.apps.attendance.models.Participation;
import lorriza.apps.attendance.util.PurchaseSkus;

/**
 * The main page: entries to every part of the app, the limits that recorded purchases lift, the
 * features dialog and the backups.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * Ad unit handed to AdWrapper.wrapWithAds whenever the page is built with a banner.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Set by updateLimits on every resume. The button listeners read them at click time, so a new
     * purchase reaches the next page opened without this one being rebuilt.
     */
    private int maxEvents;
    private int maxInstances;
    /**
     * True when any recorded purchase is ad-free; it decides whether setUpPage wraps the page with
     * ads.
     */
    private boolean adFree;
    /**
     * The adFree value the current page was built with. It is null until the first setUpPage, and
     * that null forces the first build.
     */
    private Boolean pageAdFree;

    /**
     * Only fields marked with Gson's Expose annotation are written to and read from backups,
     * because createBackup and restoreBackup share this instance. Other fields keep their defaults
     * after a restore.
     */
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created ahead of onResume, where refresh makes the first static AttendanceDatabase
        // purchase lookups.
        new AttendanceDatabase(getApplicationContext());

        // A caller can ask for the features dialog at once with this extra; without it nothing is
        // shown.
        if (getIntent().getBooleanExtra("SHOW_FEATURES_DIALOG", false)) {
            showFeaturesDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the page, so purchases and settings changed elsewhere show up.
        refresh();
    }

    /**
     * Limits, banner and main page image (the settings may have changed it).
     */
    private void refresh() {
        // Comes first because it may call setContentView, which would replace the ImageView looked
        // up next.
        updateLimits();
        ImageView image = findViewById(R.id.main_image);
        File logo = new File(getFilesDir(), "main_logo.png");
        // The custom logo is used only when the setting is on and the file exists. If either is
        // missing the placeholder shows, so turning the setting off leaves an old file unused.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("custom_image", false) && logo.exists()) {
            image.setImageBitmap(BitmapFactory.decodeFile(logo.getPath()));
        } else {
            image.setImageResource(R.drawable.main_placeholder);
        }
    }

    /**
     * Limits from the recorded purchases; the page is built again when the banner comes or goes.
     */
    private void updateLimits() {
        // Starts from the free limits of 3 events and 5 instances on every call, so nothing
        // carries over from an earlier call.
        maxEvents = 3;
        maxInstances = 5;
        adFree = false;
        for (String sku : PurchaseSkus.getSkus()) {
            if (!AttendanceDatabase.hasPurchase(sku)) {
                continue;
            }
            if (sku.equals("ext_limits")) {
                // Math.max keeps an unlimited value set by a no-limits sku met earlier in the
                // loop. With no_limits first and ext_limits second, maxEvents stays
                // Integer.MAX_VALUE instead of dropping to 10.
                maxEvents = Math.max(maxEvents, 10);
                maxInstances = Math.max(maxInstances, 50);
            } else if (sku.equals("no_limits") || PurchaseSkus.isNoLimitsAdFree(sku)) {
                maxEvents = Integer.MAX_VALUE;
                maxInstances = Integer.MAX_VALUE;
            }
            // Checked for every owned sku, apart from the limit branches, so one item can lift
            // both the limits and the banner.
            if (PurchaseSkus.isAdFree(sku)) {
                adFree = true;
            }
        }
        // Rebuilding only on a change keeps the current views and listeners. The first call always
        // builds, because pageAdFree is still null.
        if (pageAdFree == null || pageAdFree != adFree) {
            setUpPage();
        }
    }

    private void setUpPage() {
        // Recorded first, so the next updateLimits compares against the state this build uses.
        pageAdFree = adFree;
        // Inflated without a parent, because it is either set as the content directly or handed to
        // the ad wrapper.
        View page = getLayoutInflater().inflate(R.layout.activity_main, null);
        if (adFree) {
            setContentView(page);
        } else {
            setContentView(AdWrapper.wrapWithAds(this, page, AD_UNIT_ID));
        }

        // The listeners are set again on every build, since each build inflates new views.
        findViewById(R.id.main_manage_events).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityMain.this, ActivityManageEvents.class);
                // The current limit and banner state go along as extras, taken from the fields
                // when the button is clicked.
                intent.putExtra("max_events", maxEvents);
                intent.putExtra("adfree", adFree);
                startActivity(intent);
            }
        });
        findViewById(R.id.main_register_attendance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityMain.this, ActivityPickEvent.class);
                intent.putExtra("adfree", adFree);
                intent.putExtra("max_instances", maxInstances);
                startActivity(intent);
            }
        });
        findViewById(R.id.main_metrics_and_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityMain.this, ActivityMetricsAndExport.class));
            }
        });
        findViewById(R.id.main_documentation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityMain.this, ActivityReadDocumentation.class));
            }
        });
        findViewById(R.id.main_backups).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackupsDialog();
            }
        });
        findViewById(R.id.main_unlock_features).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeaturesDialog();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.main_settings) {
            startActivity(new Intent(this, ActivityMainSettings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the purchasable items in the features dialog, each with a buy button.
     */
    private void showFeaturesDialog() {
        // The dialog is shown before its list is looked up, because an AlertDialog installs its
        // views when first shown and findViewById gives null before that.
        AlertDialog dialog = FeatureUtils.createFeaturesDialog(this);
        dialog.show();
        ViewGroup list = dialog.findViewById(R.id.features_list);

        // The store items for all known skus are turned into a Bundle of four parallel lists. Row
        // i uses element i of each list, so all four lists must have the same length.
        Bundle skuBundle = FeatureUtils.buildSkuBundle(BillingStandIn.querySkuItems(PurchaseSkus.getSkus()));
        ArrayList<String> skus = skuBundle.getStringArrayList("skus");
        ArrayList<String> titles = skuBundle.getStringArrayList("titles");
        ArrayList<String> descriptions = skuBundle.getStringArrayList("descriptions");
        ArrayList<String> prices = skuBundle.getStringArrayList("prices");
        for (int i = 0; i < skus.size(); i++) {
            // A final copy per row, so each buy button buys its own item.
            final String sku = skus.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(24, 12, 24, 12);
            TextView text = new TextView(this);
            // The text is the title passed through FeatureUtils.stripParentheses and trimmed, then
            // the description and the price, each on its own line.
            text.setText(FeatureUtils.stripParentheses(titles.get(i)).trim() + "\n" + descriptions.get(i) + "\n" + prices.get(i));
            // A width of 0 with weight 1 lets the text take the space left beside the button.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button buy = new Button(this);
            buy.setText(getString(R.string.main_buy));
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buy(sku);
                }
            });
            row.addView(buy);
            list.addView(row);
        }
    }

    private void buy(String sku) {
        // Only a purchase reported as paid is recorded. refresh then works out the limits again
        // and rebuilds the page if the banner state changed.
        if (BillingStandIn.purchase(sku)) {
            AttendanceDatabase.addPurchase(sku);
            refresh();
            Toast.makeText(this, getString(R.string.main_purchase_done), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.main_purchase_not_paid), Toast.LENGTH_LONG).show();
        }
    }

    private File getBackupDir() {
        // The directory is the parent of the path FileNameUtils gives for an .atb output;
        // createBackup uses the same call for its files.
        return FileNameUtils.getOutputFile(this, "backup", "atb").getParentFile();
    }

    private void showBackupsDialog() {
        // The adapter lists the backup files of that directory. It is final so that the item
        // listener, and the delete listener after it, can use it.
        final BackupListAdapter adapter = new BackupListAdapter(this, getBackupDir());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.main_backups));
        // With no backups the dialog shows a message instead of a list; creating a backup stays
        // possible either way.
        if (adapter.isEmpty()) {
            builder.setMessage(getString(R.string.main_no_backups));
        } else {
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showBackupActions(adapter, which);
                }
            });
        }
        builder.setPositiveButton(getString(R.string.main_create_backup), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                createBackup();
            }
        });
        builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
        builder.create().show();
    }

    private void showBackupActions(final BackupListAdapter adapter, final int index) {
        // The item at the clicked position is the backup file, and both restore and delete act on
        // it.
        final File backup = (File) adapter.getItem(index);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(backup.getName());
        builder.setMessage(getString(R.string.main_backup_question));
        builder.setPositiveButton(getString(R.string.main_restore), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restoring replaces the current data, so restoreBackup runs only after a second
                // yes.
                AlertDialog.Builder confirm = new AlertDialog.Builder(ActivityMain.this);
                confirm.setMessage(getString(R.string.main_restore_warning));
                confirm.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restoreBackup(backup);
                    }
                });
                confirm.setNegativeButton(getResources().getString(android.R.string.no), null);
                confirm.create().show();
            }
        });
        builder.setNeutralButton(getString(R.string.main_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion goes through the adapter by position, without a confirmation step.
                adapter.deleteBackup(index);
                Toast.makeText(ActivityMain.this, getString(R.string.main_backup_deleted), Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
        builder.create().show();
    }

    /**
     * Writes all data as JSON (.atb); app-local participants carry their picture as Base64.
     */
    private void createBackup() {
        try {
            // Collects everything to back up; pictures are then added to its participation objects
            // before they are written.
            AttendanceDataObject data = new AttendanceDataObject(this);
            for (Participation participation : data.getParticipations()) {
                // A participant's picture is the file named by its id plus .png in the app's files
                // directory. It is embedded only for app-local participants whose file exists.
                File picture = new File(getFilesDir(), participation.getId() + ".png");
                if (participation.isAppLocal() && picture.exists()) {
                    participation.setImage(Base64.encodeToString(FileUtils.readFileToByteArray(picture), Base64.DEFAULT));
                }
            }
            // The time stamp runs from year to second with zero-padded fields, so backup names
            // sort in the order the backups were made.
            File file = FileNameUtils.getOutputFile(this, "attendance_backup_" + LocalDateTime.now().toString("yyyyMMdd_HHmmss"), "atb");
            // Creates the backup directory if it does not exist yet, before the file is opened.
            file.getParentFile().mkdirs();
            // Written as UTF-8, the encoding restoreBackup reads with.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            gson.toJson(data, writer);
            writer.close();
            Toast.makeText(this, getString(R.string.main_backup_created, file.getName()), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Logger.error("Could not create backup: " + e);
            Toast.makeText(this, getString(R.string.main_backup_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces all data but the purchases with the backup's; .atz backups are gzip-compressed.
     */
    private void restoreBackup(File backup) {
        try {
            InputStream in = new FileInputStream(backup);
            // Only the name decides compression: a name ending in atz is read through gzip, and
            // anything else is read as plain JSON.
            if (backup.getName().endsWith("atz")) {
                in = new GZIPInputStream(in);
            }
            Reader reader = new InputStreamReader(in, "UTF-8");
            // Parsed with the same Expose-only Gson instance that wrote the backups.
            AttendanceDataObject data = gson.fromJson(reader, AttendanceDataObject.class);
            reader.close();
            // A file that does not read as a backup (empty, or no lists in it) leaves the data as it was.
            if (data == null || data.getEvents() == null || data.getInstances() == null || data.getParticipations() == null
                    || data.getAttendance() == null || data.getGroupParticipations() == null) {
                throw new IOException("not a backup: " + backup.getName());
            }

            // The stored data is cleared only after the file has been read and every list found.
            // Each list is then inserted in full, one kind after another.
            AttendanceDatabase.deleteAll();
            for (Event event : data.getEvents()) {
                AttendanceDatabase.insertEvent(event);
            }
            for (Instance instance : data.getInstances()) {
                AttendanceDatabase.insertInstance(instance);
            }
            for (Participation participation : data.getParticipations()) {
                AttendanceDatabase.insertParticipation(this, participation);
            }
            for (Attendance attendance : data.getAttendance()) {
                AttendanceDatabase.insertAttendance(attendance);
            }
            for (GroupParticipation groupParticipation : data.getGroupParticipations()) {
                AttendanceDatabase.insertGroupParticipation(groupParticipation);
            }
            Toast.makeText(this, getString(R.string.main_restored), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Logger.error("Could not restore backup: " + e);
            Toast.makeText(this, getString(R.string.main_restore_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Base for the single-line editors below. The notes editor builds its own EditText so that it
     * can span lines.
     */
    public static EditText createEditText(Context context) {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        return editText;
    }

    public static EditText createTitleEditText(Context context) {
        EditText editText = createEditText(context);
        // Capitalises the first letter of each sentence.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        return editText;
    }

    public static EditText createNameEditText(Context context) {
        EditText editText = createEditText(context);
        // Marks the text as a person's name and capitalises each word.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        return editText;
    }

    public static EditText createNotesEditText(Context context) {
        EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Multi-line and at least three lines high, unlike the single-line fields.
        editText.setMinLines(3);
        return editText;
    }
}
