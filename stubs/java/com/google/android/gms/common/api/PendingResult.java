// Stands in for Google Play services, which are not part of this build: a result still
// to come. Without a connection none comes, so the callback is never called.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    public void setResultCallback(ResultCallback<R> callback) {
    }
}
