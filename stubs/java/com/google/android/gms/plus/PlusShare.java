// Stands in for Google Play services, which are not part of this build: the Google+
// share builder. It builds a send intent for the Google+ app, which the user completes there;
// where that app is missing, starting the intent fails and the caller reports it.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {
    private PlusShare() {
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

        public Builder(Activity activity) {
        }

        // MIME type of what is shared.
        public Builder a(String type) {
            intent.setType(type);
            return this;
        }

        // Text to share.
        public Builder a(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        // Media to share.
        public Builder b(Uri stream) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
            return this;
        }

        // Link to share.
        public Builder c(Uri url) {
            // Appends the link to any text set so far, so setting the text later drops it; the
            // real builder sends the link separately.
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            intent.putExtra(Intent.EXTRA_TEXT, text == null ? url.toString() : text + " " + url);
            return this;
        }

        public Intent a() {
            return intent;
        }
    }
}
