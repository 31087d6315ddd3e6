// Stands in for the Facebook SDK, which is not part of this build: its login
// button, a plain Button. A tap signs no one in: it reports to the registered callback that
// Facebook login is not available.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager is ignored and the callback kept on the button; the SDK registers
        // the callback through the manager and delivers results from its onActivityResult.
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (callback != null)
            callback.onError(new FacebookException("Facebook login is not available"));
        return handled;
    }
}
