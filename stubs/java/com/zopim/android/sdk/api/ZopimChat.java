// Stands in for the Zopim chat SDK, which is not part of this build: its set-up, the
// visitor's details and the settings of a chat session. There is no chat service to reach.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;

public final class ZopimChat {
    private ZopimChat() {
    }

    /**
     * The account key is ignored and build() does nothing, whereas the SDK's init(...).build()
     * sets chat up with that key.
     */
    public static Config init(String accountKey) {
        return new Config();
    }

    public static void setVisitorInfo(VisitorInfo visitorInfo) {
    }

    public static class Config {
        public void build() {
        }
    }

    public static class SessionConfig {
        public SessionConfig department(String department) {
            return this;
        }
    }
}
