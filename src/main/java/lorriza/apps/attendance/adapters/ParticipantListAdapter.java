/*
 * Binds participation rows from a cursor the caller supplies. It also keeps a map from each of the
 * event's group participations to the contact ids in that group, so callers can ask whether a
 * contact came in through a group. The map is filled in the constructor and rebuilt only by
 * refresh, which callers must run after groups change. The cursor rows update on their own through
 * FLAG_REGISTER_CONTENT_OBSERVER.
 */
package lorriza.apps.attendance.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lorriza.apps.attendance.R;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.GroupParticipation;
import lorriza.apps.attendance.models.Participation;
import lorriza.apps.attendance.util.ContactLinker;

/**
 * The participations of one event over a queryParticipationsForEventCursor cursor (item id =
 * participation id), each row with name and picture; the list follows the cursor's requery. Knows
 * which contacts came in through one of the event's contact groups.
 */
public class ParticipantListAdapter extends SimpleCursorAdapter {

    private final Activity activity;
    private final long eventId;
    /**
     * LinkedHashMap keeps the order the database returned, so when a contact belongs to several
     * groups, findGroupParticipation returns the first one read.
     */
    private final Map<GroupParticipation, List<Long>> groupMembers = new LinkedHashMap<GroupParticipation, List<Long>>();

    public ParticipantListAdapter(Activity activity, Cursor cursor, String[] from, int[] to, long eventId) {
        super(activity, R.layout.participant_list_item, cursor, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
        this.activity = activity;
        this.eventId = eventId;
        refresh();
    }

    /**
     * Reads the event's groups and their members again.
     */
    public void refresh() {
        // Clearing first means a group removed from the event drops out instead of lingering.
        groupMembers.clear();
        for (GroupParticipation groupParticipation : AttendanceDatabase.getGroupParticipationsForEvent(eventId)) {
            groupMembers.put(groupParticipation,
                    Arrays.asList(ContactLinker.findContactIdsForGroup(activity, groupParticipation.getGroupId())));
        }
    }

    /**
     * The event's group participation whose group holds the contact, or null.
     */
    public GroupParticipation findGroupParticipation(long contactId) {
        for (Map.Entry<GroupParticipation, List<Long>> entry : groupMembers.entrySet()) {
            // The long argument is boxed to Long, and List.contains compares with equals, so it
            // matches by value. The search is linear over every group's members.
            if (entry.getValue().contains(contactId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public boolean isGroupMember(long contactId) {
        return findGroupParticipation(contactId) != null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The row is read from the cursor at its current position. super.bindView is not called,
        // so the from/to mapping given to the constructor is not applied here.
        Participation participation = AttendanceDatabase.readParticipation(cursor);
        ((TextView) view.findViewById(R.id.textViewParticipantListName)).setText(participation.getName());
        participation.setContactThumbnailId(context, (ImageView) view.findViewById(R.id.imageViewParticipantListPicture));
    }
}
