// Stands in for the Twitter SDK, which is not part of this build: its tweet composer
// kit, and (a_2) the builder of a tweet intent: a web intent the user completes in the browser.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class o {
    public static class a_2 {
        private String text = "";
        private URL url;

        public a_2(Context context) {
        }

        public a_2 a(String text) {
            this.text = text;
            return this;
        }

        public a_2 a(URL url) {
            this.url = url;
            return this;
        }

        public Intent a() {
            // Always the web intent; the real builder first targets an installed Twitter app.
            Uri.Builder uri = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
                    .appendQueryParameter("text", text);
            if (url != null)
                uri.appendQueryParameter("url", url.toString());
            return new Intent(Intent.ACTION_VIEW, uri.build());
        }
    }
}
