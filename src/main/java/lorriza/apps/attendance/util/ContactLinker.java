package lorriza.apps.attendance.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Participation;

public class ContactLinker {

    private static String TAG = ContactLinker.class.getName();

    /**
     * Returns 1 if the contact is already in the event. Otherwise it returns 0, including when the
     * contact is not found or the query returns no cursor.
     */
    public static int linkContact(Context context, long eventId, long contactId) {

        //Is participant already linked to the event?
        if (AttendanceDatabase.isParticipantInEvent(eventId, contactId)) {
            return 1;
        }

        ContentResolver cr = context.getContentResolver();

        //Get details of contact
        final String[] projection =  new String[] { ContactsContract.Contacts.DISPLAY_NAME };
        final Uri uri = ContactsContract.Contacts.CONTENT_URI;
        final String selection = ContactsContract.Contacts._ID + " = " + contactId;
        Cursor nameCur = cr.query(uri, projection, selection, null, null);

        // With a null cursor nothing is linked and 0 is returned.
        if (nameCur != null) {

            if (nameCur.getCount() == 0) {
                Log.e(TAG, "Cannot find contact with ID: " + contactId);
                nameCur.close();
                return 0;
            }

            try {

                nameCur.moveToFirst();
                final String contactName = nameCur.getString(0);

                //see if a participant with the contact's name already joined the event
                // When a participant with the same name is already in the event, every
                // participation with that exact name gets this contact id and no new participant
                // is added.
                if (AttendanceDatabase.isParticipantNameInEvent(eventId, contactName)) {

                    //Contact already exists --> update the ContactId of the participants with that name
                    final List<Participation> parts = AttendanceDatabase.getParticipationsForEvent(eventId);
                    for (Participation part : parts) {
                        if (contactName.equals(part.getName())) {

                            part.setContactId(contactId);
                            AttendanceDatabase.updateParticipation(part);
                        }
                    }

                } else {

                    //Add contact
                    AttendanceDatabase.addParticipation( eventId, contactId, contactName, "", "", "", "", "", "");
                }
            } finally {
                nameCur.close();
            }
        }
        return 0;
    }

    /**
     * Returns the ids of all contacts whose DATA1 equals the group id, the members of that group.
     * If nothing matches, the array is empty.
     */
    public static Long[] findContactIdsForGroup(Context context, long groupId) {

        List<Long> contactIds = new ArrayList<>();

        final Uri uri = ContactsContract.Data.CONTENT_URI;
        final String[] projection = new String[] { ContactsContract.Data.DATA1, ContactsContract.Data.CONTACT_ID};
        // The group id is written into the selection as its plain digits.
        final String selection = ContactsContract.Data.DATA1 + "=" + groupId;
        final Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, null);

        if (cursor.getCount() != 0) {

            // The first moveToNext leaves the start position, so the loop reads every row up to
            // and including the last one.
            while (!cursor.isLast()) {
                cursor.moveToNext();
                final long contactId = cursor.getLong(1);
                contactIds.add(contactId);
            }
        }
        cursor.close();

        return contactIds.toArray(new Long[contactIds.size()]);
    }

}
