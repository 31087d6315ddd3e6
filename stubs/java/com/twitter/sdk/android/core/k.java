// Stands in for the Twitter SDK, which is not part of this build: the result of a
// call; a holds the data.
package com.twitter.sdk.android.core;

public class k<T> {
    public T a;
}
