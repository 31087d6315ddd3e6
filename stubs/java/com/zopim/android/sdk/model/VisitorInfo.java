// Stands in for the Zopim chat SDK, which is not part of this build: the visitor's
// details, and their builder.
package com.zopim.android.sdk.model;

public class VisitorInfo {
    private VisitorInfo() {
    }

    public static class Builder {
        public Builder email(String email) {
            return this;
        }

        public Builder name(String name) {
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            return this;
        }

        /**
         * This build() keeps none of the given details, unlike the SDK's VisitorInfo, which
         * carries them to the chat.
         */
        public VisitorInfo build() {
            return new VisitorInfo();
        }
    }
}
