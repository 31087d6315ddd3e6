// Stands in for the Fyber ads SDK, which is not part of this build: the offer wall
// request. There is no offer wall, so the callback hears that no ad of this kind is available.
package com.fyber.h;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.b_2;

public class c_2 {
    private final d callback;

    private c_2(d callback) {
        this.callback = callback;
    }

    public static c_2 a(d callback) {
        return new c_2(callback);
    }

    // Sends the request.
    public void a(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(b_2.OFFER_WALL);
            }
        });
    }
}
