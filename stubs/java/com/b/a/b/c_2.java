// Stands in for the image display options (and their builder a_2) the app uses under this short
// name; wraps universal-image-loader's DisplayImageOptions.
package com.b.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class c_2 {
    final DisplayImageOptions options;

    c_2(DisplayImageOptions options) {
        this.options = options;
    }

    public static class a_2 {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        // Image shown while loading.
        public a_2 a(int drawableId) {
            builder.showImageOnLoading(drawableId);
            return this;
        }

        // Image shown when loading fails.
        public a_2 b(int drawableId) {
            builder.showImageOnFail(drawableId);
            return this;
        }

        public a_2 a(boolean cacheInMemory) {
            builder.cacheInMemory(cacheInMemory);
            return this;
        }

        public a_2 b(boolean cacheOnDisk) {
            builder.cacheOnDisk(cacheOnDisk);
            return this;
        }

        public a_2 c(boolean considerExif) {
            builder.considerExifParams(considerExif);
            return this;
        }

        public a_2 a(com.b.a.b.c.b_2 displayer) {
            builder.displayer(displayer);
            return this;
        }

        public c_2 a() {
            return new c_2(builder.build());
        }
    }
}
