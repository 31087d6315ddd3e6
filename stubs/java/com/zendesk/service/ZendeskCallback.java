// Stands in for the Zendesk support SDK, which is not part of this build: the callback of a
// call, with its result or its error.
package com.zendesk.service;

/**
 * Unlike the SDK's generic ZendeskCallback<T>, results arrive here as a plain Object.
 */
public abstract class ZendeskCallback {
    public abstract void onSuccess(Object result);

    public abstract void onError(ErrorResponse error);
}
