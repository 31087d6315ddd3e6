// Stands in for the image loader's task queue order the app uses under this short name; maps to
// universal-image-loader's QueueProcessingType of the same name.
package com.b.a.b.a;

public enum g {
    LIFO
}
