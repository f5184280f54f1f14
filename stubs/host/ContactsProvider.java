/*
 * Stand-in for the phone's contacts provider (host side, authority "com.android.contacts").
 * The app reads the device's contacts through ContactsContract; here a small SQLite database keeps
 * what is inserted and answers those queries with ContactsContract's column names:
 * raw_contacts, data (name, email, phone, organization, photo and group membership rows),
 * data/emails, contacts, contacts/#, contacts/#/photo (the thumbnail file), groups.
 * One raw contact makes one contact (its contact_id is its own id). The start and the tests
 * register it with Robolectric; the app's manifest does not declare it.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactsProvider extends ContentProvider {

    private static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int CONTACT_PHOTO = 3;
    private static final int RAW_CONTACTS = 4;
    private static final int RAW_CONTACT_ID = 5;
    private static final int DATA = 6;
    private static final int EMAILS = 8;
    private static final int GROUPS = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(AUTHORITY, "groups", GROUPS);
    }

    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String PHOTO = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0");
        for (int i = 1; i <= 14; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        data.append(", data15 BLOB)");
        db.execSQL(data.toString());
        db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,"
                + " account_name TEXT, account_type TEXT, group_visible INTEGER NOT NULL DEFAULT 1,"
                + " deleted INTEGER NOT NULL DEFAULT 0)");
        // A contact: its name from the first name row, its thumbnail URI when it has a photo row.
        String name = "(SELECT d.data1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + NAME
                + "' ORDER BY d._id LIMIT 1)";
        String photo = "(SELECT d._id FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + PHOTO
                + "' AND d.data15 IS NOT NULL ORDER BY d._id LIMIT 1)";
        // Each raw contact gives its own contacts row here, and display_name comes only from a
        // structured-name row, with display_name_alt the same value. Android's provider instead
        // aggregates raw contacts, falls back to nickname, organization, phone or e-mail for the
        // name, and puts the alternative name order in display_name_alt. starred is always 0 here.
        db.execSQL("CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, " + name + " AS display_name, "
                + name + " AS display_name_alt, 'lookup-' || r.contact_id AS lookup, " + photo + " AS photo_id, "
                + "CASE WHEN " + photo + " IS NULL THEN NULL ELSE 'content://" + AUTHORITY + "/contacts/' || r.contact_id || '/photo' END AS photo_thumb_uri, "
                + "CASE WHEN " + photo + " IS NULL THEN NULL ELSE 'content://" + AUTHORITY + "/contacts/' || r.contact_id || '/photo' END AS photo_uri, "
                + "EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number, "
                + "0 AS starred FROM raw_contacts r WHERE r.deleted = 0");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, " + name + " AS display_name, "
                + "'lookup-' || r.contact_id AS lookup FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                qb.setTables("view_contacts");
                break;
            case CONTACT_ID:
                qb.setTables("view_contacts");
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            case RAW_CONTACTS:
                qb.setTables("raw_contacts");
                break;
            case RAW_CONTACT_ID:
                qb.setTables("raw_contacts");
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            case DATA:
                qb.setTables("view_data");
                break;
            case EMAILS:
                qb.setTables("view_data");
                qb.appendWhere("mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'");
                break;
            case GROUPS:
                qb.setTables("contact_groups");
                break;
            // Any other contacts URI throws here, such as the phone list at data/phones, whereas
            // Android's provider answers it.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                id = db.insertOrThrow("raw_contacts", "account_name", v);
                // A new raw contact takes its own id as contact_id unless the caller supplied one.
                // Android's provider assigns contact ids through its own aggregation.
                if (!v.containsKey("contact_id")) {
                    ContentValues c = new ContentValues();
                    c.put("contact_id", id);
                    db.update("raw_contacts", c, "_id = ?", new String[] { String.valueOf(id) });
                }
                break;
            case DATA:
                id = db.insertOrThrow("data", null, v);
                break;
            case GROUPS:
                id = db.insertOrThrow("contact_groups", null, v);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * The app never changes or deletes contacts.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // This and delete always return 0 and change nothing. Android's provider applies updates
        // and deletes and returns the number of rows affected.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The contact's thumbnail (contacts/#/photo): the bytes of its photo row, handed out as a file.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACT_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        String contactId = uri.getPathSegments().get(1);
        Cursor c = db.rawQuery("SELECT d.data15 FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                + " WHERE r.contact_id = ? AND d.mimetype = ? AND d.data15 IS NOT NULL ORDER BY d._id LIMIT 1",
                new String[] { contactId, PHOTO });
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(getContext().getCacheDir(), "contact_photo_" + contactId);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(c.getBlob(0));
            } finally {
                out.close();
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            c.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas Android's provider returns a MIME type for each contacts URI.
        return null;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }
}
