/*
 * Writes device contacts through the ContentResolver into the provider serving the contacts
 * authority, using ContactsContract's URIs and columns. add inserts an empty raw contact and hangs
 * name, e-mail and phone data rows on it. It then reads back the contact id the provider assigned.
 * addOrganization and addGroup put further rows on an existing contact, and every single-value row
 * goes through data.
 */
package lorriza.apps.attendance;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Puts device contacts into the contacts stand-in (host.ContactsProvider) through the
 * ContentResolver. Tests register the stand-in first:
 * Robolectric.setupContentProvider(host.ContactsProvider.class, "com.android.contacts");
 */
public class TestContacts {

    /** Adds a contact with a name, and an e-mail and a phone number unless null; returns its contact id. */
    public static long add(Context ctx, String name, String email, String phone) {
        ContentResolver cr = ctx.getContentResolver();
        // The raw contact carries no values of its own. Its id, parsed from the returned URI, is
        // what each data row points at.
        long rawId = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        data(ctx, rawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        if (email != null) data(ctx, rawId, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email);
        if (phone != null) data(ctx, rawId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone);
        // The contact id is read back rather than assumed, because the provider fills
        // raw_contacts.contact_id during the insert, not this method.
        android.database.Cursor c = cr.query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId),
                new String[] { ContactsContract.RawContacts.CONTACT_ID }, null, null, null);
        c.moveToFirst();
        long contactId = c.getLong(0);
        c.close();
        return contactId;
    }

    /** Adds an organization row (company, job title) to a contact. */
    public static void addOrganization(Context ctx, long contactId, String company, String title) {
        ContentValues v = new ContentValues();
        v.put(Organization.RAW_CONTACT_ID, contactId);
        v.put(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
        v.put(Organization.COMPANY, company);
        v.put(Organization.TITLE, title);
        ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    /** Adds a contact group with the given members; returns the group id. */
    public static long addGroup(Context ctx, String title, long... memberContactIds) {
        ContentValues g = new ContentValues();
        g.put(ContactsContract.Groups.TITLE, title);
        // The group's id comes from the insert URI. It is written into each membership row's
        // GROUP_ROW_ID as text, because data only takes String values.
        long groupId = ContentUris.parseId(ctx.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, g));
        for (long contactId : memberContactIds) {
            data(ctx, contactId, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, String.valueOf(groupId));
        }
        return groupId;
    }

    /** The stand-in makes one contact per raw contact with the same id. */
    private static Uri data(Context ctx, long rawId, String mimetype, String column, String value) {
        // Only the raw contact, the mimetype and one value column are set; every other data column
        // keeps the provider's default.
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        v.put(ContactsContract.Data.MIMETYPE, mimetype);
        v.put(column, value);
        return ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }
}
