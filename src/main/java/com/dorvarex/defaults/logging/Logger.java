/*
 * Sends every message to android.util.Log under a single tag, with one method per level; log
 * writes at the verbose level, the lowest.
 */
package com.dorvarex.defaults.logging;

import android.util.Log;

/**
 * Static logging over android.util.Log, all under one tag.
 */
public class Logger {

	private static final String TAG = "Attendance";

	public static void error(String msg) {
		Log.e(TAG, msg);
	}

	public static void warning(String msg) {
		Log.w(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void log(String msg) {
		Log.v(TAG, msg);
	}
}
