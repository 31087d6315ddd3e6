/*
 * Hosts the history screen: a ViewPager with three HistoryPageFragment pages titled EARNINGS,
 * RECHARGES and EARNED DATA, each created with its index as the "position" argument. onCreateView
 * caches the MainFragmentActivity, changes its menu controls, and then setupPager binds the
 * activity's tab strip to the pager. It also registers this fragment as the page-change listener.
 * The listener stores the scroll state so that onPageSelected logs only selections that arrive
 * while the pager is idle. onResume hides the activity's main views and shows the tab strip.
 */
package com.lanbefen.freemobile.deal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanbefen.freemobile.deal.utils.AppLogger;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.view.PagerSlidingTabStrip;

import java.util.ArrayList;

public class HistoryTabsFragment extends CleanupFragment implements
        ViewPager.OnPageChangeListener {
    private MainFragmentActivity activity;
    private ViewPager viewPager;
    /**
     * Starts at -1, which is not SCROLL_STATE_IDLE, so selections reported before the first
     * scroll-state event are not logged.
     */
    int scrollState = -1;

    private void setupPager(View rootView) {
        // Find the view pager that will allow the user to swipe between
        // fragments
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);

        // The page margin comes from a padding dimension converted to pixels.
        int width = (int) getResources().getDimension(
                R.dimen.abc_action_bar_default_padding_material);
        viewPager.setPageMargin(width);
        // The number of titles sets the page count, and their order must match the index cases in
        // getItem.
        final ArrayList<String> titles = new ArrayList<String>();
        titles.add("EARNINGS");
        titles.add("RECHARGES");
        titles.add("EARNED DATA");

        // Create an adapter that knows which fragment should be shown on which
        // page
        HistoryPagerAdapter adapter = new HistoryPagerAdapter(
                getChildFragmentManager(), titles);
        viewPager.setAdapter(adapter);

        // Bind the activity's tab strip to the pager.
        activity.secondarySlidingTabs = (PagerSlidingTabStrip) getActivity()
                .findViewById(R.id.historyTabs);
        activity.secondarySlidingTabs.setViewPager(viewPager);
        activity.secondarySlidingTabs.setOnPageChangeListener(this);

    }

    /**
     * Builds a new HistoryPageFragment for indices 0 to 2. The cases differ only in the position
     * value they pass, and any other index returns null.
     */
    class HistoryPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<String> titles;

        public HistoryPagerAdapter(FragmentManager fm, ArrayList<String> titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Fragment getItem(int index) {
            Fragment fragment;
            switch (index) {
                case 0:
                    fragment = new HistoryPageFragment();
                    Bundle args = new Bundle();
                    args.putInt("position", 0);
                    fragment.setArguments(args);
                    break;
                case 1:
                    fragment = new HistoryPageFragment();
                    Bundle args2 = new Bundle();
                    args2.putInt("position", 1);
                    fragment.setArguments(args2);
                    break;
                case 2:
                    fragment = new HistoryPageFragment();
                    Bundle args3 = new Bundle();
                    args3.putInt("position", 2);
                    fragment.setArguments(args3);
                    break;
                default:
                    return null;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Hides the activity's progress dialog, and ignores any exception, for example when the
     * fragment is no longer attached.
     */
    @Override
    public void cleanup() {
        try {
            ((MainFragmentActivity) getActivity()).hideProgressDialog();
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_fragment, null);
        activity = (MainFragmentActivity) getActivity();
        // Must run after the activity field is set, because the menu controller is reached through
        // it.
        activity.menuController.showMenuButton();
        activity.menuController.hideMainControls();
        setupPager(view);
        return view;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // A selection reported while dragging or settling is not logged.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            switch (position) {
                case 0:
                    AppLogger.log("HistoryFrag 0");
                    break;
                case 1:
                    AppLogger.log("HistoryFrag 1");
                    break;
                case 2:
                    AppLogger.log("HistoryFrag 2");
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity()).hideMainViews();
        // Uses the activity field cached in onCreateView.
        activity.secondarySlidingTabs.setVisibility(View.VISIBLE);
    }

}
