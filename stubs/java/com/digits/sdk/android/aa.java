// Stands in for the Digits phone verification SDK, which is not part of this build: its kit, handed
// to the kit start-up, and (b()) its session store, which never holds a session.
package com.digits.sdk.android;

public class aa {
    private static final Sessions sessions = new Sessions();

    public aa() {
    }

    // The session store.
    public static Sessions b() {
        return sessions;
    }

    public static class Sessions {
        // Clears the active session.
        public void c() {
        }
    }
}
