/*
 * Holds one attendee of an event, linked either to a device contact through contact_id or marked
 * as existing only in this app by a sentinel contact id. Text getters turn null into an empty
 * string, and setters store values without persisting them. The remaining methods query the
 * Android contacts provider keyed on contact_id: refreshing the name (and saving through
 * AttendanceDatabase when it changed), loading a picture into an ImageView, and reading email,
 * company, job title and phone number. App-local participants take their picture from a PNG file
 * in the app files directory, named after the participation id. Fields marked @Expose are the ones
 * Gson serializes when it is configured to honor that annotation.
 */
package lorriza.apps.attendance.models;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import lorriza.apps.attendance.R;
import lorriza.apps.attendance.database.AttendanceDatabase;

/**
 * Implements the entity that represents one participation entry of our database.
 */
public class Participation {
    private static final String TAG = Participation.class.getName();

    /**
     * Sentinel stored in contact_id for participants with no device contact; isAppLocal,
     * setContactThumbnailId, getCursor and getDeviceContactPhoneNr branch on it.
     */
    public static final long APP_LOCAL_CONTACT_ID = -99L;

    // unique identifier of this participation
    @Expose
    private long id;

    // unique identifier of contact or APP_LOCAL_CONTACT_ID if contact has been created in this app
    @Expose
    private long contact_id;

    // id of event that this participation belongs to
    @Expose
    private long event_id;


    // local fields (either from device contacts or app local created contacts)
    @Expose
    private String name;
    @Expose
    private String phone;
    @Expose
    private String email;
    @Expose
    private String company;
    @Expose
    private String job_title;
    @Expose
    private String image;
    @Expose
    private String notes;
    public long getId() {
        return id;
    }
    public long getEventId() {
        return event_id;
    }
    /**
     * Returning an empty string rather than null lets callers use equals or length directly;
     * performNameUpdate depends on this when comparing names.
     */
    public String getName() {
        return name == null ? "" : name;
    }
    public String getPhone() {
        return phone == null ? "" : phone;
    }
    public String getEmail() {
        return email == null ? "" : email;
    }
    public String getCompany() {
        return company == null ? "" : company;
    }
    public String getJobTitle() {
        return job_title == null ? "" : job_title;
    }
    public String getImage() {
        return image == null ? "" : image;
    }
    public String getNotes() {
        return notes == null ? "" : notes;
    }

    public long getContactId() {
        return contact_id;
    }
    public boolean isAppLocal() {
        return contact_id == APP_LOCAL_CONTACT_ID;
    }

    /**
     * Setters keep values as given, null included, and change only this object;
     * AttendanceDatabase.updateParticipation has to be called for a change to be saved.
     */
    public void setId(long id) {
        this.id = id;
    }
    public void setContactId(long contact_id) {
        this.contact_id = contact_id;
    }
    public void setEventId(long event_id) {
        this.event_id = event_id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public void setCompany(String company) {
        this.company = company;
    }
    public void setJobTitle(String job_title) {
        this.job_title = job_title;
    }
    public void setImage(String image) {
        this.image = image;
    }
    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Make sure name is up-to-date with contact name.
     * @param context Context to use.
     */
    public void performNameUpdate(Context context) {
        // Filtering on _ID, the provider's primary key, gives zero or one row. For an app-local
        // participant the sentinel id matches no row, so the first branch below runs and the
        // record is written again on every call.
        Cursor query = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                new String []{ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts._ID + " = " + getContactId(), null, null);
        boolean update_needed = false;
        // The cursor must be positioned before getString(0) can be read; the return value is not
        // needed because getCount decides the branch.
        query.moveToFirst();
        // The cursor is not null-checked. When no row matches, the contact id switches to the
        // sentinel, and that is written back below like a rename.
        if (query.getCount() == 0) {
            // contact is not existent on device any more, set as local contact
            setContactId(APP_LOCAL_CONTACT_ID);
            update_needed = true;
        }
        else {
            // contact maybe only renamed
            String queried_name = query.getString(0);
            // Since getName maps null to an empty string, a stored null name compared with "Anna"
            // counts as a change, and "Anna" is saved.
            if (!getName().equals(queried_name)) {
                update_needed = true;
                setName(queried_name);
            }
        }
        query.close();

        // persist changes
        if (update_needed) {
            // The database is written only when the sentinel was set or the name changed, so an
            // unchanged contact costs just the provider query.
            AttendanceDatabase.updateParticipation(this);
        }
    }

    /**
     * Set Contact Thumbnail Id to given ImageView.
     * @param context Context to use
     * @param image_view ImageView to set drawable
     */
    @SuppressLint("InlinedApi")
    public void setContactThumbnailId(Context context, ImageView image_view) {
        // The placeholder is set first, so the view shows it whenever no file, thumbnail or photo
        // is found or reading one fails.
        image_view.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_contact_picture));
        long photoId = contact_id;
        if (photoId == APP_LOCAL_CONTACT_ID) {
            // it's an app local contact, load from storage
            try {
                // The file is keyed by participation id rather than contact id, because every
                // app-local entry shares the sentinel; id 42 gives "<files dir>/42.png". Any
                // exception while decoding leaves the placeholder in place.
                String filename = context.getFilesDir().getAbsolutePath() + "/" + getId() + ".png";
                File local_file = new File(filename);
                if (local_file.exists()) {
                    image_view.setImageBitmap(BitmapFactory.decodeFile(local_file.getPath()));
                }
            } catch (Exception e) {
                // do not display image
            }
        }
        else {
            // PHOTO_THUMBNAIL_URI exists only from API 11 on, which is why the InlinedApi lint
            // warning is suppressed; older devices go through the stream-based helper instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, ContactsContract.Contacts._ID + " = " + getContactId(), null, null);
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String thumbnailUri = cursor.getString(0);
                        // Contacts without a photo yield a null URI here, so the placeholder
                        // stays.
                        if (thumbnailUri != null) {
                            image_view.setImageURI(Uri.parse(thumbnailUri));
                        }
                    }
                } finally {
                    cursor.close();
                }
            } else {
                Bitmap photo = Participation.getContactImageApiBelow11(context, photoId);
                if (photo != null)
                    image_view.setImageBitmap(photo);
            }
        }
    }

    /**
     * Receives the contact id (called photoId here), first confirms that the contact row exists,
     * and returns null if it does not or the query throws. It then opens the contact's photo
     * stream and decodes it, returning null when the contact has no photo.
     */
    private static Bitmap getContactImageApiBelow11(Context context, long photoId) {
        long contact_id;
        try {
            Cursor nameCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID}, ContactsContract.Contacts._ID + " = " + photoId, null, null);
            try {
                if (nameCursor != null && nameCursor.moveToFirst()) {
                    contact_id = nameCursor.getLong(0);
                } else {
                    return null;
                }
            } finally {
                if (nameCursor != null) {
                    nameCursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Bitmap photo = null;
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
        if (input != null) {
            photo = BitmapFactory.decodeStream(input);
            // closeQuietly ignores any IOException raised while closing, so the decoded bitmap is
            // still returned.
            IOUtils.closeQuietly(input);
        }
        return photo;
    }



    /**
     * For a device contact, returns a cursor with all Contacts columns, already moved to the first
     * row; the caller owns it and has to close it. App-local participants get null.
     */
    public Cursor getCursor(Context context) {
        if (contact_id != APP_LOCAL_CONTACT_ID) {
            Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = " + contact_id,
                    null, null);
            cursor.moveToFirst();
            return cursor;
        }
        return null;
    }

    /**
     * Every email row of the contact is read in turn and only the last one read is kept; with no
     * rows, or a null DATA value, the result is an empty string. The contact id is passed as a
     * bound argument, not spliced into the SQL.
     */
    public String getDeviceContactMail(Context context) {
        String EmailAddr = "";
        if (id != APP_LOCAL_CONTACT_ID) {
            Cursor emailCur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{String.valueOf(contact_id)}, null);
            while (emailCur.moveToNext()){
                EmailAddr = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            }
            emailCur.close();
        }
        return EmailAddr == null ? "" : EmailAddr;
    }

    /**
     * Only the first Organization data row is used, so for a contact with several organizations
     * the one the provider returns first wins; a missing row or null COMPANY gives an empty
     * string.
     */
    public String getDeviceContactCompanyName(Context context) {
        String companyname = "";
        String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] orgWhereParams = new String[]{"" + this.getContactId(), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();

            companyname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
        }
        cursor.close();

        return companyname == null ? "" : companyname;
    }

    /**
     * Runs the same Organization query as getDeviceContactCompanyName but reads TITLE; the two
     * methods query independently of each other.
     */
    public String getDeviceContactCompanyTitle(Context context) {
        String jobtitle = "";
        String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] orgWhereParams = new String[]{"" + this.getContactId(), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();

            jobtitle = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
        }
        cursor.close();

        return jobtitle == null ? "" : jobtitle;
    }

    /**
     * Looks up the primary phone number first and falls back to any phone row of the contact.
     * managedQuery hands the cursors to the activity to manage, which is why they are not closed
     * here.
     */
    public String getDeviceContactPhoneNr(Activity activity) {
        String phoneNr = null;

        // The content URI of the phone number table
        Uri PhoneCONTENT_URI = ContactsContract.Data.CONTENT_URI;

        // The columns to return for each row
        String[] mProjection = {
                ContactsContract.Contacts._ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL
        };

        if (contact_id != APP_LOCAL_CONTACT_ID) {
            // Defines the selection clause, preferring the primary phone number
            String PhoneSelection = ContactsContract.Data.CONTACT_ID+"=? AND "
                    +ContactsContract.Data.MIMETYPE+"="
                    +"'"+ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE+"' AND "
                    +ContactsContract.CommonDataKinds.Phone.IS_PRIMARY+" != 0";

            String[] mSelectionargs = new String[]{String.valueOf(contact_id)};

            // Runs a managed query on the activity
            Cursor phonecursor = activity.managedQuery(PhoneCONTENT_URI,
                    mProjection,      // Columns which will be returned
                    PhoneSelection,   // The filter expression to use (WHERE)
                    mSelectionargs,     // The filter values to use (WHERE)
                    null);

            if (phonecursor.moveToNext()) {
                // Phone.NUMBER is an alias of DATA1, so the projection contains this column and
                // getColumnIndexOrThrow finds it.
                phoneNr = phonecursor.getString(phonecursor.getColumnIndexOrThrow(ContactsContract.Data.DATA1));
            }
        }

        // fall back to any phone number of the contact
        if(phoneNr == null) {
            // The literal column name and MIME type match Data.CONTACT_ID and
            // Phone.CONTENT_ITEM_TYPE. This query also runs for app-local participants, where the
            // sentinel id matches nothing.
            Cursor phonecursor2 = activity.managedQuery(PhoneCONTENT_URI,
                    mProjection,      // Columns which will be returned
                    "contact_id=? AND mimetype='vnd.android.cursor.item/phone_v2'", // The filter expression to use (WHERE)
                    new String[]{String.valueOf(contact_id)},     // The filter values to use (WHERE)
                    null);

            if(phonecursor2 != null)
            {
                if (phonecursor2.moveToNext()) {
                    phoneNr = phonecursor2.getString(phonecursor2.getColumnIndexOrThrow(
                            ContactsContract.Data.DATA1));
                }
            }
        }

        // An empty string means neither query found a number.
        return phoneNr == null ? "" : phoneNr;
    }


}
