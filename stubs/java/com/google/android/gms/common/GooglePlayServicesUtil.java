// Stands in for Google Play services, which are not part of this build: their error
// helpers. A missing service is not something the user can put right.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static boolean isUserRecoverableError(int errorCode) {
        // Always false here, while Play services returns true for errors the user can fix, such as
        // a missing service.
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available.")
                .setOnCancelListener(cancelListener)
                .create();
    }
}
