/*
 * Builds the about screen from its layout, with the version line read from the package manager's
 * record for this app. On every resume it asks the main activity to hide its main views and sets
 * the title.
 */
package com.lanbefen.freemobile.deal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbefen.freemobile.deal.utils.CleanupFragment;

/**
 * About page: the app's logo, name and installed version.
 */
public class AboutUsFragment extends CleanupFragment {

	@Override
	public void cleanup() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.about_us, null);
		TextView versionText = (TextView) rootView.findViewById(R.id.aboutVersionTV);
		try {
			versionText.setText("Version " + getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName);
		}catch(Exception ex) {
			// Any failure of the lookup, or a missing activity, leaves the screen without a
			// version line instead of crashing.
			versionText.setVisibility(View.GONE);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).hideMainViews();
		getActivity().setTitle("About");
	}
}
