/*
 * Builds old versions of attendance.db by hand and checks what DatabaseHelper and
 * AttendanceDatabase make of them when opened. createOld writes raw SQL into the app's database
 * file and stamps it with a schema version, so the next open through the helper runs its upgrade.
 * columns and count read the outcome: a table's column names in order, and how many rows match a
 * where clause. AsyncTask execution is redirected with ShadowPausedAsyncTask.overrideExecutor so
 * each test decides whether background work is caught or run at once.
 */
package lorriza.apps.attendance.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /** A 1x1 PNG, as the app stored pictures before they moved to files. */
    private static final String PICTURE =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    private final Context context = RuntimeEnvironment.getApplication();

    private SQLiteDatabase createOld(int version, String... sql) {
        // The file is made under the name the upgraded database is later reopened under, so the
        // helper finds this file and its version.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("attendance.db"), null);
        for (String statement : sql) {
            db.execSQL(statement);
        }
        // The version is stamped last. An SQLiteOpenHelper seeing version 0 would treat the file
        // as new and call onCreate instead of upgrading.
        db.setVersion(version);
        return db;
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        // A null projection returns every column in table order. Two databases then match only if
        // the upgrade also placed the columns in the same order.
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        List<String> names = Arrays.asList(cursor.getColumnNames());
        cursor.close();
        return names;
    }

    private static int count(SQLiteDatabase db, String table, String where) {
        Cursor cursor = db.query(table, null, where, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void version12PicturesMoveToFilesWhenTheAppOpensTheDatabase() {
        // Versions 12 to 15 have today's tables: the later steps only move the pictures.
        SQLiteDatabase old = createOld(12);
        // Today's tables are created straight on the old connection while its version stays at 12,
        // so the open that follows upgrades from 12.
        new DatabaseHelper(context).onCreate(old);
        ContentValues row = new ContentValues();
        row.put("participation_short_id", "p");
        row.put("participant_name", "Ann");
        row.put("participant_image", PICTURE);
        long withPicture = old.insert("participation", null, row);
        row.put("participant_name", "Bob");
        row.putNull("participant_image");
        // This row has the same values but no image, to check that a row without a picture gets no
        // file.
        long withoutPicture = old.insert("participation", null, row);
        old.close();

        List<Runnable> background = new ArrayList<>();
        // Every task handed to the AsyncTask executor lands in this list and never runs. Whatever
        // the open achieves must therefore happen before the constructor returns.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        new AttendanceDatabase(context);
        // nothing is left to the background: the pictures have moved once the database is open
        assertTrue(background.isEmpty());

        // A picture file is named after its participation row id. A length above zero shows the
        // bytes were written, not just the file created.
        File picture = new File(context.getFilesDir(), withPicture + ".png");
        assertTrue(picture.length() > 0);
        assertFalse(new File(context.getFilesDir(), withoutPicture + ".png").exists());
        SQLiteDatabase upgraded = context.openOrCreateDatabase("attendance.db", 0, null);
        assertEquals(1, count(upgraded, "participation", "participant_image = '' AND _id = " + withPicture));
        upgraded.close();
        // The moved row still reads back through the app's own API.
        assertEquals("Ann", AttendanceDatabase.getParticipation(withPicture).getName());
    }

    @Test
    public void olderVersionsEndWithTheTablesOfAFreshInstall() {
        // This in-memory database, with the fresh-install schema, is the reference every upgraded
        // table is compared against.
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        new DatabaseHelper(context).onCreate(fresh);
        String[] tables = { "events", "participation", "instances", "attendance", "group_participation", "purchases" };

        // Version 4 had order_history and a group_participation without group_name; version 2 had
        // no group_participation at all.
        for (int version : new int[] { 4, 2 }) {
            // The file is deleted each round so the next version starts from a new file, not the
            // one just upgraded.
            context.deleteDatabase("attendance.db");
            SQLiteDatabase old = createOld(version,
                    "create table events( _id integer primary key autoincrement, name text not null, description text not null, icon_id integer);",
                    "create table participation( _id integer primary key autoincrement, event_id integer, participant_id integer, participation_short_id text not null, participant_name text not null);",
                    "create table instances( _id integer primary key autoincrement, event_id integer, instance_data text not null);",
                    "create table attendance( _id integer primary key autoincrement, instance_id integer, participant_id integer, status integer);",
                    "create table order_history( _id integer primary key autoincrement, sku text);",
                    "create table purchases( sku text not null primary key );",
                    "insert into participation(event_id, participant_id, participation_short_id, participant_name) values (1, 7, 'p', 'Ann');",
                    "insert into purchases values ('adfree');");
            // Of the two rounds only version 4 takes this branch, giving the upgrade an existing
            // group_participation to alter; for version 2 it must be created.
            if (version >= 3) {
                old.execSQL("create table group_participation( _id integer primary key autoincrement, event_id integer, group_id integer);");
            }
            old.close();

            // Background tasks now run at once on the calling thread, so any upgrade work they
            // carry is done before the checks.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            DatabaseHelper helper = new DatabaseHelper(context);
            SQLiteDatabase upgraded = helper.getWritableDatabase();
            assertEquals(16, upgraded.getVersion());
            for (String table : tables) {
                // The message names the version and the table, so a failure shows which round and
                // table differ.
                assertEquals(version + ": " + table, columns(fresh, table), columns(upgraded, table));
            }
            assertEquals(0, count(upgraded, "sqlite_master", "name = 'order_history'"));
            // The participant row written into the old table survives the upgrade.
            assertEquals(1, count(upgraded, "participation", "participant_name = 'Ann'"));
            // The purchases of a version below 5 are dropped with its order history.
            assertEquals(0, count(upgraded, "purchases", null));
            helper.close();
        }
        fresh.close();
    }
}
