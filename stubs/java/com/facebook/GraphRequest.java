// Stands in for the Facebook SDK, which is not part of this build: Graph API
// request for the signed-in user's profile. Without Facebook there is no reply, so the callback is
// never called.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest() {
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        // The token and callback are dropped here; the SDK's request keeps them for executeAsync.
        return new GraphRequest();
    }

    /**
     * Parameters are dropped, unlike the SDK's request, which sends them.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
    }
}
