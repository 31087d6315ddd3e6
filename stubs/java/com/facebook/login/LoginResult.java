// Stands in for the Facebook SDK, which is not part of this build: result of a
// Facebook login, which never happens here.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private AccessToken accessToken;

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
