// Stands in for the Fabric kit start-up (Twitter, tweet composer, Digits), which is not part of
// this build: there are no kits to start.
package b.a.a.a;

import android.content.Context;

public final class c_2 {
    private c_2() {
    }

    public static void a(Context context, Object... kits) {
    }
}
