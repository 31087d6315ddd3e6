// Stands in for the Facebook SDK, which is not part of this build: its share
// dialog. Nothing is shared: show() reports to the registered callback that Facebook sharing is
// not available.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    /**
     * The activity is ignored here.
     */
    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        // The callback manager is ignored, unlike the SDK's dialog, which registers the callback
        // through it.
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        if (callback != null)
            callback.onError(new FacebookException("Facebook sharing is not available"));
    }
}
