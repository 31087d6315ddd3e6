// Stands in for the Twitter SDK, which is not part of this build: its kit, handed to
// the kit start-up.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter {
    public Twitter(TwitterAuthConfig authConfig) {
    }
}
