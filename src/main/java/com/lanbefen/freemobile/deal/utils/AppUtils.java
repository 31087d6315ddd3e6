/*
 * Both checks ask the PackageManager for the package's info, and a NameNotFoundException means the
 * package is absent; isAppInstalled just passes on to DeviceUtils.
 */
package com.lanbefen.freemobile.deal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Installed-app checks.
 */
public class AppUtils {

	public static boolean isAppInstalled(String packageName, Context context) {
		return DeviceUtils.isPackageInstalled(packageName, context);
	}

	/**
	 * The package's first install time in the given SimpleDateFormat pattern, e.g.
	 * "yyyy-MM-dd" gives "2017-05-31"; null when the package is not installed.
	 */
	public static String getInstallDate(String packageName, String pattern, Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			// Locale.US keeps digits and month names the same in any device language;
			// firstInstallTime counts milliseconds since the epoch.
			return new SimpleDateFormat(pattern, Locale.US).format(new Date(info.firstInstallTime));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
