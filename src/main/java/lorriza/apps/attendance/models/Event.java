/*
 * Holds one event's fields with plain getters and setters and maps its icon index to a drawable.
 * The @Expose marks tell a Gson instance configured to require them which four fields to
 * serialize.
 */
package lorriza.apps.attendance.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.gson.annotations.Expose;

import lorriza.apps.attendance.R;

/**
 * One row of the events table.
 */
public class Event {

    /**
     * The event icons; an event's icon_id is an index into this array.
     */
    public static final int[] ICONS = {
            R.drawable.event_icon_0, R.drawable.event_icon_1, R.drawable.event_icon_2,
            R.drawable.event_icon_3, R.drawable.event_icon_4, R.drawable.event_icon_5,
            R.drawable.event_icon_6, R.drawable.event_icon_7, R.drawable.event_icon_8,
            R.drawable.event_icon_9, R.drawable.event_icon_10, R.drawable.event_icon_11,
            R.drawable.event_icon_12, R.drawable.event_icon_13, R.drawable.event_icon_14,
            R.drawable.event_icon_15, R.drawable.event_icon_16, R.drawable.event_icon_17,
            R.drawable.event_icon_18, R.drawable.event_icon_19};

    @Expose
    private long id;
    @Expose
    private String name;
    @Expose
    private String description;
    /**
     * Gson uses the field name icon_id as the JSON key unless a naming policy is configured.
     */
    @Expose
    private int icon_id;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getIconId() {
        return icon_id;
    }

    public Drawable getIcon(Context context) {
        // icon_id must lie within ICONS, which runs from 0 to 19; any other value throws
        // ArrayIndexOutOfBoundsException. The drawable is resolved against the context's theme.
        return context.getResources().getDrawable(ICONS[icon_id], context.getTheme());
    }

    public void setId(long _id) {
        id = _id;
    }

    public void setName(String _name) {
        name = _name;
    }

    public void setDescription(String _description) {
        description = _description;
    }

    public void setIconId(int _icon_id) {
        icon_id = _icon_id;
    }
}
