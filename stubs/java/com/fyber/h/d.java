// Stands in for the Fyber ads SDK, which is not part of this build: the callback of an
// ad request: an intent to show the ad, no ad of that kind, or a request error.
package com.fyber.h;

import android.content.Intent;

public interface d {
    void a(Intent intent);

    void a(com.fyber.ads.b_2 adFormat);

    void a(e error);
}
