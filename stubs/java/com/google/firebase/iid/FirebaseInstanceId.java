// Stands in for Firebase instance ids, which are not part of this build: there is no push
// service, so no token is ever issued.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId a() {
        return instance;
    }

    // The push token, or null while none has been issued.
    public String d() {
        return null;
    }
}
