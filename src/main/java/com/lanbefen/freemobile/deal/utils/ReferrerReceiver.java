/*
 * Keeps the referrer in its own preferences file, apart from the session file, so clearing the
 * session does not lose it; getReferrer reads it back ("" when none) and clearReferrer removes it.
 */
package com.lanbefen.freemobile.deal.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives com.android.vending.INSTALL_REFERRER and keeps the referrer until the login that
 * sends it succeeds.
 */
public class ReferrerReceiver extends BroadcastReceiver {

	private static final String PREFS = "ReferrerData";
	private static final String KEY_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// A null or empty extra leaves any stored referrer in place.
		if (referrer != null && referrer.length() > 0) {
			// commit writes synchronously, so the value is on disk before onReceive returns.
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putString(KEY_REFERRER, referrer).commit();
		}
	}

	public static String getReferrer(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REFERRER, "");
	}

	public static void clearReferrer(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.remove(KEY_REFERRER).commit();
	}
}
