// Stands in for the image loading listener the app extends under this short name; universal-image-
// loader's callbacks are handed on to the three a(...) methods the app overrides.
package com.b.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

import com.b.a.b.a.b_2;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class c_2 implements ImageLoadingListener {

    // Loading started.
    public void a(String imageUri, View view) {
    }

    // Image loaded and shown.
    public void a(String imageUri, View view, Bitmap loadedImage) {
    }

    // Loading failed; the options' failure image is shown.
    public void a(String imageUri, View view, b_2 failReason) {
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        a(imageUri, view);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        a(imageUri, view, new b_2());
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        a(imageUri, view, loadedImage);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
