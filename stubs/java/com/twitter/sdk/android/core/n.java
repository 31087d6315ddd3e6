// Stands in for the Twitter SDK, which is not part of this build: the API client of a
// session. There is no Twitter API here, so the account lookup reports a failure.
package com.twitter.sdk.android.core;

public class n {
    public n(u session) {
    }

    // The account service.
    public AccountService c() {
        return new AccountService();
    }

    public static class AccountService {
        public void show(long userId, boolean includeEntities, boolean skipStatus, boolean includeEmail,
                         e<com.twitter.sdk.android.core.a.i> callback) {
            callback.a(new r("Twitter is not available"));
        }
    }
}
