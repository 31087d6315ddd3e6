// Stands in for the Facebook SDK, which is not part of this build: result callback
// of a Facebook login or share.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
