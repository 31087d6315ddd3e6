// Stands in for the Fyber ads SDK, which is not part of this build: the kind of ad a
// request was for.
package com.fyber.ads;

public enum b_2 {
    OFFER_WALL,
    INTERSTITIAL
}
