// Stands in for Google Play services, which are not part of this build: the Google+
// people API. No one is signed in, so there is no current person and no people list comes.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.plus.model.people.Person;

public interface People {
    Person getCurrentPerson(GoogleApiClient client);

    // Loads the people visible to the signed-in user.
    PendingResult<LoadPeopleResult> a(GoogleApiClient client, String pageToken);

    interface LoadPeopleResult {
        // Status of the request.
        Status b();

        // The people loaded.
        PersonList c();
    }

    interface Status {
        // Status code, 0 on success.
        int f();
    }

    interface PersonList {
        // Releases the list.
        void c();
    }
}
