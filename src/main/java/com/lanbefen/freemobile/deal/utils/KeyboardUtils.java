/*
 * Hides the soft keyboard for an Activity and converts dp to pixels, and holds dataType, a static
 * value shared across screens and MyService.
 */
package com.lanbefen.freemobile.deal.utils;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard and size helpers.
 */
public class KeyboardUtils {

	/**
	 * Type of data reward MyService reports with a completed task ("data_type"); 0 unless set.
	 */
	public static int dataType = 0;

	/**
	 * Hides the soft keyboard from the focused view of an Activity; for any other context
	 * (a Service) there is no window whose keyboard could be showing.
	 */
	public static void hideKeyboard(Context context) {
		if (context instanceof Activity) {
			View view = ((Activity) context).getCurrentFocus();
			if (view == null)
				view = ((Activity) context).getWindow().getDecorView();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static int dpToPx(Context context, float dp) {
		// applyDimension multiplies by the display density and Math.round rounds to the nearest
		// pixel instead of truncating, e.g. 7 dp at density 1.5 gives 10.5, rounded to 11.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}
}
