/*
 * Shows a web page in an in-app WebView, taking a URL and a title that the caller sets on public
 * fields before the fragment is shown. onCreateView enables JavaScript and DOM storage. It
 * installs a client that keeps http links inside the view and hands store links and other schemes
 * to outside apps. It also installs a chrome client that hides the activity's progress dialog as
 * loading advances. While resumed it sets static flags on MainFragmentActivity, which onPause
 * clears; goBackIfPossible lets a caller step back through the page history.
 */
package com.lanbefen.freemobile.deal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.UserSession;

public class WebViewFragment extends CleanupFragment {

    WebView webView;
    UserSession session;
    /**
     * Read by ProgressChromeClient: when true the dialog hides once progress passes 58, otherwise
     * only once it passes 98.
     */
    public boolean loading;
    /**
     * Both must be set before the view is created; a null url makes onCreateView go back, and a
     * null title shows an empty title.
     */
    public String url, title;

    @Override
    public void cleanup() {

        // Exceptions are swallowed, e.g. when the fragment is detached and the dialog call on a
        // null activity throws.
        try {
            if(webView != null)
                webView.stopLoading();

            ((MainFragmentActivity)getActivity()).hideProgressDialog();
        }
        catch (Exception e) {}
    }

    /**
     * Returns true only when a history step was taken. The dialog is hidden either way while the
     * fragment is attached.
     */
    public boolean goBackIfPossible() {

        if(getActivity() != null)
            ((MainFragmentActivity)getActivity()).hideProgressDialog();

        boolean success = false;
        // webView exists only after onCreateView, so this must not be called before the view is
        // created.
        if(webView.canGoBack()) {
            webView.goBack();
            success = true;
        }

        return success;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        session = new UserSession(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_webview, null);
        webView = (WebView) v.findViewById(R.id.webview);

        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebChromeClient(new ProgressChromeClient());

        ((MainFragmentActivity)getActivity()).menuController.showBackButton();
        ((MainFragmentActivity)getActivity()).menuController.hideMainControls();

        ((MainFragmentActivity)getActivity()).showProgressDialog();

        // The dialog is shown first and is hidden later by the progress callback, a load error or
        // cleanup.
        if (url != null)
            webView.loadUrl(url);
        else
            getActivity().onBackPressed();

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Together with onResume, this keeps both flags true only while this fragment is resumed.
        MainFragmentActivity.backStackHandled = false;
        MainFragmentActivity.exitConfirmFragmentActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainFragmentActivity)getActivity()).hideMainViews();
        getActivity().setTitle(title == null ? "" : title);

        MainFragmentActivity.backStackHandled = true;
        MainFragmentActivity.exitConfirmFragmentActive = true;
    }

    public class LinkWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // On a load error the view steps back one page if it has history, and the dialog is
            // hidden either way.
            goBackIfPossible();

            if(getActivity() != null)
                Toast.makeText(getActivity(), "Cannot load this page", Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if(getActivity() != null) {

                // Store links and non-http schemes are handed to other apps
                if (url.contains("market://") || url.contains("://play.google.com")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        // If no app can handle the intent, startActivity throws, the catch
                        // swallows it and this screen stays.
                        getActivity().onBackPressed();
                    } catch (Exception e) {
                    }
                } else if (!url.startsWith("http")) {
                    // The startsWith check also matches "https", so only other schemes, e.g.
                    // "mailto:", are handed off here.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        getActivity().onBackPressed();
                    } catch (Exception e) {
                    }
                } else {
                    ((MainFragmentActivity)getActivity()).showProgressDialog();
                    // Because true is returned below, the WebView never follows a link by itself;
                    // http(s) links are loaded here with the dialog shown again.
                    view.loadUrl(url);
                }
            }

            // Also true when no activity is attached, so the link is then dropped.
            return true;
        }
    }

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // With loading false, progress 60 does nothing and only 99 or 100 hides the dialog;
            // with loading true, 59 already hides it.
            if(loading && newProgress > 58) {
                if(getActivity() != null)
                    ((MainFragmentActivity)getActivity()).hideProgressDialog();
            }
            else if (newProgress > 98){
                if(getActivity() != null)
                    ((MainFragmentActivity)getActivity()).hideProgressDialog();
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
