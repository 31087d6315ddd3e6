// Stands in for the Digits phone verification SDK, which is not part of this build: its error.
package com.digits.sdk.android;

public class ao extends RuntimeException {
    public ao(String message) {
        super(message);
    }
}
