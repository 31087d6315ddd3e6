// Stands in for the NativeX monetization SDK, which is not part of this build: session start-up,
// ad fetch and ad show. The session starts (there is nothing to sign in to), and since there are
// no ads, fetching or showing one reports NO_AD to the listener.
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nativex.monetization.f.a_2;
import com.nativex.monetization.f.d;
import com.nativex.monetization.g.h;
import com.nativex.monetization.g.j;

public final class b_2 {
    private b_2() {
    }

    // Starts a session for this app id and user id.
    public static void a(Context context, String appId, String userId, final h listener) {
        post(new Runnable() {
            @Override
            public void run() {
                // Reports success every time, with isLinked false and no error, whatever the ids;
                // a real session start can report failure.
                listener.a(true, false, null);
            }
        });
    }

    // Shows the ad fetched for this placement.
    public static void a(Activity activity, d placement, j listener) {
        reportNoAd(listener);
    }

    // Fetches an ad for this placement.
    public static void b(Activity activity, d placement, j listener) {
        reportNoAd(listener);
    }

    private static void reportNoAd(final j listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(a_2.NO_AD, null, null);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
