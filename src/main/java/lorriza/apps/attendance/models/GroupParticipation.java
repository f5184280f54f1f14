/*
 * Links a contacts group to an event by id and keeps the group's name, with every field marked
 * @Expose for Gson.
 */
package lorriza.apps.attendance.models;

import com.google.gson.annotations.Expose;

public class GroupParticipation {

    @Expose
    private long id;
    @Expose
    private long event_id;
    @Expose
    private long group_id;
    @Expose
    private String group_name;

    public long getEventId() {
        return event_id;
    }

    public long getGroupId() {
        return group_id;
    }

    /**
     * A null name, whether passed to setGroupName(null) or never set, is read back as an empty
     * string.
     */
    public String getGroupName() {
        return (group_name != null) ? group_name : "";
    }

    public long getId() {
        return id;
    }

    public void setEventId(long _event_id) {
        event_id = _event_id;
    }

    public void setGroupId(long _group_id) {
        group_id = _group_id;
    }

    public void setGroupName(String _group_name) {
        group_name = _group_name;
    }

    public void setId(long _id) {
        id = _id;
    }
}
