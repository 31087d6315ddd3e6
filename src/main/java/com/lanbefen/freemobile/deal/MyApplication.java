/*
 * Sets up libraries used across the whole process. MultiDex is installed in attachBaseContext.
 * onCreate then makes a call that takes a TwitterAuthConfig built from string resources,
 * configures the shared ImageLoader, stores a callback that other code reads through
 * getDigitsCallback, and initializes ZopimChat with an account id resource.
 */
package com.lanbefen.freemobile.deal;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.widget.Toast;

import com.digits.sdk.android.aa;
import com.digits.sdk.android.ao;
import com.digits.sdk.android.av;
import com.digits.sdk.android.f;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.o;
import com.zopim.android.sdk.api.ZopimChat;

public class MyApplication extends Application {
    private f digitsCallback;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here so that classes in secondary dex files can be loaded before
        // onCreate runs.
        MultiDex.install(this);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        TwitterAuthConfig authConfig = new TwitterAuthConfig(getString(R.string.twitter_key), getString(R.string.twitter_secret));
        b.a.a.a.c_2.a(this, new Twitter(authConfig), new o(), new aa());

        MyApplication.initImageLoader(getApplicationContext());

        // On error, this callback shows the exception message as a toast. On success, it passes
        // the session and phone number to DialogUtils.onVerified.
        digitsCallback = new f() {

            @Override
            public void a(ao exception) {
                Toast.makeText(MyApplication.this, exception.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void a(av session, String phoneNumber) {
                DialogUtils.onVerified(session, phoneNumber);
            }
        };


        ZopimChat.init(getString(R.string.zopim_account_id)).build();

    }

    // Configures the shared image loader.
    public static void initImageLoader(Context context) {
        // Uses thread priority 3 and a 50 * 1024 * 1024 = 52,428,800-byte disk cache with MD5 file
        // names. LIFO order loads the most recently requested image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // Must run before any ImageLoader.getInstance().displayImage call, such as the one in
        // MenuFragment.
        ImageLoader.getInstance().init(config);

    }

    public f getDigitsCallback() {
        return this.digitsCallback;
    }
}
