/*
 * Tracks an offer in the background. The service first waits until the package named by
 * settings.getProcessName() is installed, then waits until a process with that name runs in the
 * foreground. It records "complete" or "fail" in UserSession and posts a reward report. Control
 * passes from onStartCommand to PackageWaitTask, whose onPostExecute starts ProcessMonitorTask,
 * whose onPostExecute calls reportReward, and the report's callback stops the service. Both wait
 * loops re-read settings.isRunning, so other code can end them by clearing that flag. onDestroy
 * cancels whichever task exists.
 */
package com.lanbefen.freemobile.deal;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.utils.KeyboardUtils;
import com.lanbefen.freemobile.deal.utils.UserSession;

import java.util.LinkedHashMap;
import java.util.Map;

public class MyService extends Service {
    long startedAt = 0;
    long stoppedAt = 0;
    private UserSession settings;

    private PackageWaitTask packageWaitTask;
    private ProcessMonitorTask completionTask;

    public static Intent serviceIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (packageWaitTask != null) {
            packageWaitTask.cancel(true);
        }
        if (completionTask != null) {
            completionTask.cancel(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A fresh UserSession is created on every start command, so the flags and names are
        // re-read each time.
        settings = new UserSession(this);

        settings.setContext(this);
        // If no run is flagged, the service stops at once without starting any task.
        if (settings.isRunning()) {
            packageWaitTask = new PackageWaitTask();
            packageWaitTask.execute();
        }
        else {
            stopSelf();
        }
        return  START_STICKY;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which maps to false.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Returns true only for a process whose name matches exactly and whose importance is
     * IMPORTANCE_FOREGROUND; a null name returns false.
     */
    boolean isProcessForeground(String process) {

        if (process != null) {
            ActivityManager mActivityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (process.equals(appProcess.processName)) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private class PackageWaitTask extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            while(!isPackageInstalled(settings.getProcessName()) && !isCancelled() && settings.isRunning()) { };
            if (!settings.isRunning()) {
                stopSelf();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after the wait. AsyncTask skips onPostExecute once the task
            // is cancelled, but the monitor still starts when the loop ended because the running
            // flag was cleared.
            completionTask = new ProcessMonitorTask();
            completionTask.execute();
        }
    }

    private class ProcessMonitorTask extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With pending work, the task waits for the foreground process. Otherwise it marks
            // "complete" unless the status is already "fail"; for example, pendingCount 0 with
            // status "fail" leaves "fail" in place.
            if (settings.getPendingCount() > 0) {
                while (!isProcessForeground(settings.getProcessName()) && !isCancelled() && settings.isRunning()) {
                    ;
                }
                if (!settings.isRunning() || isCancelled()) {
                    settings.setStatus("fail");
                    stopSelf();
                }
                else {
                    settings.setStatus("complete");
                }
            }
            else if (!isCancelled() && !"fail".equals(settings.getStatus())) {
                settings.setStatus("complete");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                 // The report is sent only when the task was not cancelled, but both flags are
                 // cleared either way.
                 reportReward();
            }
            settings.setProcessing(false);
            settings.setRunning(false);
            Log.e("LOGGER", "Finished onPostExecute" + isCancelled());
        }
    }

    // Method is called when action is completed.
    private void reportReward() {
        KeyboardUtils.hideKeyboard(this);

        Map<String, String> reward = new LinkedHashMap<String, String>();
        reward.put("userId", settings.getUserId());
        reward.put("token",  settings.getToken());
        reward.put("auth_token",  settings.getAuthToken());
        reward.put("campId",  settings.getCampId());
        // The status is read into the map before it is cleared, so the report carries it and the
        // next run starts with an empty status.
        reward.put("status",  settings.getStatus());
        settings.setStatus("");
        reward.put("reward",  settings.getReward() + "");
        reward.put("data_type",  KeyboardUtils.dataType + "");

        ApiClient.getInstance(this).post(settings.getBaseUrl() + settings.getRewardPath(), reward, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                // Runs for any response, including null, so the service always stops and clears
                // its flags once the post returns.
                stopSelf();
                settings.setProcessing(false);
                settings.setRunning(false);
            }
        });
    }
}
