// Stands in for Google Play services, which are not part of this build: the Google+
// API entry points.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.plus.model.people.Person;

/**
 * The current person is always null here, and a people load never delivers a result, unlike Play
 * services.
 */
public final class Plus {
    public static final Object API = new Object();

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }

        @Override
        public PendingResult<LoadPeopleResult> a(GoogleApiClient client, String pageToken) {
            return new PendingResult<>();
        }
    };

    private Plus() {
    }

    public static final class PlusOptions {
        private PlusOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }
}
