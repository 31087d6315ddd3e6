/*
 * Maps a numeric page type to a newly created fragment for MainFragmentActivity. One shared
 * instance keeps the page type and url between calls, so callers set them before calling
 * createPage. Types with no branch, including the initial 0, produce null.
 */
package com.lanbefen.freemobile.deal.utils;

import com.lanbefen.freemobile.deal.FrontPageFragment;
import com.lanbefen.freemobile.deal.HelpFragment;
import com.lanbefen.freemobile.deal.HistoryTabsFragment;
import com.lanbefen.freemobile.deal.MainFragmentActivity;
import com.lanbefen.freemobile.deal.OffersFragment;
import com.lanbefen.freemobile.deal.SettingFragment;

public class PageFactory {
    /**
     * Starts at 0, which matches no branch, so createPage returns null until setPageType is
     * called.
     */
    private int pageType;
    private static PageFactory instance = new PageFactory();
    /**
     * Read only by type 13.
     */
    public String url = "";

    private PageFactory() {}

    public static PageFactory getInstance() {
        return instance;
    }

    public CleanupFragment createPage(MainFragmentActivity activity) {
        CleanupFragment result = null;

        switch (pageType) {
            case 1:
                result = new FrontPageFragment();
                break;
            case 2:
                result = new FrontPageFragment();
                break;
            case 3:
                FrontPageFragment page = new FrontPageFragment();
                // Types 3, 14, 15 and 16 differ only in the startPage value they set on the front
                // page.
                page.startPage = 2;

                result = page;
                break;
            case 7:
                result = new HelpFragment();
                break;
            case 8:
                result = new HelpFragment();
                break;
            case 9:
                result = new HelpFragment();
                break;
            case 10:
                result = new HistoryTabsFragment();
                break;
            case 11:
                result = new HistoryTabsFragment();
                break;
            case 12:
                result = new HistoryTabsFragment();
                break;
            case 13:  //load offer wall with a specific offer
                // Takes the text after the last slash, so a url ending in /5 gives 5; with no
                // slash, lastIndexOf returns -1 and the whole url is used.
                String offerType = url.substring( url.lastIndexOf("/") + 1 );
                // A trailing slash leaves an empty string, mapped to -1; any other non-numeric
                // text makes parseInt throw NumberFormatException.
                offerType = offerType.equals("") ? "-1" : offerType;
                // The static type is set before the fragment is created.
                OffersFragment.pendingOfferType = Integer.parseInt(offerType);

                result = new OffersFragment();
                break;
            case 14:
                page = new FrontPageFragment();
                page.startPage = 3;

                result = page;
                break;
            case 15:
                page = new FrontPageFragment();
                page.startPage = 1;

                result = page;
                break;
            case 16:
                page = new FrontPageFragment();
                page.startPage = 1;

                result = page;
                break;
            case 17:
                result = new SettingFragment();
                break;
            default:
                // Types 4 and 5 are handled here rather than as cases; any other type leaves
                // result null.
                if (pageType == 4)
                    result = new SettingFragment();
                else if (pageType == 5)
                    result = new HistoryTabsFragment();
                break;

        }

        return result;
    }

    public void setPageType(int type) {
        pageType = type;
    }
}
