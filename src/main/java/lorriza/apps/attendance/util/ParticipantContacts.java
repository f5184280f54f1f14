/*
 * Collects the phone numbers and email addresses of an event's participants, along with how many
 * participants there were. The constructor goes through each participation once. It takes stored
 * values for app-local participants and asks the device contacts, through the Activity, for the
 * rest. The getters then return the gathered lists.
 */
package lorriza.apps.attendance.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Participation;

public class ParticipantContacts {

    private int count;
    private List<String> emails;
    private List<String> phones;

    public ParticipantContacts(Activity activity, long eventId) {
        this(activity, AttendanceDatabase.getParticipationsForEvent(eventId));
    }

    public ParticipantContacts(Activity activity, List<Participation> participations) {

        count = 0;
        phones = new ArrayList<>();
        emails = new ArrayList<>();

        // The count covers every participation, including those that add no phone or email, so it
        // can exceed the size of either list.
        count = participations.size();

        for (Participation part : participations) {

            // Empty strings are skipped but duplicates are kept, so two participants who share a
            // number add it twice.
            if (part.isAppLocal()) {

                final String phone = part.getPhone();
                if (!"".equals(phone)) {
                    phones.add(phone);
                }

                final String email = part.getEmail();
                if (!"".equals(email)) {
                    emails.add(email);
                }

            } else {

                String phone = part.getDeviceContactPhoneNr(activity);
                if (!"".equals(phone)) {
                    phones.add(phone);
                }

                String email = part.getDeviceContactMail(activity);
                if (!"".equals(email)) {
                    emails.add(email);
                }
            }
        }
    }

    public List<String> getEmails() {
        return emails;
    }

    public int getCount() {
        return count;
    }

    public List<String> getPhones() {
        return phones;
    }

}
