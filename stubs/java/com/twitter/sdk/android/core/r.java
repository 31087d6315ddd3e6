// Stands in for the Twitter SDK, which is not part of this build: its error.
package com.twitter.sdk.android.core;

public class r extends RuntimeException {
    public r(String message) {
        super(message);
    }
}
