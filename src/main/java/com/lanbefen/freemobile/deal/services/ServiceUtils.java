/*
 * Starts the app's task-watching service from any context.
 */
package com.lanbefen.freemobile.deal.services;

import android.content.Context;
import android.content.Intent;

import com.lanbefen.freemobile.deal.MyService;

/**
 * Starts the app's background services.
 */
public class ServiceUtils {

	/**
	 * Starts MyService, which watches a task only while the session says one is running.
	 */
	public static void startServices(Context context) {
		// The intent goes into MyService.serviceIntent, replacing any intent stored there before.
		MyService.serviceIntent = new Intent(context, MyService.class);
		context.startService(MyService.serviceIntent);
	}
}
