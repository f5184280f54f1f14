/*
 * Holds one participant's attendance record for one instance: a status code, a late flag and a
 * note, with every field marked @Expose for Gson. Setters normalize input (a null note becomes
 * empty, an int late flag becomes a boolean), and getStatusText turns the status code into a
 * localized label.
 */
package lorriza.apps.attendance.models;

import android.content.Context;

import com.google.gson.annotations.Expose;

import lorriza.apps.attendance.R;

public class Attendance {

    //Available states
    public static final int
            STATUS_NOT_SET = 0,
            STATUS_IN = 1,
            STATUS_OUT = 2,
            STATUS_UNKNOWN = 3,
            STATUS_SICK = 4;

    @Expose private long id;
    @Expose private int instance_id;
    @Expose private int participant_id;
    /**
     * Meant to hold one of the STATUS_ constants, but setStatus stores any int without checking
     * it.
     */
    @Expose private int status;
    @Expose private boolean isLate;
    @Expose private String note;

    public int getParticipantId() {
        return participant_id;
    }

    public int getInstanceId() {
        return instance_id;
    }

    public int getStatus() {
        return status;
    }

    public long getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public boolean getIsLate() {
        return isLate;
    }

    public void setId(long _id) {
        id = _id;
    }
    public void setInstanceId(int _instance_id) {
        instance_id = _instance_id;
    }
    public void setParticipantId(int _participant_id) {
        participant_id = _participant_id;
    }
    public void setStatus(int _status) {
        status = _status;
    }
    public void setIsLate(boolean late) {
        this.isLate = late;
    }

    /**
     * Because null is stored as an empty string, getNote returns null only when no setter has run.
     */
    public void setNote(String _note) {
        if (_note == null) {
            note = "";
        } else {
            note = _note;
        }
    }

    //Any non-zero value counts as late
    public void setIsLate(int is_late) {
        this.isLate = is_late != 0;
    }
    /**
     * Looks up the label in the given Context's resources. STATUS_NOT_SET and any value outside
     * the five constants fall through to the default branch, so a status of 7, for example,
     * returns an empty string.
     */
    public String getStatusText(Context ctx) {
        switch (status) {
            case STATUS_IN:
                return ctx.getString(R.string.at_text_status_in);
            case STATUS_OUT:
                return ctx.getString(R.string.at_text_status_out);
            case STATUS_UNKNOWN:
                return ctx.getString(R.string.at_text_status_unknown);
            case STATUS_SICK:
                return ctx.getString(R.string.at_text_status_sick);
            case STATUS_NOT_SET:
            default:
                return "";
        }
    }
}
