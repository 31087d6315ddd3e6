// Stands in for the Fyber ads SDK, which is not part of this build: the interstitial ad
// request. There is no ad, so the callback hears that no ad of this kind is available.
package com.fyber.h;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.b_2;

public class g {
    private final d callback;

    private g(d callback) {
        this.callback = callback;
    }

    public static g a(d callback) {
        return new g(callback);
    }

    // Sends the request.
    public void a(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(b_2.INTERSTITIAL);
            }
        });
    }
}
