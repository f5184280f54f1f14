package lorriza.apps.attendance.util;

import d.a.a.l;

import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;

public class LocalDateStrings {

    /**
     * The formatting follows the device's default locale.
     */
    public static String format(l date) {
        return d.a.a.u.a_2
                .f()
                .o(Locale.getDefault())
                .g(date);
    }

    /**
     * Reads the first three "_"-separated tokens as year, month and day. Any further tokens are
     * ignored. Fewer than three tokens throw IllegalArgumentException, and a non-numeric token
     * throws NumberFormatException.
     */
    public static l parse(String ldt) {

        Objects.requireNonNull(ldt, "LDT is null");
        final StringTokenizer tok = new StringTokenizer( ldt, "_");
        if (tok.countTokens() < 3) {
            throw new IllegalArgumentException("Wrong number of tokens in localdatetime string: " + ldt);
        }

        int year = Integer.parseInt(tok.nextToken());
        int month = Integer.parseInt(tok.nextToken());
        int dayOfMonth = Integer.parseInt(tok.nextToken());

        return new l(year, month, dayOfMonth);
    }

    /**
     * Writes five "_"-separated parts whose last two are always 0, so parse gives back the same
     * three leading values.
     */
    public static String toKey(l date) {
        return date.A() + "_" +
                date.z() + "_" +
                date.x() + "_" +
                0 + "_" +
                0;
    }

}
