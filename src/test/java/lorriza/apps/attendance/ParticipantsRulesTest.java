/*
 * Runs two participant rules on an event created in setUp. Device contacts come from
 * host.ContactsProvider, which setUp registers under the contacts authority before any contact is
 * written or read. TestContacts fills that provider, so every contact id used here is one it
 * handed out. The first test checks how ContactLinker.linkContact merges a device contact into the
 * event's participants and what it returns. The second checks that ParticipantContacts gathers
 * e-mails and phone numbers from device contacts and app-local participants alike.
 */
package lorriza.apps.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Participation;
import lorriza.apps.attendance.util.ContactLinker;
import lorriza.apps.attendance.util.ParticipantContacts;

@RunWith(RobolectricTestRunner.class)
public class ParticipantsRulesTest {

    private Context ctx;
    private long event;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(host.ContactsProvider.class, "com.android.contacts");
        // The instance is thrown away. It is built before any static AttendanceDatabase call, as
        // every test in these files does first.
        new AttendanceDatabase(ctx);
        event = AttendanceDatabase.createEvent("Choir", 0);
    }

    @Test
    public void linkContactAddsOnlyNewNamesAndLinksSameNames() throws Exception {
        long ann = TestContacts.add(ctx, "Ann", null, null);
        long bob = TestContacts.add(ctx, "Bob", null, null);
        // The row id is kept so the end of the test can read which contact this local Bob was
        // linked to.
        long local = AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Bob", "", "", "", "", "", "");

        // new: added under the contact's name
        assertEquals(0, ContactLinker.linkContact(ctx, event, ann));
        // already in the event: 1, nothing added
        assertEquals(1, ContactLinker.linkContact(ctx, event, ann));
        // same name as an app-local participant: that one is linked, no second Bob
        assertEquals(0, ContactLinker.linkContact(ctx, event, bob));
        // a contact that is not on the device: nothing added
        assertEquals(0, ContactLinker.linkContact(ctx, event, 999));

        // The test lets the local Bob's contact id be set after linkContact has returned. It polls
        // every 10 ms for up to five seconds and only then asserts.
        long end = System.currentTimeMillis() + 5000;
        while (AttendanceDatabase.getParticipation(local).getContactId() != bob && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(bob, AttendanceDatabase.getParticipation(local).getContactId());
        // There are two rows, not four: Ann once despite the second call, and the local Bob, now
        // linked, with no second Bob added.
        List<Participation> parts = AttendanceDatabase.getParticipationsForEventSorted(event, true);
        assertEquals(2, parts.size());
        assertEquals("Ann", parts.get(0).getName());
        assertEquals(ann, parts.get(0).getContactId());
    }

    @Test
    public void participantContactsReadAppLocalFieldsAndDeviceContacts() {
        long ann = TestContacts.add(ctx, "Ann", "ann@example.org", "555");
        long bob = TestContacts.add(ctx, "Bob", null, "777");
        AttendanceDatabase.addParticipation(event, ann, "Ann", "", "", "", "", "", "");
        AttendanceDatabase.addParticipation(event, bob, "Bob", "", "", "", "", "", "");
        AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Zed", "", "zed@example.org", "", "", "", "");
        AttendanceDatabase.addParticipation(event, Participation.APP_LOCAL_CONTACT_ID, "Yan", "", "", "", "", "888", "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ParticipantContacts contacts = new ParticipantContacts(activity, event);
        // Bob has no e-mail and Zed has no number. The size checks also show that empty fields add
        // no blank entry and nothing is listed twice.
        assertEquals(4, contacts.getCount());
        assertTrue(contacts.getEmails().containsAll(Arrays.asList("ann@example.org", "zed@example.org")));
        assertEquals(2, contacts.getEmails().size());
        assertTrue(contacts.getPhones().containsAll(Arrays.asList("555", "777", "888")));
        assertEquals(3, contacts.getPhones().size());
    }
}
