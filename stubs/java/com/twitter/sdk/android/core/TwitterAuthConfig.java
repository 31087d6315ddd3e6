// Stands in for the Twitter SDK, which is not part of this build: the app's API key
// and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
