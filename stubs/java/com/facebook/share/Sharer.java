// Stands in for the Facebook SDK, which is not part of this build: sharing result.
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
