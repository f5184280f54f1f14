/*
 * Checks the LocalDateStrings key format and its parsing. toKey writes year, month and day
 * separated by underscores, with no zero padding and with two trailing zero fields. parse reads
 * that key back to the same date, and the test pins which exception a short key and a non-numeric
 * key each raise.
 */
package lorriza.apps.attendance.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.joda.time.LocalDate;
import org.junit.Test;

public class LocalDateStringsTest {

    @Test
    public void keysRoundTripAndBadKeysThrow() {
        LocalDate date = new LocalDate(2024, 2, 29);
        assertEquals("2024_2_29_0_0", LocalDateStrings.toKey(date));
        assertEquals(date, LocalDateStrings.parse(LocalDateStrings.toKey(date)));
        assertThrows(IllegalArgumentException.class, () -> LocalDateStrings.parse("2024_2"));
        assertThrows(NumberFormatException.class, () -> LocalDateStrings.parse("2024_feb_29"));
    }
}
