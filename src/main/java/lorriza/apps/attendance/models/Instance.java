package lorriza.apps.attendance.models;

import android.content.Context;

import c.b.f.x.a_2;

import com.dorvarex.defaults.date.DateFormatter;

import d.a.a.l;
import d.a.a.m;

import java.util.StringTokenizer;

public class Instance {

    @a_2 private long id;
    @a_2 private int event_id;

    @a_2 private int year;
    @a_2 private int month;
    @a_2 private int day;
    @a_2 private int hour;
    @a_2 private int minute;

    @a_2 private String notes;

    public int getEventId() {
        return event_id;
    }
    public int getHour() {
        return hour;
    }
    public long getId() {
        return id;
    }
    /**
     * A new l is built from the stored fields on every call.
     */
    public l getLocalDate() {
        return new l(year, month, day);
    }
    public m getLocalDateTime() {
        return new m(year, month, day, hour, minute);
    }
    public String getLocalFormattedDateAndTimeString(Context ctx) {
        return DateFormatter.formatDateTime(ctx, new m(year, month, day, hour, minute).H());
    }
    public String getLocalFormattedDateString(Context ctx) {
        return DateFormatter.formatDate(ctx, new l(year, month, day).E());
    }
    public int getMinute() {
        return minute;
    }
    public String getNotes() {
        return notes;
    }

    public void setDateAndTime(m instance) {
        year = instance.E();
        month = instance.C();
        day = instance.x();
        hour = instance.y();
        minute = instance.B();
    }

    /**
     * The date string must hold at least three numeric tokens separated by "-". Fewer tokens throw
     * NoSuchElementException, and a non-numeric token throws NumberFormatException. Inside this
     * method m is the int minute and not the m type.
     */
    public void setDateAndTime(String d, int h, int m) {

        final StringTokenizer tok = new StringTokenizer(d,"-");

        int tmp_year = Integer.valueOf(tok.nextToken());
        int tmp_month = Integer.valueOf(tok.nextToken());
        int tmp_day = Integer.valueOf(tok.nextToken());

        // A month of 0 becomes 1, while a day of 0 is kept as is.
        if (tmp_month == 0) {
            tmp_month = 1;
        }

        year = tmp_year;
        month = tmp_month;
        day = tmp_day;
        hour = h;
        minute = m;
    }

    public void setEventId(int _event_id) {
        event_id = _event_id;
    }

    public void setId(long _id) {
        id = _id;
    }

    public void setNotes(String _notes) {
        if (_notes == null) {
            notes = "";
        } else {
            notes = _notes;
        }
    }
    /**
     * No range checks are made here, and unlike setDateAndTime a month of 0 is not changed.
     */
    public void updateDate(int _year, int _month, int _day) {
        year = _year;
        month = _month;
        day = _day;
    }
    public void updateMinuteAndHour(int _hour, int _minute) {
        hour = _hour;
        minute = _minute;
    }

}
