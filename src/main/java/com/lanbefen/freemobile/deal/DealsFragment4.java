/*
 * Shows the user's ongoing deals in a list that is loaded from the server whenever the tab becomes
 * visible and the list is empty or flagged as stale. loadDeals posts the session credentials and
 * hands the response, together with this fragment, to DealsResponseParser; the deals list it
 * shares with the adapter is then redrawn. Each card holds either one install-reward row or a
 * header row plus one row per retention day. Verify buttons start an install check, a campaign
 * retry or a retention claim, and each reply is shown in a dialog or toast. Most replies also set
 * needsRefresh or reload the list directly.
 */
package com.lanbefen.freemobile.deal;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.utils.AppUtils;
import com.lanbefen.freemobile.deal.utils.CampaignModel;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.DealsResponseParser;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.AppLogger;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsFragment4 extends CleanupFragment {
    /**
     * The list is hidden and messageCard shown in its place when loading finishes with no deals.
     */
    private RecyclerView dealsList;
    private CardView messageCard;
    private TextView messageView;
    /**
     * Public, and its list is the same instance as deals, so notifyDataSetChanged after deals
     * changes redraws the cards.
     */
    public DealsAdapter adapter;
    /**
     * Each map is one deal keyed by server field names such as appName, reward, packageName,
     * historyType and retention_data; the binding code reads values through toString, so the keys
     * it uses must be present.
     */
    public ArrayList<LinkedHashMap<String,Object>> deals;
    private UserSession session;
    /**
     * Read after each deals request to choose the dialog; message is also overwritten by
     * submitRetention's reply, so it may hold text from either request.
     */
    public String status, message;
    /**
     * Set after a retry, an install check or a claim so the next refreshIfNeeded reloads; cleared
     * before a load starts and again when a load returns status "1".
     */
    private boolean needsRefresh;
    private  DisplayImageOptions imageOptions;
    /**
     * Filled when a reward row's Verify is tapped and handed to the next screen when a later retry
     * request succeeds, so it always refers to the last deal tapped.
     */
    private CampaignModel selectedDeal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_deals, null);

        this.dealsList = (RecyclerView) v.findViewById(R.id.dealsRV);
        this.messageCard = (CardView) v.findViewById(R.id.msgCV);
        this.messageView = (TextView) v.findViewById(R.id.msgTV);

        // A vertical LinearLayoutManager gives one card per line; the deal list starts empty and
        // is filled only by loadDeals.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        this.dealsList.setLayoutManager(llm);
        Resources r = getResources();
        this.dealsList.setBackgroundColor(Color.WHITE);
        // Uses the material button inset as left and top padding only; right and bottom stay zero.
        this.dealsList.setPadding((int)r.getDimension(R.dimen.abc_button_inset_vertical_material), (int)r.getDimension(R.dimen.abc_button_inset_vertical_material), 0, 0);

        deals = new ArrayList<>();

        adapter = new DealsAdapter(deals);
        this.dealsList.setAdapter(adapter);

        this.session = new UserSession(getActivity());
        // Images show the logo while loading and on failure, are cached in memory and on disk,
        // honour EXIF orientation and fade in over 300 ms.
        imageOptions = new DisplayImageOptions.Builder()

                .showImageOnLoading(R.drawable.ic_logo)
                .showImageOnFail(R.drawable.ic_logo)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();


        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pager may show this tab before its view exists; it is shown here once it does.
        if (getUserVisibleHint())
            setMenuVisibility(true);
    }

    /**
     * Caches the card's views so rebinding does not search the layout again; optionPanel receives
     * the rows added for each deal.
     */
    public static class DealViewHolder extends RecyclerView.ViewHolder{
        ImageView icon;
        TextView nameText;
        TextView dateText;
        LinearLayout optionPanel;

        public DealViewHolder(View v) {
            super(v);

            this.icon = (ImageView) v.findViewById(R.id.appIconIV);
            this.dateText = (TextView) v.findViewById(R.id.installedDateTV);
            this.nameText = (TextView) v.findViewById(R.id.appNameTV);
            this.optionPanel = (LinearLayout) v.findViewById(R.id.optionPanel);
        }
    }
    /**
     * Has a single view type, so every position is bound as a deal card by bindDeal.
     */
    public class DealsAdapter extends RecyclerView.Adapter {
        ArrayList<LinkedHashMap<String,Object>> items;

        public DealsAdapter(ArrayList<LinkedHashMap<String,Object>> items){

            this.items = items;
        }

        public DealViewHolder createDealHolder(ViewGroup viewGroup, int i){
            // Passing the parent with attachToRoot false gives correct layout params while leaving
            // attachment to the RecyclerView.
            View v = getActivity().getLayoutInflater().inflate(R.layout.custom_inprogress_row, viewGroup, false);

            return new DealViewHolder(v);
        }

        /**
         * Fills the single row of a plain install deal and wires its Verify button, which decides
         * between the retry dialog and a server install check.
         */
        private void bindRewardRow(final LinkedHashMap<String,Object> item, View innerRow, DealViewHolder h) {
            final TextView verifyButton = (TextView) innerRow.findViewById(R.id.verifyBtn);
            TextView amountInfo = (TextView) innerRow.findViewById(R.id.amountInfoTV);

            // A currency named mojo, or none, gets the coin icon and a bare number; any other name
            // is written before the amount, so currency Points and reward 50 read "Points 50
            // Install".
            if(session.getCurrencyName().equalsIgnoreCase("mojo") || session.getCurrencyName().equals("")){
                amountInfo.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.menu_coin),null,null,null);
                amountInfo.setText(Html.fromHtml("<big> " + item.get("reward").toString() + " </big><small>Install</small>"));
            }else{
                amountInfo.setText(Html.fromHtml("<big>" + session.getCurrencyName() + " " + item.get("reward").toString() + " </big><small>Install</small>"));
            }

            verifyButton.setBackgroundColor(getResources().getColor(R.color.dark_blue));
            verifyButton.setText("Verify");
            verifyButton.setTextColor(Color.WHITE);
            verifyButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

            verifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling for 3000 ms keeps a quick double tap from sending two requests or
                    // opening two dialogs.
                    verifyButton.setEnabled(false);
                    verifyButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            verifyButton.setEnabled(true);
                        }
                    }, 3000);

                    // Built here so submitCampaign can open the deal screen if the retry succeeds;
                    // category and timeOpenedApp must be numeric strings, as Integer.parseInt
                    // throws on anything else.
                    selectedDeal = new CampaignModel();
                    selectedDeal.campaignKey = item.get("campaignKey").toString();
                    selectedDeal.appName = item.get("appName").toString();
                    selectedDeal.category = Integer.parseInt(item.get("category").toString());
                    selectedDeal.clientTrackingUrl = item.get("clientTrackingUrl").toString();
                    selectedDeal.reward = item.get("reward").toString();
                    selectedDeal.imageUrl = item.get("imageUrl").toString();
                    selectedDeal.packageName = item.get("packageName").toString();
                    selectedDeal.totalReward = item.get("totalReward").toString();
                    selectedDeal.timeOpenedApp = Integer.parseInt(item.get("timeOpenedApp").toString());
                    selectedDeal.fromOngoing = true;

                    // The install state decides both the dialog text and whether the retry
                    // dialog's action button reports the deal or retries it.
                    boolean installed = AppUtils.isAppInstalled(item.get("packageName")
                            .toString(), DealsFragment4.this.getActivity());

                    String message = "";
                    // These keys are what showReportDialog receives when the app is installed.
                    // Only the create date is known, so the time is fixed at midnight and both
                    // date fields get createDate.
                    LinkedHashMap<String, String> retryData = new LinkedHashMap<String,String>();
                    retryData.put("id", item.get("campaignKey").toString());
                    retryData.put("app_name", item.get("appName").toString());
                    retryData.put("mojo", item.get("totalReward").toString());
                    retryData.put("missing_date", item.get("createDate").toString());
                    retryData.put("missing_time", "00:00:00");
                    retryData.put("date", item.get("createDate").toString());

                    // A postBack of "1" means the server already has the completion, so the retry
                    // dialog opens without a request; any other value asks the server to check the
                    // install first.
                    if(item.get("postBack").equals("1")){
                        if (installed) {
                            message = "You have completed the offer and system is verifying it.We need to wait for maximum 72 hours.";
                        } else {
                            message = "You have completed the offer and system is verifying it.We need to wait for maximum 72 hours. By Clicking cancel you can go and retry the app.";
                        }
                        showRetryDialog(message, item.get("campaignKey").toString(), item.get("deviceTracId").toString(), installed, retryData);
                    }else{
                        checkInstallation(retryData, item.get("campaignKey").toString(), item.get("deviceTracId").toString(), item.get("packageName").toString(), installed);
                    }
                }
            });

            h.optionPanel.addView(innerRow);
        }

        /**
         * Binds one retention row: a null row makes the header row showing the total with a check
         * mark, while a JSON row shows one day's reward and claim state.
         */
        private void bindRetentionRow(final LinkedHashMap<String,Object> item, View innerRow, DealViewHolder h, final JSONObject row) throws JSONException {
            final TextView verifyButton = (TextView) innerRow.findViewById(R.id.verifyBtn);
            TextView amountInfo = (TextView) innerRow.findViewById(R.id.amountInfoTV);

            if(row == null){
                verifyButton.setBackgroundColor(Color.TRANSPARENT);
                verifyButton.setText("");
                verifyButton.setTextColor(Color.TRANSPARENT);
                verifyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.button_check_on, 0);

                // Unlike the day rows, the header always prefixes the currency name and shows no
                // coin icon, even when the name is mojo or empty.
                amountInfo.setText(Html.fromHtml("<big> " + session.getCurrencyName() + " " + item.get("totalMojo").toString() + " </big><small>Install</small>"));

                h.optionPanel.addView(innerRow);
            }else{
                // getString throws JSONException if day, reward or status is missing; bindDeal
                // catches it, so the card keeps only the rows added before it.
                String day = row.getString("day");
                String reward = row.getString("reward");
                String status = row.getString("status");

                if(session.getCurrencyName().equalsIgnoreCase("mojo") || session.getCurrencyName().equals("")){
                    amountInfo.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.menu_coin),null,null,null);
                    amountInfo.setText(Html.fromHtml("<big> " + reward + " </big><small>keep " + day +  " days</small>"));
                }else{
                    amountInfo.setText(Html.fromHtml("<big>" + session.getCurrencyName() + " " + reward + " </big><small>keep " + day +  " days</small>"));
                }

                // A claimable day (isClaim "1") gets a Verify button whatever its status;
                // otherwise status picks a check mark for complete, Pending for start and Failed
                // for any other value.
                if(row.getString("isClaim").equals("1")){
                    verifyButton.setBackgroundColor(getResources().getColor(R.color.dark_blue));
                    verifyButton.setText("Verify");
                    verifyButton.setTextColor(Color.WHITE);
                    verifyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    verifyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                verifyButton.setEnabled(false);
                                verifyButton.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        verifyButton.setEnabled(true);
                                    }
                                }, 3000);

                                // The claim is sent as a JSON array of one object holding the
                                // app's install date and this retention row's id.
                                JSONArray retention = new JSONArray();

                                String appInstalledDate = AppUtils.getInstallDate((String) item.get("packageName"), "yyyy-MM-dd", getActivity());
                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("lastInstall", appInstalledDate);
                                    obj.put("id", row.getString("id"));
                                    retention.put(obj);
                                }catch (Exception e){}

                                // The claim is posted as campId and the app is then opened; if
                                // building the claim throws, the handler logs and returns before
                                // the app is launched.
                                submitRetention(retention, (String) item.get("campId"));
                            }catch(Exception ex){
                                AppLogger.log(ex.getMessage());
                                return;
                            }

                            try {
                                // getLaunchIntentForPackage gives null when the package has no
                                // launcher activity; the resulting failure of startActivity is
                                // caught, so the claim still stands.
                                Intent i = DealsFragment4.this.getActivity().getPackageManager().getLaunchIntentForPackage((String) item.get("packageName"));
                                startActivity(i);
                            } catch (Exception ex) {
                            }
                        }
                    });
                }else if(status.equals("complete")){
                    verifyButton.setBackgroundColor(Color.TRANSPARENT);
                    verifyButton.setText("");
                    verifyButton.setTextColor(Color.TRANSPARENT);
                    verifyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.button_check_on, 0);
                }else if(status.equals("start")){
                    verifyButton.setBackgroundColor(Color.TRANSPARENT);
                    verifyButton.setText(Html.fromHtml("<small>Pending</small>"));
                    verifyButton.setTextColor(getResources().getColor(R.color.dark_blue));
                    verifyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }else{
                    verifyButton.setBackgroundColor(Color.TRANSPARENT);
                    verifyButton.setText(Html.fromHtml("<small>Failed</small>"));
                    verifyButton.setTextColor(getResources().getColor(R.color.red));
                    verifyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                h.optionPanel.addView(innerRow);
            }
        }

        /**
         * Adds all rows for one deal to the card: historyType "0" gives one reward row, any other
         * value gives a header row plus one row per retention_data entry, so three entries make
         * four rows.
         */
        private void bindDealRow(final LinkedHashMap<String,Object> item, DealViewHolder h) throws JSONException {
            // For deal only one row
            View innerRow = getActivity().getLayoutInflater().inflate(R.layout.dynamic_ongoing_row, h.optionPanel, false);
            if (item.get("historyType").equals("0")) {
               this.bindRewardRow(item, innerRow, h);
            }else{
                // retention one row extra for installation date
                View preRow = getActivity().getLayoutInflater().inflate(R.layout.dynamic_ongoing_row, h.optionPanel, false);
                this.bindRetentionRow(item, preRow, h, null);

                // The cast requires retention_data to be stored as a JSONArray; any other type
                // throws ClassCastException, which bindDeal catches and logs.
                JSONArray retention = (JSONArray) item.get("retention_data");
                for(int i=0; i<retention.length(); i++){
                    preRow = getActivity().getLayoutInflater().inflate(R.layout.dynamic_ongoing_row, h.optionPanel, false);
                    this.bindRetentionRow(item, preRow, h, retention.getJSONObject(i));
                }
            }
        }

        /**
         * Returns the map stored at the position; the bounds of the list are those of
         * getItemCount.
         */
        public LinkedHashMap<String, Object> getItem(int position){
            return this.items.get(position);
        }

        /**
         * Sets the name, install date and icon, then rebuilds the option rows; the icon is loaded
         * only when imageUrl is present and not blank.
         */
        public void bindDeal(final DealViewHolder h, int position){
            final LinkedHashMap<String,Object> item = this.getItem(position);
            if(item != null){
                h.nameText.setText(item.get("appName").toString().trim());
                h.dateText.setText(getString(R.string.installed_on) + item.get("createDate"));

                if(h.icon != null && item.get("imageUrl") != null && item.get("imageUrl").toString().trim().length() > 0){
                    ImageLoader.getInstance().displayImage(item.get("imageUrl").toString(), h.icon, imageOptions);
                }

                // Holders are recycled, so rows left from the previous deal bound to this card
                // must be removed before new ones are added.
                h.optionPanel.removeAllViews();

                try {
                    this.bindDealRow(item, h);
                }catch(Exception ex){
                    AppLogger.log(ex.getMessage());
                }
            }
        }

        @Override
        public int getItemCount(){
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int i) {
            bindDeal((DealViewHolder) recyclerViewHolder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i){
            return this.createDealHolder(viewGroup, i);
        }
    }

    /**
     * Shows an info dialog with two buttons: the wait button only closes it, and the action button
     * reports the deal when the app is installed or retries the campaign when it is not.
     */
    private void showRetryDialog(String msg, String campaignId, String deviceTrackingId, final boolean isInstalled, final LinkedHashMap<String,String> data){
        if(getActivity() != null) {
            // The returned list is read by position: index 0 is the dialog, 1 the wait button and
            // 2 the action button; a null list means no dialog, so nothing more happens.
            ArrayList<Object> objects = DialogUtils.showInfoDialog(getActivity(), msg);
            if (objects != null) {
                final Dialog confDialog = (Dialog) objects.get(0);
                final Button actionButton = (Button) objects.get(2);
                final Button waitButton = (Button) objects.get(1);

                actionButton.setText(getString(R.string.cancel_retry));
                actionButton.setVisibility(Button.VISIBLE);
                actionButton.setEms(7);

                // An installed app turns the action into a report, which opens the report dialog
                // with the data built in bindRewardRow.
                if(isInstalled){
                    actionButton.setText(R.string.report);
                }

                waitButton.setText(getString(R.string.will_wait));
                waitButton.setEms(7);

                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isInstalled){
                            DialogUtils.showReportDialog(getActivity(), data, false);
                        }else{
                            submitCampaign(campaignId, deviceTrackingId);
                        }
                        confDialog.dismiss();

                    }
                });

                waitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        confDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Asks the server to restart a campaign for the given device tracking id, then reloads the
     * deal list after any parsed reply.
     */
    private void submitCampaign(String campaignId, String deviceTrackingId){
        if(getActivity() != null) {
            ((MainFragmentActivity)getActivity()).showProgressDialog();
        }

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("userId", session.getUserId());
        params.put("token", session.getToken());
        params.put("auth_token", session.getAuthToken());
        params.put("campId", campaignId);
        params.put("id", deviceTrackingId);

        String endPoint = session.getBaseUrl() + session.getRetryCampaignPath();
        ApiClient.getInstance(getActivity()).post(endPoint, params, new ApiCallback() {
            @Override
            public void onResponse(String result) {
                if(getActivity() != null) {
                    if (result != null) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            String status = obj.getString("status");
                            String message = obj.getString("message");

                            // Status "2" shows the session-expired dialog, "1" opens the deal
                            // screen for selectedDeal, and anything else shows the server message.
                            if (status.equals("2")) {
                                DialogUtils.showSessionExpiredDialog(getActivity());
                            } else if (status.equals("1")) {
                                NavigationTarget target = new NavigationTarget();
                                target.campaign = selectedDeal;
                                ((MainFragmentActivity)getActivity()).showFragment(target, true);
                            } else {
                                DialogUtils.showMessageDialog(getActivity(), message, false);
                            }

                            // Set before loadDeals so that, if the reply does not return status
                            // "1", the next visible refresh tries again.
                            needsRefresh = true;
                            loadDeals();
                        } catch (Exception ex) {
                            // The progress dialog is hidden below while the fragment is still
                            // attached, whether or not a result arrived.
                            Toast.makeText(getActivity(), "Connection error.", Toast.LENGTH_LONG).show();
                        }
                    }
                    ((MainFragmentActivity)getActivity()).hideProgressDialog();
                }
            }
        });
    }

    /**
     * Sends the install date and installed flag so the server can judge the offer; its reply picks
     * the dialog and may trigger a reload.
     */
    private void checkInstallation(final LinkedHashMap<String,String> data, final String campaignId, final String deviceTrackingId, String packageName, final boolean isInstalled){
        ((MainFragmentActivity) getActivity()).showProgressDialog();

        String appInstalledDate = AppUtils.getInstallDate(packageName, "yyyy-MM-dd", getActivity());
        // An app that cannot be found yields a null date, which is sent as an empty string rather
        // than left out of the parameters.
        if(appInstalledDate == null){
            appInstalledDate = "";
        }

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("userId", session.getUserId());
        params.put("token", session.getToken());
        params.put("auth_token", session.getAuthToken());
        params.put("campId", campaignId);
        params.put("appInstalledDate", appInstalledDate);
        params.put("isAppInstalled", isInstalled?"1":"0");

        String endPoint = session.getBaseUrl() + session.getCheckInstallPath();
        ApiClient.getInstance(getActivity()).post(endPoint, params, new ApiCallback() {
            @Override
            public void onResponse(String result) {
                if(getActivity() != null) {
                    if (result != null) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            String status = obj.getString("status");
                            String message = obj.getString("message");

                            // Status "1" (install found) and "3" (offer failed) both open the
                            // retry dialog and reload; "2" shows session expiry and any other
                            // value the server message.
                            if (status.equals("2")) {
                                DialogUtils.showSessionExpiredDialog(getActivity());
                            } else if (status.equals("1")) {
                                String msg = "Your installation has been found and we are verifying it.";
                                showRetryDialog(msg, campaignId, deviceTrackingId, isInstalled, data);
                                needsRefresh = true;
                                loadDeals();
                            } else if (status.equals("3")) {
                                // failed
                                String msg = "It seems you could not complete the offer. You can try again.";
                                showRetryDialog(msg, campaignId, deviceTrackingId, isInstalled, data);
                                needsRefresh = true;
                                loadDeals();
                            } else {
                                DialogUtils.showMessageDialog(getActivity(), message, false);
                            }

                            // Set after every parsed reply, so even replies that cause no reload
                            // mark the list stale for the next time the tab is shown.
                            needsRefresh = true;
                        } catch (Exception ex) {
                            Toast.makeText(getActivity(), "Connection error.", Toast.LENGTH_LONG).show();
                        }
                    }
                    ((MainFragmentActivity) getActivity()).hideProgressDialog();
                }
            }
        });
    }

    /**
     * Posts a retention claim for one campaign, with the JSON array sent as the rArray string, and
     * reloads the list when the server accepts it.
     */
    private void submitRetention(JSONArray list, final String campId){
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("userId", session.getUserId());
        params.put("token", session.getToken());
        params.put("auth_token", session.getAuthToken());
        params.put("campId", campId);
        params.put("rArray", list.toString());

        String endPoint = session.getBaseUrl() + session.getRetentionClaimPath();
        ApiClient.getInstance(DealsFragment4.this.getActivity()).post(endPoint, params, new ApiCallback() {
            @Override
            public void onResponse(String result) {
                // A response that arrives after the fragment detaches is dropped. A parse error
                // shows the same toast as the other requests.
                if (result != null && getActivity() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");
                        message = jsonObject.getString("message");

                        if (status.equals("2")) {
                            DialogUtils.showSessionExpiredDialog(getActivity());
                        } else if (status.equals("1")) {
                            Toast.makeText(DealsFragment4.this.getActivity(), message, Toast.LENGTH_LONG).show();
                            // Because the flag is cleared on the line before, the following test
                            // always passes and an accepted claim always reloads the list.
                            needsRefresh = false;

                            if (!needsRefresh || deals.size() < 1) {
                                loadDeals();
                            }
                        } else {
                            // Failure messages pass true where the other requests pass false to
                            // showMessageDialog.
                            DialogUtils.showMessageDialog(DealsFragment4.this.getActivity(), message, true);
                        }
                    }catch (Exception ex){
                        Toast.makeText(getActivity(), "Connection error.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        // Without a view there is no list to update, which is why onViewCreated calls this again
        // once the view exists.
        if (visible && getView() != null) {
            refreshIfNeeded();
            // Every link in the chain to otherOffersView is checked for null, so the view is
            // hidden only when the first tab has already built it.
            FrontPageFragment parent = ((FrontPageFragment) getParentFragment());
            if (parent != null && parent.firstTab != null && parent.firstTab.otherOffersView != null) {
                parent.firstTab.otherOffersView.setVisibility(View.GONE);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads when flagged stale or when the list is empty; an empty result therefore reloads on
     * every visit to the tab.
     */
    private void refreshIfNeeded() {
        if (needsRefresh || deals.size() < 1) {
            // Cleared before the request so a reply that leaves it unset does not make the next
            // visit reload again.
            needsRefresh = false;
            loadDeals();
        }

    }

    /**
     * Fetches the ongoing deals with the session credentials and redraws the list, showing a
     * progress dialog until the reply is handled.
     */
    private void loadDeals() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("userId", session.getUserId());
        params.put("token", session.getToken());
        params.put("auth_token", session.getAuthToken());

        String endPoint = session.getBaseUrl() + session.getOngoingDealsPath();
        ApiClient.getInstance(DealsFragment4.this.getActivity()).post(endPoint, params, new ApiCallback() {
            @Override
            public void onResponse(String result) {
                DealsResponseParser reader = new DealsResponseParser();
                // The parser receives this fragment, and the status and message read just below
                // are this fragment's fields, so they hold whatever was last stored there.
                boolean parsed = reader.parse(getActivity(), result, DealsFragment4.this);

                if (getActivity() != null) {
                    if (parsed) {
                        // Status "1" is the only case that clears needsRefresh; "2" shows session
                        // expiry and other values show the message.
                        if(status.equals("2")){
                            DialogUtils.showSessionExpiredDialog(getActivity());
                        }  else if (status.equals("1")) {
                            needsRefresh = false;
                        }else{
                            DialogUtils.showMessageDialog(getActivity(), message, false);
                        }
                    }else{
                        // An unparsed reply shows a toast only when message holds non-blank text,
                        // so an unparsed reply with no message shows nothing.
                        if(getActivity() != null && message != null && message.trim().length()>0){
                            Toast.makeText(getActivity(),message, Toast.LENGTH_LONG).show();
                        }
                    }

                    // The placeholder card replaces the list whenever it is empty, whatever the
                    // status, so a failed first load also shows it.
                    if(deals.size() == 0){
                        messageCard.setVisibility(View.VISIBLE);
                        messageView.setText("You don't have any pending or on-going tasks.");
                        dealsList.setVisibility(View.GONE);
                    }else{
                        messageCard.setVisibility(View.GONE);
                        dealsList.setVisibility(View.VISIBLE);
                    }

                    adapter.notifyDataSetChanged();

                    ((MainFragmentActivity) getActivity()).hideProgressDialog();
                }
            }
        });
    }

    /**
     * Nothing owned by this fragment is released here.
     */
    @Override
    public void cleanup() {
    }
}
