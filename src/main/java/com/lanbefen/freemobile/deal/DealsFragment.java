/*
 * Shows the gift card groups as pager pages, taking them from the static UserSession.allGifts
 * list. onCreateView ties the page set to the main activity's shared controller, then either shows
 * the groups already held or posts for the payout countries. When that reply parses with status
 * "1", showDeals refreshes the adapter. The adapter reads allGifts on every call, so the pager
 * reflects whatever that shared list holds when it asks.
 */
package com.lanbefen.freemobile.deal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.ResponseParser;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The deal pager tab: one DealFragment page per gift card group of UserSession.allGifts, each
 * redeemed through the activity's RechargePayoutController. The groups are loaded with the payout
 * countries when none are held yet.
 */
public class DealsFragment extends CleanupFragment {
	private UserSession prefs;
	private ViewPager pager;
	private TextView messageText;
	private DealsPagerAdapter pagerAdapter;
	/**
	 * The activity's shared controller, which every DealFragment page receives.
	 */
	private RechargePayoutController dealConfig;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.deals_pager, null);
		prefs = new UserSession(getActivity());
		MainFragmentActivity activity = (MainFragmentActivity) getActivity();
		// The activity's controller is shared, as the floating buttons share it, so results it
		// forwards reach the same instance.
		if (activity.offerManager == null) activity.offerManager = new RechargePayoutController();
		dealConfig = activity.offerManager;
		// attach gets the current activity each time a view is created, so a rebuilt view does not
		// keep the controller bound to an older activity instance.
		dealConfig.attach(activity);
		// Built only once per controller, so every page, including those created later, uses the
		// same caching and 300 ms fade-in settings.
		if (dealConfig.imageOptions == null)
			dealConfig.imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();

		messageText = (TextView) rootView.findViewById(R.id.dealsMsgTV);
		pager = (ViewPager) rootView.findViewById(R.id.dealsPager);
		// The child fragment manager makes the DealFragment pages belong to this fragment rather
		// than to the activity.
		pagerAdapter = new DealsPagerAdapter(getChildFragmentManager());
		pager.setAdapter(pagerAdapter);
		// An empty list means nothing is held yet, or the last load gave no groups, so it triggers
		// a request. A non-empty list is shown without contacting the server.
		if (UserSession.allGifts.size() > 0)
			showDeals();
		else
			loadDeals();
		return rootView;
	}

	@Override
	public void cleanup() { }

	private void showDeals() {
		// Refreshes the pages from allGifts first. The message shows only when the list is still
		// empty, e.g. after a successful load that returned zero groups.
		pagerAdapter.notifyDataSetChanged();
		if (UserSession.allGifts.size() == 0) {
			messageText.setVisibility(View.VISIBLE);
			messageText.setText(getString(R.string.no_data_found));
		} else {
			messageText.setVisibility(View.GONE);
		}
	}

	/**
	 * The gift card groups come with the payout countries; the parse fills UserSession.allGifts.
	 */
	private void loadDeals() {
		((MainFragmentActivity) getActivity()).showProgressDialog();
		// The parse also fills these lists, which only the other payouts dialog creates.
		if (dealConfig.giftCards == null) dealConfig.giftCards = new ArrayList<LinkedHashMap<String, Object>>();
		// Created only when null, so lists the other payouts dialog already built are reused, not
		// replaced.
		if (dealConfig.countryCodes == null) dealConfig.countryCodes = new LinkedHashMap<String, String>();
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("userId", prefs.getUserId());
		params.put("token", prefs.getToken());
		params.put("auth_token", prefs.getAuthToken());

		ApiClient.getInstance(getActivity()).post(prefs.getBaseUrl() + prefs.getCountriesPath(), params, new ApiCallback() {
			@Override
			public void onResponse(String response) {
				// The reply can arrive after the fragment has left its activity. getActivity() is
				// then null and the reply is dropped.
				if (getActivity() != null) {
					((MainFragmentActivity) getActivity()).hideProgressDialog();
					if (response == null) {
						DialogUtils.showNoInternetDialog(getActivity());
					} else {
						ResponseParser parser = new ResponseParser();
						parser.parseCountries(getActivity(), response, dealConfig);
						// Status "1" shows the parsed groups and "2" opens the session-expired
						// dialog. Any other status shows the session's generic error text.
						if (parser.status.equals("1"))
							showDeals();
						else if (parser.status.equals("2"))
							DialogUtils.showSessionExpiredDialog(getActivity());
						else
							DialogUtils.showMessageDialog(getActivity(), prefs.getGenericError(), false);
					}
				}
			}
		});
	}

	class DealsPagerAdapter extends FragmentStatePagerAdapter {
		public DealsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions index allGifts directly, so getCount and getItem must see the same list,
			// e.g. 3 groups give pages 0 to 2.
			return DealFragment.newInstance(UserSession.allGifts.get(position), dealConfig);
		}

		@Override
		public int getCount() {
			return UserSession.allGifts.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The group's "name" value is rendered as HTML to make the tab title.
			return Html.fromHtml((String) UserSession.allGifts.get(position).get("name"));
		}

		// Pages are rebuilt when the groups are reloaded.
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
	}
}
