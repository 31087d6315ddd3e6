// Stands in for the Twitter SDK, which is not part of this build: the callback of a
// call, with its result or its failure.
package com.twitter.sdk.android.core;

public abstract class e<T> {
    public abstract void a(k<T> result);

    public abstract void a(r exception);
}
