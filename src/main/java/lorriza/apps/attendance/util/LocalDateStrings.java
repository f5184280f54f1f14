/*
 * Converts Joda LocalDate values to and from strings: a medium-style date label in the default
 * locale for display, and an underscore-separated key that parse can read back.
 */
package lorriza.apps.attendance.util;

import org.joda.time.LocalDate;

import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;

public class LocalDateStrings {

    public static String format(LocalDate date) {
        return org.joda.time.format.DateTimeFormat
                .mediumDate()
                .withLocale(Locale.getDefault())
                .print(date);
    }

    /**
     * Only the first three tokens are read, so a toKey string with its two trailing zeros parses
     * back to the same date. Fewer than three tokens throw IllegalArgumentException, and a
     * non-numeric token throws NumberFormatException.
     */
    public static LocalDate parse(String ldt) {

        Objects.requireNonNull(ldt, "LDT is null");
        final StringTokenizer tok = new StringTokenizer( ldt, "_");
        if (tok.countTokens() < 3) {
            throw new IllegalArgumentException("Wrong number of tokens in localdatetime string: " + ldt);
        }

        int year = Integer.parseInt(tok.nextToken());
        int month = Integer.parseInt(tok.nextToken());
        int dayOfMonth = Integer.parseInt(tok.nextToken());

        return new LocalDate(year, month, dayOfMonth);
    }

    public static String toKey(LocalDate date) {
        return date.getYear() + "_" +
                date.getMonthOfYear() + "_" +
                date.getDayOfMonth() + "_" +
                0 + "_" +
                0;
    }

}
