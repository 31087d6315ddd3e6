// Stands in for the Persona offer wall SDK, which is not part of this build: it has no offers, and
// showing the wall only says so.
package ly.persona.sdk;

import android.content.Context;
import android.widget.Toast;

public final class a_2 {
    private static Context context;

    private a_2() {
    }

    // Starts the SDK for this app hash and user id.
    public static void a(Context appContext, String appHash, String userId) {
        context = appContext;
    }

    // Shows the offer wall.
    public static void h() {
        if (context != null)
            Toast.makeText(context, "No offers available.", Toast.LENGTH_LONG).show();
    }
}
