// Stands in for the Facebook SDK, which is not part of this build: link to share
// and its builder.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    private ShareLinkContent() {
    }

    public static class Builder {
        public Builder setContentTitle(String title) {
            // The builder's setters drop their values; the SDK's builder stores them in the
            // content it builds.
            return this;
        }

        public Builder setContentUrl(Uri url) {
            return this;
        }

        public Builder setContentDescription(String description) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
