package com.dorvarex.defaults;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.dorvarex.defaults.logging.Logger;

import java.io.File;

public class FileNameUtils {

	private final static char[] invalidChars = new char[] {',', '.', '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', ' '};
    /**
     * Replaces every listed character with '_', collapses runs of '_', then drops one leading and
     * one trailing '_'. For example, " My file.txt" gives "My_file_txt".
     */
    public static String sanitizeFileName(String in) {
        for (char c : invalidChars) {
        	in = in.replace(c, '_');
        }
        // A single replaceAll turns "____" into "__", so the loop repeats until no double
        // underscore is left.
        while (in.contains("__")) {
        	in = in.replaceAll("__", "_"); // no recursive
        }
        if (in.startsWith("_")) {
        	in = in.substring(1, in.length());
        }
        if (in.endsWith("_")) {
       		in = in.substring(0, in.length() - 1);
        }
        return in;
    }
    
    @SuppressLint("NewApi")
	public static File getOutputFile(Context ctx, String name, String ext) {
		boolean external, writable;
		String state = Environment.getExternalStorageState();
		File dir = null;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			external = writable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			external = true;
			writable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			external = writable = false;
		}
		// Falls back to the storage root when media is not mounted writable, or below API 8, where
		// getExternalStoragePublicDirectory does not exist.
		if (!external || !writable || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			Logger.error("Cannot write on SD");
			dir = Environment.getExternalStorageDirectory();
		} else {
			dir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS);
		}
		
		if (null != dir) {
			// Give the filename a sanitized name
			name = sanitizeFileName(name);
			// ext is added after sanitizing, so its dot is kept.
			return new File(dir, name + "." + ext);
		} else {
			return null;
		}
	}

}
