// Stands in for the Facebook SDK, which is not part of this build: receives the
// activity results handed to it; no Facebook screen is ever opened, so none is for it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false here; the SDK's manager returns true when a callback registered
                    // for that request code handles the result.
                    return false;
                }
            };
        }
    }
}
