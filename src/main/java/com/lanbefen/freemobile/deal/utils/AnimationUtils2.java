/*
 * Static view helpers that share no state: a toast placed under a view, a shake plus that toast
 * for errors, a fade-in swap of two views, and phone number cleanup.
 */
package com.lanbefen.freemobile.deal.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

/**
 * Small view effects: messages shown at a view, view swaps, and picked phone numbers.
 */
public class AnimationUtils2 {

	/**
	 * Shows the message in a toast placed at the view.
	 */
	public static void showMessage(Context context, View view, String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		if (view != null) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			// Top-left gravity with the view's screen position puts the toast's corner just below
			// the view's bottom-left. Without a view the toast keeps its default place.
			toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0], location[1] + view.getHeight());
		}
		toast.show();
	}

	/**
	 * Shakes the view and shows the error message at it.
	 */
	public static void showError(Context context, View view, String message) {
		if (view != null) {
			TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
			shake.setDuration(400);
			// CycleInterpolator(4) makes the 10-pixel slide swing back and forth four times within
			// the 400 ms.
			shake.setInterpolator(new CycleInterpolator(4));
			view.startAnimation(shake);
		}
		showMessage(context, view, message);
	}

	/**
	 * Hides the first view and fades the second one in.
	 */
	public static void swapViews(View hide, View show) {
		hide.setVisibility(View.GONE);
		show.setVisibility(View.VISIBLE);
		AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(300);
		show.startAnimation(fadeIn);
	}

	/**
	 * Keeps only the digits of a picked number and drops the country code written in front of it
	 * ("+91 ..." or "0091 ...") and the trunk zeros, e.g. "+91 98765-43210" with "+91" gives
	 * "9876543210", "098765 43210" with "" gives "9876543210".
	 */
	public static String normalizeNumber(String number, String countryCode) {
		if (number == null)
			return "";
		String digits = number.replaceAll("[^0-9]", "");
		String code = countryCode == null ? "" : countryCode.replaceAll("[^0-9]", "");
		if (code.length() > 0) {
			// The code's digits are stripped after a leading '+'. Without the '+', only the "00"
			// plus code prefix counts, so a local number that merely begins with the code's digits
			// keeps them.
			if (number.trim().startsWith("+") && digits.startsWith(code))
				digits = digits.substring(code.length());
			else if (digits.startsWith("00" + code))
				digits = digits.substring(code.length() + 2);
		}
		// Leading zeros are dropped last, e.g. "0091 0987" with "91" gives "0987" and then "987".
		// An all-zero number becomes "".
		while (digits.startsWith("0"))
			digits = digits.substring(1);
		return digits;
	}
}
