/*
 * Shows a rating dialog and keeps the user's answer in preferences named after the package. The
 * constructor loads the saved state, and checkAndPrompt passes through promptRating to
 * showRatingDialog, which builds and shows the dialog on every call without consulting that state
 * or the force flag. The rate and cancel buttons each set a flag and save all fields, while the
 * later button saves nothing. The context must be an Activity, because the dialog view is inflated
 * through a cast to one.
 */
package com.lanbefen.freemobile.deal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbefen.freemobile.deal.MainFragmentActivity;
import com.lanbefen.freemobile.deal.R;
import com.lanbefen.freemobile.deal.view.CampaignDialog;

import java.util.Date;

public class AppRater {
    /**
     * The dates and counters are only loaded and saved in this class; no shown code changes them.
     */
    private Date firstUseDate;
    private int useCount;
    private int sigEventCount;
    private Date reminderDate;
    private int currentVersion;
    private boolean ratedCurrentVersion;
    private boolean declinedToRate;
    /**
     * Must be an Activity for the layout inflation cast in showRatingDialog.
     */
    private Context context;

    public AppRater(Context context) {
        this.context = context;
        loadState();
    }

    private boolean showRatingDialog() {
        CharSequence appName = "unknown";
        // If the package lookup fails the name stays unknown and the dialog is still shown.
        try {
            appName = this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
        }

        final CampaignDialog dialog = new CampaignDialog(context, -2f, R.color.white, false);
        // Inflated without a parent and then added to the dialog's content_frame layout.
        View appRaterView = ((Activity) context).getLayoutInflater().inflate(R.layout.appirater, null);
        ((LinearLayout) dialog.findViewById(R.id.content_frame)).addView(appRaterView);
        dialog.setTitle(this.context.getString(R.string.rate_mojo));

        TextView messageArea = (TextView) dialog.findViewById(R.id.appirater_message_area);
        // The app name is formatted into the message here and into the rate button text below.
        messageArea.setText(String.format(this.context.getString(R.string.APPIRATER_MESSAGE), appName));

        Button rateButton = (Button) dialog.findViewById(R.id.appirater_rate_button);
        rateButton.setText(String.format(this.context.getString(R.string.APPIRATER_RATE_BUTTON), appName));

        Button rateLaterButton = (Button) dialog.findViewById(R.id.appirater_rate_later_button);

        Button cancelButton = (Button) dialog.findViewById(R.id.appirater_cancel_button);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri url = Uri.parse(String.format("market://details?id=%s", context.getPackageName()));
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(url);
                context.startActivity(intent);
                ratedCurrentVersion = true;
                saveState();
                // The rated state is also recorded in UserSession, apart from these preferences.
                new UserSession(context).setAppRated(true);
                dialog.dismiss();
            }
        });

        // Nothing is saved here, so no reminder date is recorded. The only effect besides
        // dismissing is the static remindRateLater flag.
        rateLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainFragmentActivity.remindRateLater = true;
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persisted with the other fields; showRatingDialog does not read it back.
                declinedToRate = true;
                saveState();
                dialog.dismiss();
            }
        });

        dialog.show();

        // Always true once the dialog has been shown.
        return true;
    }

    private void loadState() {
        SharedPreferences storage = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // On first run the key is absent and every field keeps its Java default: null dates, zero
        // counts and false flags.
        if (storage.contains("APPIRATER_FIRST_USE_DATE")) {
            long firstUseDate = storage.getLong("APPIRATER_FIRST_USE_DATE", -1);
            // -1 is the value saveState writes for a null date, so it maps back to null here.
            if (-1 != firstUseDate) {
                this.firstUseDate = new Date(firstUseDate);
            }
            long reminderDate = storage.getLong("APPIRATER_REMINDER_REQUEST_DATE", -1);
            if (-1 != reminderDate) {
                this.reminderDate = new Date(reminderDate);
            }
            this.useCount = storage.getInt("APPIRATER_USE_COUNT", 0);
            this.sigEventCount = storage.getInt("APPIRATER_SIG_EVENT_COUNT", 0);
            this.currentVersion = storage.getInt("APPIRATER_CURRENT_VERSION", 0);
            this.ratedCurrentVersion = storage.getBoolean("APPIRATER_RATED_CURRENT_VERSION", false);
            this.declinedToRate = storage.getBoolean("APPIRATER_DECLINED_TO_RATE", false);
        }
    }

    /**
     * forceEval is not read; the dialog is shown unconditionally.
     */
    private boolean promptRating(boolean forceEval) {
        return showRatingDialog();
    }

    private void saveState() {
        SharedPreferences.Editor preferenceEditor = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE).edit();

        // Null dates become -1, matching the check in loadState; because this key is always
        // written, every later loadState takes the loading branch.
        preferenceEditor.putLong("APPIRATER_FIRST_USE_DATE", (this.firstUseDate != null) ? this.firstUseDate.getTime() : -1);
        preferenceEditor.putLong("APPIRATER_REMINDER_REQUEST_DATE", (this.reminderDate != null) ? this.reminderDate.getTime() : -1);
        preferenceEditor.putInt("APPIRATER_USE_COUNT", this.useCount);
        preferenceEditor.putInt("APPIRATER_SIG_EVENT_COUNT", this.sigEventCount);
        preferenceEditor.putInt("APPIRATER_CURRENT_VERSION", this.currentVersion);
        preferenceEditor.putBoolean("APPIRATER_RATED_CURRENT_VERSION", this.ratedCurrentVersion);
        preferenceEditor.putBoolean("APPIRATER_DECLINED_TO_RATE", this.declinedToRate);

        preferenceEditor.commit();
    }

    /**
     * Returns true whenever the dialog was shown, which is every call that gets through dialog
     * creation.
     */
    public boolean checkAndPrompt(boolean force) {
        return promptRating(force);
    }
}
