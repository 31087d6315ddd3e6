/*
 * Sends messages to the Android log at debug or error level under one fixed tag; prefixing ""
 * turns a null message into the text "null".
 */
package com.lanbefen.freemobile.deal.utils;

import android.util.Log;

/**
 * The app's log output, under one tag.
 */
public class AppLogger {

	private static final String TAG = "FreeMobile";

	public static void log(String message) {
		Log.d(TAG, "" + message);
	}

	public static void logError(String message) {
		Log.e(TAG, "" + message);
	}
}
