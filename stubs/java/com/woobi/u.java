// Stands in for the Woobi offer wall SDK, which is not part of this build: it has no offers, and
// showing the wall only says so.
package com.woobi;

import android.app.Activity;
import android.widget.Toast;

public final class u {
    private u() {
    }

    // Starts the SDK; the listener (null from the app) is not needed here.
    public static void a(Activity activity, Object listener) {
    }

    // Shows the offer wall for this app id and user id.
    public static void a(Activity activity, String appId, String userId) {
        Toast.makeText(activity, "No offers available.", Toast.LENGTH_LONG).show();
    }
}
