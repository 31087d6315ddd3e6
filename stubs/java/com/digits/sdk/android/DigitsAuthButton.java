// Stands in for the Digits phone verification SDK, which is not part of this build: its verify button,
// a plain Button. A tap verifies nothing: it reports to the callback that phone verification is
// not available.
package com.digits.sdk.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class DigitsAuthButton extends Button {
    private f callback;

    public DigitsAuthButton(Context context) {
        super(context);
    }

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(f callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (callback != null)
            callback.a(new ao("Phone verification is not available"));
        return handled;
    }
}
