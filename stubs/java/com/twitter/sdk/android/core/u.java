// Stands in for the Twitter SDK, which is not part of this build: a signed-in user's
// session, which this build never creates.
package com.twitter.sdk.android.core;

public class u {
    private long userId;

    // The user id.
    public long a() {
        return userId;
    }
}
