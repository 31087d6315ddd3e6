// Stands in for the Countly analytics SDK, which is not part of this build: it is never
// initialised, so b() says so and callers record nothing.
package ly.count.android.sdk;

import android.app.Activity;

public class Countly {
    private static final Countly instance = new Countly();

    private Countly() {
    }

    public static Countly a() {
        return instance;
    }

    // Whether the SDK was initialised.
    public boolean b() {
        return false;
    }

    public void recordEvent(String key, int count) {
    }

    public void onStart(Activity activity) {
    }

    // Activity stopped.
    public void d() {
    }
}
