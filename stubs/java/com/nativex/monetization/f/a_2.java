// Stands in for the NativeX monetization SDK, which is not part of this build: the kind of an ad
// event.
package com.nativex.monetization.f;

public enum a_2 {
    FETCHED,
    NO_AD,
    ERROR
}
