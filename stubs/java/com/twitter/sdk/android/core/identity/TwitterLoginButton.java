// Stands in for the Twitter SDK, which is not part of this build: its login button, a
// plain Button. A tap signs no one in: it reports to the callback that Twitter login is not
// available.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.e;
import com.twitter.sdk.android.core.r;
import com.twitter.sdk.android.core.u;

public class TwitterLoginButton extends Button {
    private e<u> callback;

    public TwitterLoginButton(Context context) {
        super(context);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(e<u> callback) {
        this.callback = callback;
    }

    // No Twitter login screen is ever opened, so no result is for this button.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // Without a callback a tap does nothing here, while the real button throws
        // IllegalStateException.
        if (callback != null)
            callback.a(new r("Twitter login is not available"));
        return handled;
    }
}
