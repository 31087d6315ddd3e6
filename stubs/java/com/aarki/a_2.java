// Stands in for the Aarki offers SDK, which is not part of this build: registering the
// user and showing offers. There are no offers, so the listener hears ServiceUnavailable.
package com.aarki;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class a_2 {
    private a_2() {
    }

    // Registers the user id for this placement.
    public static void a(Context context, String placementId, String userId, a_3 listener) {
        report(listener);
    }

    // Shows the offers of this placement.
    public static void a(Context context, String placementId, a_3 listener) {
        report(listener);
    }

    private static void report(final a_3 listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(d.ServiceUnavailable);
            }
        });
    }

    // Result listener.
    public interface a_3 {
        void a(d status);
    }

    // Result of a call.
    public enum d {
        OK,
        AppNotRegistered,
        ServiceUnavailable
    }
}
