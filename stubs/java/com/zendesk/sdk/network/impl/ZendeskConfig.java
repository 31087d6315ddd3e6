// Stands in for the Zendesk support SDK, which is not part of this build: its set-up. There is
// no help desk to reach, so init reports that through the callback's error.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.BaseZendeskFeedbackConfiguration;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

public enum ZendeskConfig {
    INSTANCE;

    public void init(Context context, String url, String appId, String oauthClientId, ZendeskCallback callback) {
        callback.onError(new ErrorResponse("The help desk is not available"));
    }

    /**
     * Ignored here; the real SDK keeps the identity for later requests.
     */
    public void setIdentity(Identity identity) {
    }

    public void setContactConfiguration(BaseZendeskFeedbackConfiguration configuration) {
    }
}
