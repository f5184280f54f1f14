/*
 * Checks FileNameUtils.sanitizeFileName under Robolectric: spaces, dots and symbols become
 * underscores, runs of them collapse to one, leading and trailing underscores are dropped, and
 * letters, digits and hyphens stay.
 */
package com.dorvarex.defaults;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportFileNameTest {

    @Test
    public void sanitizeFileNameReplacesCollapsesAndTrims() {
        assertEquals("My_file_txt", FileNameUtils.sanitizeFileName(" My file.txt"));
        // ": " and "?*_" each collapse to a single underscore, giving Export_Choir_a_b_Instances.
        assertEquals("Export_Choir_a_b_Instances", FileNameUtils.sanitizeFileName("Export Choir: a/b?*_Instances"));
        assertEquals("x", FileNameUtils.sanitizeFileName("__x__"));
        assertEquals("Choir_12-03-2024_1830", FileNameUtils.sanitizeFileName("Choir_12-03-2024 1830"));
    }
}
