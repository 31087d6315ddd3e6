/*
 * Shows a full-screen WebView that loads UserSession.getWebUrl() and keeps every link navigation
 * inside the view. A chrome client shows and hides the activity's progress dialog as the page
 * loads, and goBackIfPossible lets the host step back through page history. onResume sets the
 * static flags MainFragmentActivity.backStackHandled and historyFragmentActive to true, and
 * onPause resets both and hides the progress dialog.
 */
package com.lanbefen.freemobile.deal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.UserSession;

public class WebViewFragment2 extends CleanupFragment {

    WebView webView;
    UserSession prefs;

    @Override
    public void cleanup() {
        try {
            ((MainFragmentActivity) getActivity()).hideProgressDialog();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true when the WebView consumed the back step and false when it has no history. It
     * needs webView, which is set in onCreateView.
     */
    public boolean goBackIfPossible() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        prefs = new UserSession(getActivity());
        webView.loadUrl(UserSession.getWebUrl());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new ProgressChromeClient());

        ((MainFragmentActivity) getActivity()).showProgressDialog();
        return webView;
    }


    @Override
    public void onPause() {
        super.onPause();
        MainFragmentActivity.backStackHandled = false;
        MainFragmentActivity.historyFragmentActive = false;
        cleanup();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainFragmentActivity.backStackHandled = true;
        MainFragmentActivity.historyFragmentActive = true;
    }

    public class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (getActivity() == null) {
                super.onProgressChanged(view, newProgress);
            } else {
                // Below 98 the dialog is shown and above 98 it is hidden, while exactly 98 leaves
                // it as it is. For example, progress 40 shows it and 100 hides it.
                if (newProgress < 98) {
                    ((MainFragmentActivity) getActivity()).showProgressDialog();
                } else if (newProgress > 98) {
                    ((MainFragmentActivity) getActivity()).hideProgressDialog();
                }
                super.onProgressChanged(view, newProgress);
            }
        }
    }
}
