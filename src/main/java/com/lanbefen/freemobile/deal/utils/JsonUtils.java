/*
 * Walks org.json arrays by position; neither helper changes the array it is given.
 */
package com.lanbefen.freemobile.deal.utils;

import org.json.JSONArray;

/**
 * JSONArray helpers.
 */
public class JsonUtils {

	/**
	 * Index of the first element whose string form equals value; -1 when none does.
	 */
	public static int indexOf(String value, JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			// optString turns numbers into text, so a 5 in the array matches "5"; a null value
			// matches no element.
			if (array.optString(i).equals(value))
				return i;
		}
		return -1;
	}

	/**
	 * A copy of the array without the element at index (an index outside the array removes
	 * nothing).
	 */
	public static JSONArray removeAt(int index, JSONArray array) {
		JSONArray copy = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (i != index)
				copy.put(array.opt(i));
		}
		return copy;
	}
}
