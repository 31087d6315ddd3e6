// Stands in for the Facebook SDK, which is not part of this build: no one is
// signed in to Facebook, so there is never a current token.
package com.facebook;

public class AccessToken {
    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
