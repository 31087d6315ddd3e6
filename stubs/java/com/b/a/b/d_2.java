// Stands in for the image loader singleton the app calls under this short name; hands every call
// on to universal-image-loader's ImageLoader, which fetches the URL into the ImageView.
package com.b.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {
    private static final d_2 instance = new d_2();

    private d_2() {
    }

    public static d_2 a() {
        return instance;
    }

    // Configures the loader once for the process.
    public void a(e_2 config) {
        ImageLoader.getInstance().init(config.configuration);
    }

    public void a(String url, ImageView view, c_2 options) {
        ImageLoader.getInstance().displayImage(url, view, options.options);
    }

    public void a(String url, ImageView view, c_2 options, com.b.a.b.f.c_2 listener) {
        ImageLoader.getInstance().displayImage(url, view, options.options, listener);
    }

    // Frees the bitmaps held in memory.
    public void b() {
        ImageLoader.getInstance().clearMemoryCache();
    }
}
