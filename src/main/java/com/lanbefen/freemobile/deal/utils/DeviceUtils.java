/*
 * Static device checks: isConnected asks ConnectivityManager for the active network and records
 * its type in networkType as a side effect, and isPackageInstalled looks the package up in the
 * PackageManager.
 */
package com.lanbefen.freemobile.deal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection and package checks.
 */
public class DeviceUtils {

	/**
	 * Type of the network found by the last isConnected call: ConnectivityManager.TYPE_MOBILE (0)
	 * on mobile data, TYPE_WIFI (1) and so on otherwise, -1 when not connected.
	 */
	public static int networkType = -1;

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			networkType = info.getType();
			return true;
		}
		// Reset so a later reader does not see an earlier connection's type.
		networkType = -1;
		return false;
	}

	public static boolean isPackageInstalled(String packageName, Context context) {
		try {
			// Flag 0 asks for no extra info; only whether the lookup succeeds matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
