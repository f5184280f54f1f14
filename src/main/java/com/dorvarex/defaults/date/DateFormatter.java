/*
 * Static date helpers. The Context overloads follow the device's locale and its 12/24-hour
 * setting. The LocalDate overload uses a fixed pattern whose text sorts by date, which suits file
 * names. setDate hands a Joda date to a DatePicker.
 */
package com.dorvarex.defaults.date;

import android.content.Context;
import android.widget.DatePicker;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import java.util.Date;

/**
 * Date texts in the device's date and time formats, and dates for file names.
 */
public class DateFormatter {

	/** The date in the device's short date format. */
	public static String formatDate(Context ctx, Date date) {
		return android.text.format.DateFormat.getDateFormat(ctx).format(date);
	}

	/** The date in the device's short date format followed by the time in its time format. */
	public static String formatDateTime(Context ctx, Date date) {
		return formatDate(ctx, date) + " " + android.text.format.DateFormat.getTimeFormat(ctx).format(date);
	}

	/** The date in the device's medium date format, for display. */
	public static String formatDisplayDate(Context ctx, Date date) {
		return android.text.format.DateFormat.getMediumDateFormat(ctx).format(date);
	}

	/** The date as yyyy-MM-dd, for file names. */
	public static String formatDate(LocalDate date) {
		return date.toString("yyyy-MM-dd");
	}

	/** Shows the date on the picker (its months are 0-based). */
	public static void setDate(DatePicker picker, LocalDateTime date) {
		// Joda months run from 1 to 12 and the picker's from 0 to 11, so March (3) is passed as 2.
		picker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
	}
}
