// Stands in for Google Play services, which are not part of this build: the outcome of a
// failed connection, with its error code and (if any) the intent that would resolve it.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
