/*
 * Shows offer pages in a WebView and can abort a page after a delay. Callers set the public flags
 * before onCreateView, which loads initialUrl, the session's start URL or nothing. With
 * withTimeout, startTimeout runs a background TimeoutTask that polls the active and loading flags.
 * ProgressChromeClient calls resetStallTimer whenever progress passes 98. Nine seconds after the
 * last such call loading clears, and while active is still set the task stops the page, shows an
 * error toast and goes back. Store links open outside the WebView, and handleBack walks the page
 * history before the caller handles back itself.
 */
package com.lanbefen.freemobile.deal;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.UserSession;

public class OfferWebFragment extends CleanupFragment {

    WebView webView;
    /**
     * TimeoutTask's background thread reads both flags, hence volatile. active keeps the poll
     * running; loading turning false while active is set triggers the abort.
     */
    private volatile boolean active;
    private volatile boolean loading;
    TimeoutTask timeoutTask;
    private Handler handler;
    private Runnable stallResetTask;
    UserSession session;
    public String initialUrl;
    /**
     * hasInitialUrl selects initialUrl; otherwise skipDefaultUrl decides whether the session's
     * start URL loads.
     */
    public boolean hasInitialUrl;
    public boolean withTimeout;
    public boolean skipDefaultUrl;
    /**
     * Makes back jump to the first history entry. Like withTimeout, it also closes the fragment
     * after a store link opens.
     */
    public boolean skipHistory;

    private String title;

    /**
     * Drops any pending reset and posts a new one, so loading clears only 9000 ms after the latest
     * call.
     */
    private void resetStallTimer() {
        if (handler == null) {
            handler = new Handler();
        }
        try {
            handler.removeCallbacks(stallResetTask);
        } catch (Exception ex) {
            // ignore
        }

        stallResetTask = new Runnable() {

            @Override
            public void run() {
                loading = false;
            }
        };

        handler.postDelayed(stallResetTask, 9000);
    }

    /**
     * timeoutTask is never cleared, so only the first call starts a task; later calls just set the
     * flags.
     */
    private void startTimeout() {
        active = true;
        loading = true;
        if (timeoutTask == null) {
            timeoutTask = new TimeoutTask();
            // The pool executor keeps this busy-wait from occupying AsyncTask's serial executor.
            timeoutTask
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    class TimeoutTask extends AsyncTask<Void, Void, Void> {

        protected Void waitForTimeout(Void... params) {
            // Polls until active clears or the fragment detaches. Clearing active before posting
            // makes the UI action run only once; it does nothing if the fragment detached since.
            while (active && getActivity() != null) {
                if (!loading) {
                    active = false;
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (getActivity() == null)
                                return;
                            webView.stopLoading();
                            ((MainFragmentActivity) getActivity())
                                    .hideProgressDialog();
                            Toast.makeText(getActivity(),
                                    getString(R.string.something_wrong_msg),
                                    Toast.LENGTH_LONG).show();
                            ((MainFragmentActivity) getActivity())
                                    .onBackPressed();
                        }
                    });
                }
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return waitForTimeout(params);
        }

    }

    @Override
    public void cleanup() {

        try {
            if (webView != null)
                webView.stopLoading();
            ((MainFragmentActivity) getActivity()).hideProgressDialog();
        } catch (Exception ex) {
            // ignore
        }

    }

    public void setTitle(String title) {
        this.title = title;

    }

    /**
     * Returns true only when it moved the WebView through its history.
     */
    public boolean handleBack() {

        if (getActivity() != null)
            ((MainFragmentActivity) getActivity()).hideProgressDialog();

        // With withTimeout, back never navigates history and false is returned to the caller.
        // skipHistory steps back to the first entry to leave the history in one move.
        if (webView.canGoBack() && !withTimeout) {
            if (skipHistory) {
                WebBackForwardList mWebBackForwardList = webView
                        .copyBackForwardList();

                // Moving by minus the current index lands on entry 0; from index 3 it goes back 3
                // steps.
                webView.goBackOrForward(-mWebBackForwardList.getCurrentIndex());

            } else {
                webView.goBack();
            }

            return true;
        } else {
            return false;
        }
    }

    public class OfferWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A load error runs handleBack, which steps back in history when allowed.
            handleBack();
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Cannot load this page",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (getActivity() == null) {
                return true;
            }

            if (url.contains("market://") || url.contains("://play.google.com")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    if (withTimeout || skipHistory) {
                        getActivity().onBackPressed();
                        active = false;
                    }
                } catch (Exception ex) {
                    // ignore
                }

            } else {

                ((MainFragmentActivity) getActivity()).showProgressDialog();

                // Other links load in this WebView behind the progress dialog; returning true
                // skips the default handling, since loadUrl has already started the load.
                view.loadUrl(url);

            }
            return true;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        session = new UserSession(getActivity());
        View weblayout = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_webview, null);

        webView = (WebView) weblayout.findViewById(R.id.webview);

        // The timeout starts only for an initial URL.
        if (hasInitialUrl) {
            webView.loadUrl(initialUrl);
            if (withTimeout) {
                startTimeout();
            }
        } else {
            if (!skipDefaultUrl)
                webView.loadUrl(session.getStartUrl());
        }

        webView.setWebViewClient(new OfferWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new ProgressChromeClient());

        ((MainFragmentActivity) getActivity()).showProgressDialog();
        ((MainFragmentActivity) getActivity()).menuController.showMenuButton();
        ((MainFragmentActivity) getActivity()).menuController.showBackButton();

        if (title != null)
            getActivity().setTitle(title);

        return weblayout;

    }

    /**
     * Clearing active ends the timeout poll once the fragment leaves the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        MainFragmentActivity.backStackHandled = false;
        MainFragmentActivity.walletFragmentActive = false;
        active = false;

    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainFragmentActivity) getActivity()).hideMainViews();
        // Static flags for MainFragmentActivity; onPause resets both.
        MainFragmentActivity.backStackHandled = true;
        MainFragmentActivity.walletFragmentActive = true;

    }

    public class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Above 98 percent counts as loaded. Without withTimeout the dialog hides; with it,
            // the dialog is not hidden here and the stall timer restarts instead.
            if (newProgress > 98 && !withTimeout) {

                if (getActivity() != null)
                    ((MainFragmentActivity) getActivity()).hideProgressDialog();
            } else if (withTimeout) {
                if (newProgress > 98)
                    resetStallTimer();

            }
            super.onProgressChanged(view, newProgress);
        }

    }
}
