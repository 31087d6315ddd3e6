// Stands in for the Digits phone verification SDK, which is not part of this build: a verified phone
// session, which this build never creates.
package com.digits.sdk.android;

public class av {
    private long id;

    // The session's user id.
    public long e() {
        return id;
    }
}
