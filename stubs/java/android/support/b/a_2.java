// Stands in for the multidex installer the app calls under this short name; hands on to the
// served android.support.multidex.MultiDex.
package android.support.b;

import android.content.Context;
import android.support.multidex.MultiDex;

public final class a_2 {
    private a_2() {
    }

    public static void a(Context context) {
        MultiDex.install(context);
    }
}
