// Stands in for the Zendesk support SDK, which is not part of this build: an identity made of
// an e-mail and an outside id, and its builder.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {
    private AnonymousIdentity() {
    }

    public static class Builder {
        public Builder withEmailIdentifier(String email) {
            return this;
        }

        public Builder withExternalIdentifier(String externalId) {
            return this;
        }

        /**
         * The e-mail and external id are dropped; the real identity keeps them.
         */
        public Identity build() {
            return new AnonymousIdentity();
        }
    }
}
