// Stands in for the Fyber ads SDK, which is not part of this build: its start-up for an
// app id; there is nothing to start.
package com.fyber;

import android.app.Activity;

public class a_2 {
    private a_2() {
    }

    public static a_2 a(String appId, Activity activity) {
        return new a_2();
    }

    // Starts the SDK.
    public void b() {
    }
}
