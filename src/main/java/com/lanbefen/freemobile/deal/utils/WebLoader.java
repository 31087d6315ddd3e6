/*
 * Shows a non-cancelable progress dialog with an embedded WebView and watches each load for a
 * timeout. loadUrl shows the dialog, loads the url and starts a TimeoutTask that polls the
 * volatile loadPending and waiting flags on a background thread. Once progress passes 98, a reset
 * clears loadPending ten seconds later unless a new navigation cancels it; if waiting is still
 * true then, the task stops the page, dismisses the dialog, shows a toast and goes back unless
 * keepActivity is set. Store links open in an external activity and load errors dismiss the
 * dialog, both ending the wait.
 */
package com.lanbefen.freemobile.deal.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbefen.freemobile.deal.MainFragmentActivity;
import com.lanbefen.freemobile.deal.R;

public class WebLoader {
    /**
     * Shared instance; getInstance replaces its context on every call.
     */
    public static WebLoader instance;
    /**
     * Built once, from the context current at the first loadUrl, and reused with its WebView for
     * later loads.
     */
    private Dialog dialog;
    private Context context;
    private Handler handler;
    private Runnable resetRunnable;
    /**
     * The running task compares itself with this field on each pass and stops once a newer task
     * replaces it.
     */
    volatile TimeoutTask loadTask;
    /**
     * Set true when a load starts and cleared by the delayed reset or a failed external launch;
     * cleared while waiting is still true means the load failed.
     */
    private volatile boolean loadPending;
    private volatile boolean waiting;
    /**
     * loadUrl clears this right after starting the task, so the failure path sees true only when
     * keepActivity() is called after loadUrl.
     */
    private boolean keepActivity;
    private WebView webView;

    private WebLoader() {
    }

    public static WebLoader getInstance(Context context) {
        if (instance == null)
            instance = new WebLoader();

        instance.context = context;
        return instance;
    }

    public WebLoader keepActivity() {
        keepActivity = true;
        return instance;
    }

    public WebLoader loadUrl(String url) {
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_progress_dialog);
            dialog.setCancelable(false);
            TextView message = (TextView) dialog.findViewById(R.id.message);
            message.setText(context.getString(R.string.please_wait) + "...");
            ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.progress);
            progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.dark_blue), PorterDuff.Mode.SRC_IN);
            webView = (WebView) dialog.findViewById(R.id.webview);
        }

        if (!dialog.isShowing())
            dialog.show();

        // The context must be a MainFragmentActivity for this cast and for the one in the failure
        // path.
        if (context != null)
            ((MainFragmentActivity)context).hideProgressDialog();

        // Fresh clients are set on each load; both act on this instance's flags and dialog.
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new ProgressChromeClient());
        webView.loadUrl(url);

        // Setting this to null makes startLoadTask create and start a new TimeoutTask on every
        // load; the previous one then stops.
        loadTask = null;
        startLoadTask();
        keepActivity = false;

        return instance;
    }

    // Cancels the pending reset, or clears the pending flag 10 seconds from now
    private void scheduleReset(boolean stop) {
        // new Handler() binds to the calling thread's looper; the callers are WebView callbacks,
        // which run on the UI thread.
        if (handler == null)
            handler = new Handler();

        if (stop)
            try { handler.removeCallbacks(resetRunnable); } catch (Exception e) {}
        else {
            // Removing first keeps at most one reset pending, and each repost restarts the ten
            // second delay.
            try { handler.removeCallbacks(resetRunnable); } catch (Exception e) {}
            resetRunnable = new Runnable() {
                @Override
                public void run() {
                    loadPending = false;
                }
            };
            handler.postDelayed(resetRunnable, 10000);
        }

    }
    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Only progress 99 or 100 schedules the reset; repeated reports just restart its
            // delay.
            if (progress > 98)
                scheduleReset(false);
            super.onProgressChanged(view, progress);
        }
    }

    public class PageViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            dismissDialog();
            // With waiting false the task exits on its next pass without the timeout toast.
            waiting = false;
            if (context != null)
                Toast.makeText(context, "Cannot get server response.", Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (context != null) {
                // Store links leave the WebView and open through an ACTION_VIEW intent.
                if (url.contains("market://") || url.contains("://play.google.com")) {
                    try {
                        // The pending reset is cancelled first so it cannot fire after the
                        // external app opens.
                        scheduleReset(true);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                        dismissDialog();
                        waiting = false;
                    } catch (Exception e) {
                        // No app opens the link: reported as a failed load, which ends the wait.
                        loadPending = false;
                    }

                } else {
                    // Other links load in the same WebView; the reset is cancelled here and
                    // scheduled again when the new page passes 98.
                    scheduleReset(true);
                    view.loadUrl(url);
                }
            }
            // Always true, so the WebView never follows a link by itself; every navigation goes
            // through this method.
            return true;
        }
    }

    private void startLoadTask() {
        // Both flags are set before a task starts, so its first pass sees an active wait.
        waiting = true;
        loadPending = true;
        if (loadTask == null) {
            loadTask = new TimeoutTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // Polls until waiting ends; reports a failure once the pending flag has been cleared
    class TimeoutTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Spins with no delay until waiting is false, context is null or a newer load replaced
            // this task.
            while (true) {
                // A null context or a replaced task ends the loop without touching the UI.
                if (context == null || loadTask != this)
                    break;

                if (!loadPending) {
                    // Clearing waiting before posting makes the loop break right after, so the
                    // failure action is posted once.
                    waiting = false;
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.stopLoading();
                            dismissDialog();
                            Toast.makeText(context, "Unable to connect server please try again.", Toast.LENGTH_LONG).show();

                            // Back navigation happens only when keepActivity is false at the
                            // moment this runs.
                            if (!keepActivity) {
                                ((MainFragmentActivity)context).onBackPressed();
                            }
                        }
                    });
                }

                if (waiting == false)
                    break;
            }

            return null;
        }
    }

    /**
     * Does nothing when the dialog is absent or already hidden, so each path that ends a load can
     * call it.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
