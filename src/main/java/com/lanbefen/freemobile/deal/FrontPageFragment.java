package com.lanbefen.freemobile.deal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanbefen.freemobile.deal.utils.CleanupFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the tab pager, with tabs built from the stored tab configuration.
 */
public class FrontPageFragment extends CleanupFragment {
	private com.lanbefen.freemobile.deal.utils.UserSession prefs;
	/**
	 * Static, so the pager created by the latest view replaces any earlier one.
	 */
	public static ViewPager pager;
	public FrontPagerAdapter pagerAdapter;
	private int maxTabId = 6;
	public ArrayList<String> tabNames;
	/**
	 * The ids of the shown tabs, in page order, as getItem reads them.
	 */
	private JSONArray tabIds;
	public int startPage;
	public OffersFragment firstTab;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.front_page, null);
		prefs = new com.lanbefen.freemobile.deal.utils.UserSession(getActivity());
		pager = (ViewPager) rootView.findViewById(R.id.pager);
		tabNames = new ArrayList<String>();
		tabIds = new JSONArray();
		try {
			JSONArray json = new JSONArray(prefs.getTabs());
			for(int i=0; i<json.length(); i++) {
				JSONObject jTab = json.getJSONObject(i);
				// Only tab ids 1 to maxTabId are shown; an id that is no number counts as 0.
				int id = jTab.optInt("id");
				if(id >= 1 && id <= maxTabId) {
					tabNames.add(jTab.optString("name"));
					tabIds.put(String.valueOf(id));
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			// These two fallback titles match the two positions handled in the getItem fallback,
			// which an empty id list leads to.
			tabNames.clear();
			tabIds = new JSONArray();
			tabNames.add("NEW");
			tabNames.add("IN PROGRESS");
		}
		pagerAdapter = new FrontPagerAdapter(getChildFragmentManager(), tabNames);
		pager.setAdapter(pagerAdapter);
		// Keeps up to six neighbouring tabs alive, which covers every allowed id.
		pager.setOffscreenPageLimit(maxTabId);
		int pageMargin = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		//Set the start page to view
		// posted, so the pager has made the pages (and their lists) before one is shown
		pager.post(new Runnable() {
			@Override
			public void run() {
				pager.setCurrentItem(pagerAdapter.getCount() >= startPage ? startPage : pagerAdapter.getCount());
			}
		});
		pager.setOffscreenPageLimit(maxTabId);
		((MainFragmentActivity) getActivity()).slidingTabs.setViewPager(pager);	
		return rootView;
	}


	public class FrontPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<String> titles;
		public FrontPagerAdapter(FragmentManager fm, ArrayList<String> titles) {
			super(fm);
			this.titles = titles;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public Fragment getItem(int position) {
			try {
				// The position indexes the shown tabs, as the titles do.
				String id = tabIds.getString(position);
				switch(id) {
				// firstTab is kept so that onResume and DealsFragment3 can hide its
				// otherOffersView.
				case "1": firstTab = new OffersFragment();
							return firstTab;
				case "2": return new DealsFragment4();
				case "3": return new DealsFragment2();
				case "4": return new DealsFragment5();
				case "5": return new DealsFragment();
				case "6": return new DealsFragment3();
				}
			}catch(JSONException e) { 
				e.printStackTrace();
				// Only the fallback tabs reach this path, and it covers only positions 0 and 1.
				switch(position) {
				case 0: firstTab = new OffersFragment(); 
							return firstTab;
				case 1: return new DealsFragment4();
				}
			}
			return null;
		}
	}

	@Override
	public void cleanup() { }

	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).showMainViews(true, true);
		if(firstTab != null)
			firstTab.otherOffersView.setVisibility(View.GONE);
	}
	/* 
	    * Clears the private child fragment manager through reflection when detached
	    */
	@Override  
	public void onDetach() {  
	    try {  
	        // Sets the private child fragment manager field of the support Fragment to null before
	        // super.onDetach(). If the field is missing or inaccessible, the exception is only
	        // printed.
	        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");  
	        childFragmentManager.setAccessible(true);  
	        childFragmentManager.set(this, null);  
	    } catch (NoSuchFieldException e) {  
	        e.printStackTrace();  
	    } catch (IllegalAccessException e) {  
	        e.printStackTrace();  
	    }  

	    super.onDetach();  
	} 
	
}
