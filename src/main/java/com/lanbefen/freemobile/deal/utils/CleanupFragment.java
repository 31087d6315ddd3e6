/*
 * Fragment base class that calls each subclass's cleanup() right after the framework's own
 * onDestroy work.
 */
package com.lanbefen.freemobile.deal.utils;

import android.support.v4.app.Fragment;

public abstract class CleanupFragment extends Fragment {
    public abstract void cleanup();

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanup();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
