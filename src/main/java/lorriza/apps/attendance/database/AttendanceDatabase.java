/*
 * Wraps one shared SQLiteDatabase in static methods that read, write and delete rows of the
 * events, instances, participation, attendance, group_participation and purchases tables. The
 * constructor or initialize must run first, because they set the static database handle that the
 * other database methods use without checking. Reads go through database.query, and a read* helper
 * turns each row into a model object. The helpers look up columns by name, so the order inside the
 * column arrays does not matter. Some reads sort in memory with comparators that query the
 * database again for every comparison. addParticipation and the delete methods chain calls to keep
 * attendance rows in step with participations and instances.
 */
package lorriza.apps.attendance.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import org.apache.commons.io.IOUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.Event;
import lorriza.apps.attendance.models.GroupParticipation;
import lorriza.apps.attendance.models.Instance;
import lorriza.apps.attendance.models.Participation;
import lorriza.apps.attendance.util.CollationHelper;

/**
 * Static access to the attendance SQLite tables.
 */
public class AttendanceDatabase {

    /**
     * Log tag; only insertParticipation uses it, when storing a contact image fails.
     */
    private static final String TAG = AttendanceDatabase.class.getName();

    /**
     * Set by the constructor and by initialize, but only initialize reads it: the constructor
     * reopens the database even when this is already true.
     */
    private static boolean initialized = false;

    /**
     * Shared handle used by every query. It stays null until the constructor or initialize runs.
     */
    private static SQLiteDatabase database;

    /**
     * Helper that opened the handle; each constructor call replaces it.
     */
    private static DatabaseHelper dbHelper;
    
    /**
     * Column set for participation reads. participation_short_id is written on insert but is not
     * listed here, so it is never read back.
     */
    private static String[] participationColumns =
    	{"_id", "event_id", "participant_id", "participant_name", "participant_notes", "participant_email", 
    		"participant_job_title", "participant_company", "participant_phone", "participant_image"};
    
    /**
     * Column set for event reads and lookups by _id.
     */
    private static String[] eventColumns =
        {"_id", "name", "description", "icon_id"};
    
    /**
     * instance_data holds the date as yyyy-MM-dd text, while hour and minute sit in their own
     * integer columns; insertInstance, updateInstance and createInstance write this split.
     */
    private static String[] instanceColumns =
        {"_id", "event_id", "instance_data", "instance_notes", "instance_hour", "instance_minute"};
    
    /**
     * In attendance rows participant_id holds a participation _id, not a contact id;
     * addParticipation and deleteParticipation both match it against participation._id.
     */
    private static String[] attendanceColumns =
        {"_id", "instance_id", "participant_id", "status", "note", "is_late"};

    /**
     * Column set for group_participation reads.
     */
    private static String[] groupParticipationColumns =
        {"_id", "event_id", "group_id", "group_name"};


    /**
     * Opens the writable database and marks the store as initialized.
     *
     * @param context context used to create the database helper
     */
    public AttendanceDatabase(Context context) {
        // Unlike initialize, the constructor has no guard: each call builds a new helper and
        // replaces the shared handle.
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        initialized = true;
    }

    /**
     * Rows come back in whatever order SQLite returns them. If the cursor is null the list is
     * empty.
     */
    public static List<Event> getAllEvents() {
        List<Event> events = new ArrayList<Event>();
        Cursor cursor = database.query("events", eventColumns, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Event event = readEvent(cursor);
                events.add(event);
            }
            cursor.close();
        }
        return events;
    }

    public static List<Event> getEventsSortedByName(boolean ascending) {
        // dir can only be ASC or DESC, so the ORDER BY clause stays fixed. Names are ordered by
        // SQLite's text comparison, not by CollationHelper as participations are.
        String dir = ascending ? "ASC" : "DESC";
        List<Event> dat = new ArrayList<Event>();
        Cursor cursor = database.query("events", eventColumns, null, null, null, null, "name " + dir);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Event event = readEvent(cursor);
                dat.add(event);
            }
            cursor.close();
        }
        return dat;
    }

    /**
     * Despite the name, events are ordered by the value getFirstInstanceDateTime returns for them,
     * not by _id. ascending=true puts the event with the earlier value first. Each comparison
     * runs two instance queries. Sorting 10 events takes a few dozen comparisons, so around a
     * hundred queries.
     */
    public static List<Event> getEventsSortedById(final boolean ascending) {
        // Loads every event first; the ordering happens afterwards in the comparator below.
        List<Event> dat = new ArrayList<Event>();
        Cursor cursor = database.query("events", eventColumns, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Event event = readEvent(cursor);
                dat.add(event);
            }
            // The sort runs while the cursor is still open. Each comparison calls
            // getFirstInstanceDateTime twice, and each of those loads and sorts all instances of
            // one event.
            Collections.sort(dat, new Comparator<Event>() {
                public int compare(Event lhs, Event rhs) {
                    // Descending order swaps the operands instead of negating the result, so equal
                    // first dates still compare as 0.
                    if (!ascending) {
                        return getFirstInstanceDateTime(rhs.getId()).compareTo(getFirstInstanceDateTime(lhs.getId()));
                    }
                    else {
                        return getFirstInstanceDateTime(lhs.getId()).compareTo(getFirstInstanceDateTime(rhs.getId()));
                    }
                }

            });
            cursor.close();
        }
        return dat;
    }

    /**
     * The id goes into the WHERE text as a number, and no selection arguments are bound.
     */
    public static List<GroupParticipation> getGroupParticipationsForEvent(long eventId) {
        List<GroupParticipation> groupParticipations = new ArrayList<GroupParticipation>();
        Cursor cursor = database.query("group_participation", groupParticipationColumns, "event_id = " + eventId, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                GroupParticipation groupParticipation = readGroupParticipation(cursor);
                groupParticipations.add(groupParticipation);
            }
            cursor.close();
        }
        return groupParticipations;
    }

    /**
     * Unfiltered read across all events, in database order.
     */
    public static List<GroupParticipation> getAllGroupParticipations() {
        List<GroupParticipation> groupParticipations = new ArrayList<GroupParticipation>();
        Cursor cursor = database.query("group_participation", groupParticipationColumns, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                GroupParticipation groupParticipation = readGroupParticipation(cursor);
                groupParticipations.add(groupParticipation);
            }
            cursor.close();
        }
        return groupParticipations;
    }

    /**
     * Sorts instances of all events together, earliest date and time first. Collections.sort is
     * stable, so instances with the same date and time keep their database order.
     */
    public static List<Instance> getAllInstances() {
        List<Instance> instances = new ArrayList<Instance>();
        Cursor cursor = database.query("instances", instanceColumns, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Instance instance = readInstance(cursor);
                instances.add(instance);
            }
            Collections.sort(instances, new Comparator<Instance>() {
                @Override
                public int compare(Instance lhs, Instance rhs) {
                    // Compares full date plus time, so two instances on the same day are ordered
                    // by hour and minute.
                    return lhs.getLocalDateTime().compareTo(rhs.getLocalDateTime());
                }
            });
            cursor.close();
        }
        return instances;
    }

    /**
     * Every participation of every event, unsorted.
     */
    public static List<Participation> getAllParticipations() {
        List<Participation> particpants = new ArrayList<Participation>();
        Cursor cursor = database.query("participation", participationColumns, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Participation participation = readParticipation(cursor);
                particpants.add(participation);
            }
            cursor.close();
        }
        return particpants;
    }

    /**
     * Database order; getParticipationsForEventSorted builds on this list.
     */
    public static List<Participation> getParticipationsForEvent(long eventId) {
        List<Participation> particpants = new ArrayList<Participation>();
        Cursor cursor = database.query("participation", participationColumns, "event_id = " + eventId, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Participation participation = readParticipation(cursor);
                particpants.add(participation);
            }
            cursor.close();
        }
        return particpants;
    }

    /**
     * Loads through getParticipationsForEvent, then sorts in memory by name. The ascending flag is
     * passed to CollationHelper rather than the list being reversed afterwards.
     */
    public static List<Participation> getParticipationsForEventSorted(long eventId, final boolean ascending) {
        List<Participation> particpants = getParticipationsForEvent(eventId);
        Collections.sort(particpants, new Comparator<Participation>() {
            @Override
            public int compare(Participation lhs, Participation rhs) {
                return CollationHelper.compare(lhs.getName(), rhs.getName(), ascending);
            }
        });
        return particpants;
    }

    /**
     * Returns the open cursor, positioned before the first row, and SQLite has already sorted it
     * by name. The caller must close it, and readParticipation can map its rows.
     */
    public static Cursor queryParticipationsForEventCursor(long eventId) {
        return database.query("participation", participationColumns, "event_id = " + eventId, null, null, null, "participant_name ASC");
    }

    /**
     * The attendance row with this id must exist, because the cursor is read right after
     * moveToFirst without a count check.
     */
    public static Attendance getAttendance(long id) {
        Cursor attendanceCursor = database.query("attendance", attendanceColumns, "_id = " + id,
                null, null, null, null);
        attendanceCursor.moveToFirst();
        Attendance attendance = readAttendance(attendanceCursor);
        attendanceCursor.close();
        return attendance;
    }

    /**
     * Each comparison runs two participation queries. If either participation row is missing, the
     * pair compares as equal and keeps its relative order.
     */
    public static List<Attendance> getAttendanceSortedByName(long instanceId, final boolean ascending) {
        List<Attendance> attendance = getAttendanceForInstance(instanceId);
        Collections.sort(attendance, new Comparator<Attendance>() {
            @Override
            public int compare(Attendance lhs, Attendance rhs) {
                Participation p1 = getParticipation(lhs.getParticipantId());
                Participation p2 = getParticipation(rhs.getParticipantId());
                if (p1 != null && p2 != null)
                    return CollationHelper.compare(p1.getName(), p2.getName(), ascending);
                else
                    return 0;
            }
        });
        return attendance;
    }

    /**
     * The participation id comes first and the instance id second. When no row matches, the method
     * returns a new, unsaved Attendance whose status is STATUS_NOT_SET; nothing is inserted.
     */
    public static Attendance getAttendanceForInstanceAndParticipant(long participationId, long instanceId) {
        Cursor attendanceCursor = database.query("attendance", attendanceColumns, "instance_id = "
                + instanceId + " AND participant_id = " + participationId,
                null, null, null, null);
        // moveToFirst places the cursor on the first match, so if several rows match, only the
        // first one is returned.
        attendanceCursor.moveToFirst();
        if (attendanceCursor.getCount() == 0) {
            // nope, doesn't exist
            attendanceCursor.close();
            Attendance attendance = new Attendance();
            attendance.setStatus(Attendance.STATUS_NOT_SET);
            return attendance;
        }
        else {
            Attendance attendance = readAttendance(attendanceCursor);
            attendanceCursor.close();
            return attendance;
        }
    }

    /**
     * All attendance rows of one instance, in database order.
     */
    public static List<Attendance> getAttendanceForInstance(long instanceId) {
        List<Attendance> dat = new ArrayList<Attendance>();
        Cursor cursor = database.query("attendance", attendanceColumns, "instance_id = " + instanceId, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                dat.add(readAttendance(cursor));
            }
            cursor.close();
        }
        return dat;
    }

    /**
     * The argument is a participation _id, matched against attendance.participant_id.
     */
    public static List<Attendance> getAttendanceForParticipant(long participationId) {
        List<Attendance> dat = new ArrayList<Attendance>();
        Cursor cursor = database.query("attendance", attendanceColumns, "participant_id = " + participationId, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                dat.add(readAttendance(cursor));
            }
            cursor.close();
        }
        return dat;
    }

    /**
     * Both ends are inclusive. If either date is null, no row is added and the list comes back
     * empty. If startDate is after endDate, only instances dated exactly on one of the two ends
     * are kept.
     */
    public static List<Attendance> getAttendanceForParticipantBetween(long participationId, LocalDate startDate, LocalDate endDate) {
        List<Attendance> dat = new ArrayList<Attendance>();
        Cursor cursor = database.query("attendance", attendanceColumns, "participant_id = " + participationId, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Attendance attendance = readAttendance(cursor);
                // One extra query per attendance row. Each row's instance_id must point to an
                // existing instance, because the result is used without a null check.
                Instance instance = getInstance(attendance.getInstanceId());
                if (startDate != null && endDate != null) {
                    // An instance dated on startDate fails isAfter here, but the first isEqual
                    // branch below catches it; the same holds for endDate.
                    if (instance.getLocalDate().isAfter(startDate) && instance.getLocalDate().isBefore(endDate))
                        dat.add(attendance);
                    else if (startDate.isEqual(instance.getLocalDate()))
                        dat.add(attendance);
                    else if (endDate.isEqual(instance.getLocalDate()))
                        dat.add(attendance);
                }
            }
            cursor.close();
        }
        return dat;
    }

    /**
     * The event must exist, because the row is read after moveToFirst without a count check.
     */
    public static Event getEvent(long eventId) {
        Cursor eventCursor = database.query("events", eventColumns, "_id = " + eventId, null, null, null, null);
        eventCursor.moveToFirst();
        Event event = readEvent(eventCursor);
        eventCursor.close();
        return event;
    }

    /**
     * Reads every matching row and keeps the last one. If no row matches, the method returns null.
     */
    public static Instance getInstance(long id) {
        Cursor instanceCursor = database.query("instances", instanceColumns, "_id = " + id,
                null, null, null, null);
        Instance instance = null;
        if (instanceCursor != null) {
            while (instanceCursor.moveToNext()) {
                instance = readInstance(instanceCursor);
            }
            instanceCursor.close();
        }
        return instance;
    }

    /**
     * Order 887 sorts earliest first, so element 0 is the first instance. Events with no
     * instances get a fixed fallback value instead of null, so the getEventsSortedById comparator
     * never receives null.
     */
    private static LocalDateTime getFirstInstanceDateTime(long eventId) {
        // 887: sorted with the earliest date first
        List<Instance> instances = AttendanceDatabase.getInstancesForEventSorted(eventId, 887);
        // The fallback lies in the year 3000. In ascending order, events without instances
        // therefore sort after every event whose first instance is dated earlier; in descending
        // order they come first.
        if (instances.size() > 0)
            return instances.get(0).getLocalDateTime();
        else
            return new LocalDateTime(3000, 1, 1, 0, 0);
    }

    /**
     * Counts rows through the cursor's getCount instead of SQL COUNT. status is compared as a
     * plain integer.
     */
    public static int countAttendanceWithStatus(long instanceId, int status) {
        Cursor cursor = database.query("attendance", new String[] { "_id" }, "instance_id = " + instanceId + " AND status = " + status, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts instance rows for the event by cursor size.
     */
    public static int countInstancesForEvent(long eventId) {
        Cursor cursor = database.query("instances", new String[] { "_id" }, "event_id = " + eventId, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns null when no row has this id; getAttendanceSortedByName relies on that null.
     */
    public static Participation getParticipation(long id) {
        Cursor cursor = database.query("participation", participationColumns, "_id = " + id, null, null, null, null);
        Participation participation = null;
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            participation = readParticipation(cursor);
        }
        cursor.close();
        return participation;
    }

    /**
     * The sku is bound through the ? placeholder. String.valueOf turns a null sku into the text
     * "null". The method returns true only when exactly one row matches, and addPurchase keeps
     * duplicates out by checking first.
     */
    public static boolean hasPurchase(String sku) {
        boolean hasIt = false;
        Cursor cursor = database.query("purchases", new String [] { "sku" }, "sku = ?", new String[] { String.valueOf(sku) }, null, null, null);
        if (cursor.getCount() == 1) {
            hasIt = true;
        }
        cursor.close();
        return hasIt;
    }

    /**
     * Does nothing once the constructor or an earlier call has run.
     */
    public static void initialize(Context context) {
        // The guard makes repeated calls cheap and keeps the first helper and handle.
        if (!initialized) {
            dbHelper = new DatabaseHelper(context);
            database = dbHelper.getWritableDatabase();
            initialized = true;
        }
    }

    /**
     * Writes the model's own _id instead of letting SQLite choose one. The row id that insert
     * returns is discarded, and SQLiteDatabase.insert reports a failure as -1 rather than
     * throwing.
     */
    public static void insertAttendance(Attendance attendance) {
        ContentValues values = new ContentValues();
        values.put("_id", attendance.getId());
        values.put("instance_id", attendance.getInstanceId());
        values.put("note", attendance.getNote());
        values.put("participant_id", attendance.getParticipantId());
        values.put("status", attendance.getStatus());
        values.put("is_late", attendance.getIsLate());
        database.insert("attendance", null, values);
    }

    /**
     * Same pattern as insertAttendance: the event's existing _id is written as given.
     */
    public static void insertEvent(Event event) {
        ContentValues values = new ContentValues();
        values.put("_id", event.getId());
        values.put("name", event.getName());
        values.put("description", event.getDescription());
        values.put("icon_id", event.getIconId());
        database.insert("events", null, values);
    }

    /**
     * Copies every field, including _id, from the model.
     */
    public static void insertGroupParticipation(GroupParticipation groupParticipation) {
        ContentValues values = new ContentValues();
        values.put("_id", groupParticipation.getId());
        values.put("event_id", groupParticipation.getEventId());
        values.put("group_id", groupParticipation.getGroupId());
        values.put("group_name", groupParticipation.getGroupName());
        database.insert("group_participation", null, values);
    }

    /**
     * The date is written as yyyy-MM-dd text and the time as separate hour and minute values, so
     * seconds are not kept.
     */
    public static void insertInstance(Instance instance) {
        ContentValues values = new ContentValues();
        values.put("_id", instance.getId());
        values.put("instance_data", instance.getLocalDate().toString("yyyy-MM-dd"));
        values.put("event_id", instance.getEventId());
        values.put("instance_hour", instance.getHour());
        values.put("instance_minute", instance.getMinute());
        values.put("instance_notes", instance.getNotes());
        database.insert("instances", null, values);
    }

    /**
     * Doubles each single quote so the text can sit inside a single-quoted SQL literal; for
     * example O'Neil becomes O''Neil. text must not be null.
     */
    public static String escapeQuotes(String text) {
        return text.replaceAll("'", "''");
    }

    /**
     * The image is not written to the participant_image column. Instead it is decoded from Base64
     * and saved as a PNG file named after the participation id in the app's private file storage.
     */
    public static void insertParticipation(Context context, Participation participation) {
        ContentValues values = new ContentValues();
        values.put("_id", participation.getId());
        values.put("event_id", participation.getEventId());
        values.put("participant_id", participation.getContactId());
        values.put("participant_name", participation.getName());
        values.put("participant_notes", participation.getNotes());
        values.put("participation_short_id", "");
        values.put("participant_job_title", participation.getJobTitle());
        values.put("participant_company", participation.getCompany());
        values.put("participant_email", participation.getEmail());
        values.put("participant_phone", participation.getPhone());

        String strImageBytes = participation.getImage();
        if (strImageBytes != null && strImageBytes.length() > 0) {
            // we have an image : )
            byte[] decodedString = Base64.decode(strImageBytes, Base64.DEFAULT);
            // decodeByteArray returns null when the bytes are not an image. compress then fails
            // inside the try, the failure is logged, and the row is still inserted. Invalid Base64
            // makes Base64.decode throw before the try, so no row is inserted.
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            FileOutputStream fos = null;
            try {
                fos = context.openFileOutput(participation.getId() + ".png", Context.MODE_PRIVATE);
                // PNG is lossless, so Android ignores the quality value 90.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            } catch (Exception e) {
                Log.e(TAG, "Problem storing contact image!");
            } finally {
                // closeQuietly also copes with fos still being null when openFileOutput failed.
                IOUtils.closeQuietly(fos);
            }
        }

        // The insert runs only after the image step, whether or not that step succeeded.
        database.insert("participation", null, values);
    }

    public static void addPurchase(String sku) {
        // This check makes repeated calls with the same sku insert one row at most.
        if (!hasPurchase(sku)) {
            ContentValues values = new ContentValues();
            values.put("sku", sku);
            database.insert("purchases", null, values);
        }
    }

    /**
     * _id is used only in the WHERE clause. If no row has that id, the update changes nothing and
     * reports nothing.
     */
    public static void updateAttendance(Attendance attendance) {
        ContentValues values = new ContentValues();
        values.put("instance_id", attendance.getInstanceId());
        values.put("participant_id", attendance.getParticipantId());
        values.put("status", attendance.getStatus());
        values.put("note", attendance.getNote());
        values.put("is_late", attendance.getIsLate());
        database.update("attendance", values, "_id = " + attendance.getId(), null);
    }

    /**
     * Clears the five event-related tables but leaves purchases and any saved contact image files
     * alone.
     */
    public static void deleteAll() {
        database.delete("events", null, null);
        database.delete("instances", null, null);
        database.delete("participation", null, null);
        database.delete("attendance", null, null);
        database.delete("group_participation", null, null);
    }

    /**
     * Only name, description and icon are updated; the event id selects the row.
     */
    public static void updateEvent(Event event) {
        long id = event.getId();
        ContentValues values = new ContentValues();
        values.put("name", event.getName());
        values.put("description", event.getDescription());
        values.put("icon_id", event.getIconId());
        database.update("events", values, "_id = " + id, null);
    }

    /**
     * participantId is a contact id here, matched against participation.participant_id, not
     * against participation._id.
     */
    public static boolean isParticipantInEvent(long eventId, long participantId) {
        Cursor cursor = database.query("participation", participationColumns, "event_id = " + eventId + " AND participant_id = " + participantId,
                null, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * Writes the same split of date text, hour and minute as insertInstance.
     */
    public static void updateInstance(Instance instance) {
        ContentValues values = new ContentValues();
        values.put("instance_data", instance.getLocalDate().toString("yyyy-MM-dd"));
        values.put("event_id", instance.getEventId());
        values.put("instance_notes", instance.getNotes());
        values.put("instance_hour", instance.getHour());
        values.put("instance_minute", instance.getMinute());
        database.update("instances", values, "_id = " + instance.getId(), null);
    }

    /**
     * Exact, case-sensitive equality on the name. escapeQuotes keeps a name such as O'Neil from
     * ending the SQL literal early.
     */
    public static boolean isParticipantNameInEvent(long eventId, String name) {
        name = escapeQuotes(name);
        Cursor cursor = database.query("participation", participationColumns, "event_id = " + eventId + " AND participant_name = '" + name + "'",
                null, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * The update runs on the caller's thread, so a read made right after the call sees the new
     * values. id and values are final so the Runnable can capture them.
     */
    public static void updateParticipation(final Participation participation) {
        // Unlike insertParticipation, this stores the image string itself in the participant_image
        // column and writes no file.
        final long id = participation.getId();
        final ContentValues values = new ContentValues();
        values.put("event_id", participation.getEventId());
        values.put("participant_id", participation.getContactId());
        values.put("participant_name", participation.getName());
        values.put("participant_notes", participation.getNotes());
        values.put("participant_email", participation.getEmail());
        values.put("participant_job_title", participation.getJobTitle());
        values.put("participant_company", participation.getCompany());
        values.put("participant_phone", participation.getPhone());
        values.put("participant_image", participation.getImage());
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                database.update("participation", values, "_id = " + id, null);
            }
        });
        th.run();
    }

    /**
     * Makes a fresh row with an empty note and is_late false, and returns the new row id, or -1 if
     * the insert failed.
     */
    public static long insertAttendanceRecord(long eventInstanceId, long participantId, int status) {
        ContentValues values = new ContentValues();
        values.put("instance_id", eventInstanceId);
        values.put("participant_id", participantId);
        values.put("status", status);
        values.put("note", "");
        values.put("is_late", false);
        long id = database.insert("attendance", null, values);
        return id;
    }

    /**
     * No _id is supplied, and the value insert returns is passed back as the new event's id.
     */
    public static long createEvent(String eventName, int iconId) {
        ContentValues values = new ContentValues();
        values.put("name", eventName);
        values.put("description", "");
        values.put("icon_id", iconId);
        long id = database.insert("events", null, values);
        return id;
    }

    /**
     * group_name starts empty; only the two ids are filled in.
     */
    public static long createGroupParticipation(long eventId, long groupId) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("group_id", groupId);
        values.put("group_name", "");
        return database.insert("group_participation", null, values);
    }

    /**
     * Only date, hour and minute are stored; the seconds and milliseconds of dt are dropped.
     */
    public static long createInstance(long eventId, LocalDateTime dt) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("instance_data", dt.toString("yyyy-MM-dd"));
        values.put("instance_notes", "");
        values.put("instance_hour", dt.getHourOfDay());
        values.put("instance_minute", dt.getMinuteOfHour());
        long id = database.insert("instances", null, values);
        return id;
    }

    /**
     * Unlike insertParticipation, this keeps the image string in the participant_image column.
     * After the insert it makes sure the new participation has one attendance row in every
     * instance of the event; for example, an event with three instances ends up with three new
     * rows of status 0.
     */
    public static long addParticipation(long eventId, long participantId, String participantName, String notes,
                                        String email, String jobTitle, String company, String phone, String image) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("participant_id", participantId);
        values.put("participant_name", participantName);
        values.put("participant_notes", notes);
        values.put("participation_short_id", "");
        values.put("participant_email", email);
        values.put("participant_job_title", jobTitle);
        values.put("participant_company", company);
        values.put("participant_phone", phone);
        values.put("participant_image", image);
        long id = database.insert("participation", null, values);

        // insert attendance records for this new participant in this event
        List<Instance> instances = AttendanceDatabase.getInstancesForEvent(eventId);
        for (Instance instance : instances) {
            // rec turns true once any attendance row of this instance already belongs to the new
            // participation id, and then stays true.
            boolean rec = false;
            List<Attendance> instanceAttendance = AttendanceDatabase.getAttendanceForInstance(instance.getId());
            for (Attendance attendance : instanceAttendance) {
                if (!rec && attendance.getParticipantId() == id) {
                    rec = true;
                }
            }
            if (!rec) {
                // no record for this participant in this instance yet: add one
                insertAttendanceRecord(instance.getId(), id, 0);
            }
        }
        return id;
    }

    /**
     * Ids are read with getInt, and is_late is read back as an integer.
     */
    private static Attendance readAttendance(Cursor cursor) {
        Attendance attendance = new Attendance();
        attendance.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        attendance.setInstanceId(cursor.getInt(cursor.getColumnIndex("instance_id")));
        attendance.setParticipantId(cursor.getInt(cursor.getColumnIndex("participant_id")));
        attendance.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        attendance.setNote(cursor.getString(cursor.getColumnIndex("note")));
        attendance.setIsLate(cursor.getInt(cursor.getColumnIndex("is_late")));
        return attendance;
    }

    /**
     * Maps one event row; the cursor must already be on a row.
     */
    private static Event readEvent(Cursor cursor) {
        Event event = new Event();
        event.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        event.setName(cursor.getString(cursor.getColumnIndex("name")));
        event.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        event.setIconId(cursor.getInt(cursor.getColumnIndex("icon_id")));
        return event;
    }

    /**
     * Maps one group_participation row; group_name may be the empty string that
     * createGroupParticipation writes.
     */
    private static GroupParticipation readGroupParticipation(Cursor cursor) {
        GroupParticipation groupParticipation = new GroupParticipation();
        groupParticipation.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        groupParticipation.setEventId(cursor.getLong(cursor.getColumnIndex("event_id")));
        groupParticipation.setGroupId(cursor.getLong(cursor.getColumnIndex("group_id")));
        groupParticipation.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
        return groupParticipation;
    }

    /**
     * setDateAndTime receives the stored date text together with the hour and minute columns, the
     * pieces the write methods split apart.
     */
    private static Instance readInstance(Cursor cursor) {
        Instance instance = new Instance();
        instance.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        instance.setEventId(cursor.getInt(cursor.getColumnIndex("event_id")));
        instance.setDateAndTime(cursor.getString(cursor.getColumnIndex("instance_data")),
                cursor.getInt(cursor.getColumnIndex("instance_hour")),
                cursor.getInt(cursor.getColumnIndex("instance_minute")));
        instance.setNotes(cursor.getString(cursor.getColumnIndex("instance_notes")));
        return instance;
    }

    /**
     * Public, and it reads any cursor that has these column names, such as the one
     * queryParticipationsForEventCursor returns.
     */
    public static Participation readParticipation(Cursor cursor) {
        Participation participation = new Participation();
        participation.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        participation.setEventId(cursor.getLong(cursor.getColumnIndex("event_id")));
        participation.setContactId(cursor.getLong(cursor.getColumnIndex("participant_id")));
        participation.setName(cursor.getString(cursor.getColumnIndex("participant_name")));
        participation.setNotes(cursor.getString(cursor.getColumnIndex("participant_notes")));
        participation.setJobTitle(cursor.getString(cursor.getColumnIndex("participant_job_title")));
        participation.setCompany(cursor.getString(cursor.getColumnIndex("participant_company")));
        participation.setEmail(cursor.getString(cursor.getColumnIndex("participant_email")));
        participation.setPhone(cursor.getString(cursor.getColumnIndex("participant_phone")));
        return participation;
    }

    public static void deleteEvent(long eventId) {
        // The event row goes first. The participations are then read while their rows still exist,
        // and this list drives the attendance cleanup below.
        database.delete("events", "_id = " + eventId, null);
        List<Participation> participations = AttendanceDatabase.getParticipationsForEvent(eventId);
        for (Participation participation : participations) {
            database.delete("participation", "event_id = " + eventId, null);
            // Removes each participation's attendance rows, matched by participation _id.
            deleteParticipationAndAttendance(participation);
        }
        List<Instance> instances = AttendanceDatabase.getInstancesForEvent(eventId);
        // Instance rows are removed directly rather than through deleteInstance.
        for (Instance instance : instances) {
            database.delete("instances", "_id = " + instance.getId(), null);
        }
        List<GroupParticipation> groups= AttendanceDatabase.getGroupParticipationsForEvent(eventId);
        // Group links go last, one delete per row, matched by _id.
        for (GroupParticipation groupParticipation : groups)
            deleteGroupParticipation(groupParticipation);
    }

    /**
     * Deletes a single link by its _id; the event and the group itself are left alone.
     */
    public static void deleteGroupParticipation(GroupParticipation groupParticipation) {
        long id = groupParticipation.getId();
        database.delete("group_participation", "_id = " + id, null);
    }

    /**
     * Removes the instance together with every attendance row that points to it.
     */
    public static void deleteInstance(long instanceId) {
        database.delete("instances", "_id = " + instanceId, null);
        database.delete("attendance", "instance_id = " + instanceId, null);
    }

    /**
     * Same two deletes as deleteParticipationAndAttendance, but it takes an id instead of a model.
     */
    public static void deleteParticipation(long participationId) {
        database.delete("participation", "_id = " + participationId, null);
        database.delete("attendance", "participant_id = " + participationId, null);
    }

    /**
     * deleteEvent uses this once for each participation it loaded.
     */
    private static void deleteParticipationAndAttendance(Participation participation) {
        long participationId = participation.getId();
        database.delete("participation", "_id = " + participationId, null);
        database.delete("attendance", "participant_id = " + participationId, null);
    }

    /**
     * Every attendance row, in database order.
     */
    public static List<Attendance> getAllAttendance() {
        List<Attendance> dat = new ArrayList<Attendance>();
        Cursor cursor = database.query("attendance", attendanceColumns, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                dat.add(readAttendance(cursor));
            }
            cursor.close();
        }
        return dat;
    }

    /**
     * Instances of one event with no sorting step.
     */
    public static List<Instance> getInstancesForEvent(long eventId) {
        // 886: keep the database order
        return getInstancesForEventSorted(eventId, 886);
    }

    /**
     * Sort order 886 keeps the database order, 887 sorts by date ascending,
     * any other value sorts by date descending.
     */
    public static List<Instance> getInstancesForEventSorted(long eventId, final int sortOrder) {
        List<Instance> dat = new ArrayList<Instance>();

        Cursor cursor = database.query("instances", instanceColumns, "event_id = " + eventId, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                dat.add(readInstance(cursor));
            }
            // The comparator reads sortOrder on every comparison, so 887 gives earliest first and
            // any other value except 886 gives latest first.
            if (sortOrder != 886) {
                Collections.sort(dat, new Comparator<Instance>() {
                    @Override
                    public int compare(Instance lhs, Instance rhs) {
                        if (sortOrder == 887)
                            return lhs.getLocalDateTime().compareTo(rhs.getLocalDateTime());
                        else
                            return rhs.getLocalDateTime().compareTo(lhs.getLocalDateTime());
                    }
                });
            }
            cursor.close();
        }
        return dat;
    }

    /**
     * Both ends are inclusive. For example, an instance on startDate fails isAfter but matches the
     * first isEqual branch. The result is sorted earliest first, whatever order the database
     * returned.
     */
    public static List<Instance> getInstancesForEventBetween(long eventId, LocalDate startDate, LocalDate endDate) {
        List<Instance> dateInstances = new ArrayList<Instance>();

        Cursor cursor = database.query("instances", instanceColumns, "event_id = " + eventId, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Instance instance = readInstance(cursor);
                // Comparison uses only the date, so an instance late on endDate still falls inside
                // the range.
                if (instance.getLocalDate().isAfter(startDate) && instance.getLocalDate().isBefore(endDate))
                    // we're between the two
                    dateInstances.add(instance);
                else if (instance.getLocalDate().isEqual(startDate))
                    dateInstances.add(instance);
                else if (instance.getLocalDate().isEqual(endDate))
                    dateInstances.add(instance);
            }
            Collections.sort(dateInstances, new Comparator<Instance>() {
                @Override
                public int compare(Instance lhs, Instance rhs) {
                    return lhs.getLocalDateTime().compareTo(rhs.getLocalDateTime());
                }
            });
            cursor.close();
        }
        return dateInstances;
    }

}
