// Stands in for Google Play services, which are not part of this build: a Google+
// profile.
package com.google.android.gms.plus.model.people;

public interface Person {
    // Number of people who have this person in their circles.
    int e();

    // Display name.
    String f();
}
