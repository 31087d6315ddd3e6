package com.lanbefen.freemobile.deal;

import android.support.v4.app.Fragment;

/**
 * A screen under which MainFragmentActivity keeps the app bar flat. Nothing opens it.
 */
public class FlatAppBarFragment extends Fragment {
}
