package lorriza.apps.attendance.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactQueries {

    /**
     * Gives the same matching as ContactLinker.findContactIdsForGroup, but returns an empty list
     * when the query yields no cursor.
     */
    public static List<Long> findContactIdsByNumber(long phone, Context context) {

        List<Long> contactIds = new ArrayList<>();

        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] { ContactsContract.Data.DATA1, ContactsContract.Data.CONTACT_ID};
        String selection = ContactsContract.Data.DATA1 + "=" + phone;

        Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, null);

        if (cursor != null) {

            if (cursor.getCount() != 0) {

                while (!cursor.isLast()) {
                    cursor.moveToNext();
                    long contactId = cursor.getLong(1);
                    contactIds.add(contactId);
                }
            }

            cursor.close();
        }
        return contactIds;
    }

    /**
     * Reads the name of a contacts group by the group's ID.
     * @param groupId The id of the group as long
     * @param context Context
     * @return The group's title or an empty String ("")
     */
    public static String getGroupTitle(long groupId, Context context) {

        String ret = "";

		/* Retrieve Group name */
        final Uri uri = ContactsContract.Groups.CONTENT_URI;
        final String[] projection = {ContactsContract.Groups.TITLE};
        final String selection = ContactsContract.Groups._ID + " = " + groupId;

        final ContentResolver cr = context.getContentResolver();
        final Cursor groupCursor = cr.query(uri, projection, selection, null, null);

        if (groupCursor != null) {

            // A title is read only when exactly one group matches. No match or several matches
            // give "".
            if (groupCursor.getCount() == 1) {
                groupCursor.moveToNext();
                int columnIndex = groupCursor.getColumnIndex(ContactsContract.Groups.TITLE);
                // This guards against an index past the last column of the cursor.
                if (columnIndex < groupCursor.getColumnCount()) {
                    ret = groupCursor.getString(columnIndex);
                }
            }

            groupCursor.close();
        }

        return ret;
    }
}
