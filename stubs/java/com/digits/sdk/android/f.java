// Stands in for the Digits phone verification SDK, which is not part of this build: the callback of a
// verification: its failure, or the session and phone number.
package com.digits.sdk.android;

public interface f {
    void a(ao exception);

    void a(av session, String phoneNumber);
}
