// Stands in for the NativeX monetization SDK, which is not part of this build: the listener of
// session start-up.
package com.nativex.monetization.g;

public interface h {
    void a(boolean success, boolean isLinked, String error);
}
