/*
 * Describes one dated occurrence of an event: the event id, a date and time stored as separate
 * year, month, day, hour and minute ints, and notes. Setters fill those fields from a Joda
 * LocalDateTime, from a hyphen-separated date string plus hour and minute, or piece by piece.
 * Getters rebuild Joda values and locale-formatted strings from the fields on demand. Nothing is
 * checked when values are stored, so an impossible date only shows up when a getter builds a Joda
 * object.
 */
package lorriza.apps.attendance.models;

import android.content.Context;

import com.google.gson.annotations.Expose;

import com.dorvarex.defaults.date.DateFormatter;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import java.util.StringTokenizer;

public class Instance {

    @Expose private long id;
    @Expose private int event_id;

    @Expose private int year;
    @Expose private int month;
    @Expose private int day;
    @Expose private int hour;
    @Expose private int minute;

    @Expose private String notes;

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
     * A new LocalDate is built from the stored fields on every call.
     */
    public LocalDate getLocalDate() {
        return new LocalDate(year, month, day);
    }
    /**
     * Joda rejects out-of-range fields, so this throws if a stored value is invalid, such as month
     * 0 on an Instance that was never set.
     */
    public LocalDateTime getLocalDateTime() {
        return new LocalDateTime(year, month, day, hour, minute);
    }
    public String getLocalFormattedDateAndTimeString(Context ctx) {
        // Builds the same LocalDateTime as getLocalDateTime and converts it with toDate, which
        // uses the default time zone, before DateFormatter formats it for the Context.
        return DateFormatter.formatDateTime(ctx, new LocalDateTime(year, month, day, hour, minute).toDate());
    }
    public String getLocalFormattedDateString(Context ctx) {
        return DateFormatter.formatDate(ctx, new LocalDate(year, month, day).toDate());
    }
    public int getMinute() {
        return minute;
    }
    public String getNotes() {
        return notes;
    }

    public void setDateAndTime(LocalDateTime instance) {
        year = instance.getYear();
        month = instance.getMonthOfYear();
        day = instance.getDayOfMonth();
        hour = instance.getHourOfDay();
        minute = instance.getMinuteOfHour();
    }

    /**
     * The date string must hold at least three numeric tokens separated by "-". Fewer tokens throw
     * NoSuchElementException, and a non-numeric token throws NumberFormatException.
     */
    public void setDateAndTime(String _date, int _hour, int _minute) {

        final StringTokenizer tok = new StringTokenizer(_date,"-");

        int tmp_year = Integer.valueOf(tok.nextToken());
        int tmp_month = Integer.valueOf(tok.nextToken());
        int tmp_day = Integer.valueOf(tok.nextToken());

        // A month token of 0 is changed to 1 so the Joda getters can build a date. A day of 0 is
        // kept unchanged.
        if (tmp_month == 0) {
            tmp_month = 1;
        }

        year = tmp_year;
        month = tmp_month;
        day = tmp_day;
        hour = _hour;
        minute = _minute;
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
