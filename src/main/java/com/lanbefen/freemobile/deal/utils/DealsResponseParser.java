/*
 * Turns the ongoing-tasks reply into rows of DealsFragment4.deals, writing status and message onto
 * the fragment first. Only status "1" touches the list, so any other status leaves the previous
 * rows in place. Exceptions are logged and reported as false, never thrown.
 */
package com.lanbefen.freemobile.deal.utils;

import android.content.Context;

import com.lanbefen.freemobile.deal.DealsFragment4;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Reads the ongoing-tasks reply into DealsFragment4: its status and message, and the "response"
 * rows into its deals list (refilled in place, the adapter holds it). Each row becomes a map of
 * the row's keys; values are text, except "retention_data", which stays a JSONArray.
 */
public class DealsResponseParser {

    /**
     * Returns false when there is no reply or it is not JSON.
     */
    public boolean parse(Context context, String response, DealsFragment4 fragment) {
        if (response == null)
            return false;
        try {
            JSONObject json = new JSONObject(response);
            fragment.status = json.optString("status");
            fragment.message = json.optString("message");
            // Without a context no UserSession can be built, so the message stays only on the
            // fragment.
            if (context != null)
                new UserSession(context).setMessage(fragment.message);
            if (fragment.status.equals("1")) {
                // removeAll with the list itself empties it but keeps the same object the adapter
                // holds.
                fragment.deals.removeAll(fragment.deals);
                JSONArray rows = json.getJSONArray("response");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    LinkedHashMap<String, Object> item = new LinkedHashMap<String, Object>();
                    Iterator<String> keys = row.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = row.opt(key);
                        // Numbers, booleans and nested objects become their text form through
                        // optString; only arrays stay objects.
                        item.put(key, value instanceof JSONArray ? value : row.optString(key));
                    }
                    // Gives every row a JSONArray under retention_data, so readers can cast it
                    // without a check; a row without it, or with text there, gets an empty array.
                    if (!(item.get("retention_data") instanceof JSONArray))
                        item.put("retention_data", new JSONArray());
                    fragment.deals.add(item);
                }
            }
            // True whenever the reply parsed, whatever its status; callers read fragment.status
            // for the outcome.
            return true;
        } catch (Exception e) {
            AppLogger.logError(e.getMessage());
        }
        return false;
    }
}
