/*
 * Sets one built-in typeface per call on the given view; the Context parameter is unused, and
 * applyTextFont and applyFont give the same result.
 */
package com.lanbefen.freemobile.deal.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Applies the app's typefaces. No font file ships with the app, so these are the built-in ones.
 */
public class TextViewUtils {

	public static void applyTextFont(TextView textView, Context context) {
		textView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
	}

	public static void applyFont(TextView textView, Context context) {
		textView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
	}

	public static void applyBold(TextView textView, Context context) {
		textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	}

	public static void applyHeaderFont(TextView textView, Context context) {
		// Typeface.create picks a system font by family name; on a device without that family
		// Android falls back to its default family.
		textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	}

	public static void applyButtonFont(TextView textView, Context context) {
		textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
	}
}
