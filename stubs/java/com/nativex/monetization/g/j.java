// Stands in for the NativeX monetization SDK, which is not part of this build: the listener of ad
// events (fetched, no ad, error).
package com.nativex.monetization.g;

import com.nativex.monetization.f.a_2;

public interface j {
    void a(a_2 event, com.nativex.monetization.i.a_2 adInfo, String message);
}
