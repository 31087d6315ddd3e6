// Stands in for the Twitter SDK, which is not part of this build: an account as the
// API returns it; z holds the profile.
package com.twitter.sdk.android.core.a;

public class i {
    public Profile z;

    public static class Profile {
        // E-mail.
        public String a;
        // Followers count.
        public int b;
        // Location.
        public String c;
        // Name.
        public String d;
    }
}
