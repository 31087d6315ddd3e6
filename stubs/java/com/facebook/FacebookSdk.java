// Stands in for the Facebook SDK, which is not part of this build: start-up; there
// is nothing to start.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
