/*
 * Shows one of three history lists in a RecyclerView, picked by the integer "position" argument: 0
 * for earnings, 1 for recharges and 2 for earned data. onCreateView builds the layout in code,
 * with a list and an empty-state card. onViewCreated then sets up the matching adapter, and the
 * ensure methods send a POST request when their list is empty. The earnings and recharge adapters
 * wrap the static lists UserSession.earningsList and UserSession.rechargeList, so the parser calls
 * and the adapters share the same list objects. The data adapter wraps this fragment's own
 * dataItems, which the callback fills straight from the JSON. setMenuVisibility re-runs the ensure
 * step whenever the pager calls it after the view exists.
 */
package com.lanbefen.freemobile.deal;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.utils.AppLogger;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.HistoryItem;
import com.lanbefen.freemobile.deal.utils.ResponseParser;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryPageFragment extends CleanupFragment {

    /**
     * Tab index read from the arguments in onCreateView, and stays 0 when there are no arguments.
     * The values 0, 1 and 2 choose the list; any other value leaves the RecyclerView without an
     * adapter and loads nothing.
     */
    private int position;
    private UserSession prefs;
    private RecyclerView recyclerView;
    private DataAdapter dataAdapter;
    private RechargeAdapter rechargeAdapter;
    private EarningsAdapter earningsAdapter;
    private DisplayImageOptions displayOptions;
    /**
     * Static, so one flag is shared by every page instance. When set, the next ensureEarnings
     * reloads even if earningsList already has rows, and clears the flag.
     */
    public static boolean reloadRequested = false;
    /**
     * Created only by showDataList, so it exists only on a position-2 page. ensureDataList and
     * loadDataHistory rely on that.
     */
    private ArrayList<JSONObject> dataItems;
    private TextView emptyText;
    /**
     * Holds emptyText and is shown instead of the list when a load returns no rows.
     */
    private CardView emptyCard;


    /**
     * Wraps the shared static list directly, so rows filled into UserSession.rechargeList show up
     * after notifyDataSetChanged. No request is started here; the recharge load waits for
     * setMenuVisibility.
     */
    private void showRecharges() {
        rechargeAdapter = new RechargeAdapter(UserSession.rechargeList);
        recyclerView.setAdapter(rechargeAdapter);
    }

    /**
     * Must run before ensureEarnings, because the load callback calls notifyDataSetChanged on
     * earningsAdapter.
     */
    private void showEarnings() {
        earningsAdapter = new EarningsAdapter(UserSession.earningsList);
        recyclerView.setAdapter(earningsAdapter);
    }

    /**
     * A fresh empty list each time, so the next ensureDataList always fetches.
     */
    private void showDataList() {
        dataItems = new ArrayList<>();
        dataAdapter = new DataAdapter(dataItems);
        recyclerView.setAdapter(dataAdapter);
    }

    /**
     * Binds raw JSON objects from the data-history response, reading the create_date, app_name and
     * data keys of each row.
     */
    public class DataAdapter extends RecyclerView.Adapter<DataAdapter.DataViewHolder> {

        ArrayList<JSONObject> items;

        public DataAdapter(ArrayList<JSONObject> items) {
            this.items = items;
        }

        @Override
        public DataViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = getActivity().getLayoutInflater().inflate(
                    R.layout.pay_hist_row, viewGroup, false);
            return new DataViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(DataViewHolder holder, int position) {
            JSONObject item = items.get(position);
            // A missing key gives "", which fails to parse, so the date text is then empty.
            String dateStr = item.optString("create_date");

            try {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                Date date = sdf.parse(dateStr);
                // Reuses the same formatter with the display pattern. For example, a time of
                // 14:30:00 is shown as 02:30 with the default locale's PM marker. When parsing
                // fails the raw string is shown unchanged.
                sdf.applyPattern("dd-MM-yyyy hh:mm aaa");
                dateStr = sdf.format(date);
            } catch (Exception ignored) {
            }
            holder.dateText.setText(dateStr);
            holder.modeText.setText(item.optString("app_name"));
            String dataStr = items.get(position).optString("data");
            // A missing "data" key still shows " MB".
            holder.amountText.setText(dataStr + " MB");
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class DataViewHolder extends RecyclerView.ViewHolder {

            TextView modeText, amountText, dateText;

            public DataViewHolder(View itemView) {
                super(itemView);
                modeText = (TextView) itemView.findViewById(R.id.tvMode);
                amountText = (TextView) itemView.findViewById(R.id.tvAmount);
                dateText = (TextView) itemView.findViewById(R.id.tvDate);
            }
        }
    }

    /**
     * Binds rows of the shared recharge list. Rows whose title is the app's own package string
     * also get a report button.
     */
    public class RechargeAdapter extends
            RecyclerView.Adapter<RechargeAdapter.RechargeViewHolder> {
        ArrayList<HistoryItem> historyItems;

        public RechargeAdapter(ArrayList<HistoryItem> items) {
            this.historyItems = items;
        }

        @Override
        public RechargeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getActivity().getLayoutInflater().inflate(
                    R.layout.pay_hist_row, parent, false);
            return new RechargeViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final RechargeViewHolder holder,
                                     final int position) {
            // Recharge dates arrive as year-month-day and are shown as day-month-year with a
            // 12-hour clock.
            String dateStr = historyItems.get(position).getDate();

            try {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = sdf.parse(dateStr);
                sdf.applyPattern("dd-MM-yyyy hh:mm a");
                dateStr = sdf.format(date);
            } catch (Exception ignored) {
            }
            holder.dateText.setText(dateStr);
            String amtText = historyItems.get(position).getMojo();
            // A currency label of "mojo" in any case, or an empty label, shows the coin icon next
            // to the bare amount. Any other label is put in front of the amount and passed through
            // Html.fromHtml, so the label may carry HTML markup or entities.
            if (prefs.getCurrencyLabel().equalsIgnoreCase("mojo")
                    || prefs.getCurrencyLabel().equals("")) {
                holder.amountText
                        .setCompoundDrawablesWithIntrinsicBounds(
                                getResources().getDrawable(R.drawable.menu_coin),
                                null, null, null);
                holder.amountText.setText(amtText);
            } else {
                holder.amountText.setText(Html.fromHtml(prefs.getCurrencyLabel()
                        + " " + amtText));
            }
            // Both branches set the button's visibility because row views are recycled. Skipping
            // one would leave a recycled row showing the other row's button state.
            if (!historyItems.get(position).getTitle().equals("com.lanbefen.freemobile")) {
                holder.modeText.setText(historyItems.get(position).getTitle());
                holder.reportButton.setVisibility(View.GONE);
            } else {
                // Shows the title with the app name below it in small text, for example
                // "title<br><small>app</small>".
                holder.modeText.setText(Html.fromHtml(historyItems.get(position).getTitle() + "<br><small>" + historyItems.get(position).getAppName() + "</small>"));
                holder.reportButton.setVisibility(View.VISIBLE);
                // Captures the reformatted date, or the raw one if parsing failed, so the report
                // carries the same text the row shows.
                final String reportDate = dateStr;
                holder.reportButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Disables the button for 3000 ms so that quick repeated taps
                                // cannot open several report dialogs.
                                holder.reportButton.setEnabled(false);
                                holder.reportButton.postDelayed(
                                        new Runnable() {

                                            @Override
                                            public void run() {
                                                holder.reportButton.setEnabled(true);
                                            }
                                        }, 3000);
                                // The LinkedHashMap keeps the order app_name, mojo, date, id for
                                // the dialog. The values are read using the position captured at
                                // bind time.
                                LinkedHashMap<String, String> dataMap = new LinkedHashMap<String, String>();
                                dataMap.put("app_name", historyItems.get(position).getAppName());
                                dataMap.put("mojo", historyItems.get(position).getMojo());
                                dataMap.put("date", reportDate);
                                dataMap.put("id", historyItems.get(position).getId());
                                DialogUtils.showReportDialog(getActivity(), dataMap, true);
                            }
                        });
            }
        }

        @Override
        public int getItemCount() {
            return historyItems.size();
        }

        class RechargeViewHolder extends RecyclerView.ViewHolder {
            TextView modeText, amountText, dateText, reportButton;

            public RechargeViewHolder(View itemView) {
                super(itemView);
                modeText = (TextView) itemView.findViewById(R.id.tvMode);
                amountText = (TextView) itemView.findViewById(R.id.tvAmount);
                dateText = (TextView) itemView.findViewById(R.id.tvDate);
                reportButton = (TextView) itemView.findViewById(R.id.reportTV);
            }
        }
    }

    /**
     * Binds rows of the shared earnings list, with the same currency handling as the recharge rows
     * but no report button.
     */
    public class EarningsAdapter extends RecyclerView.Adapter<EarningsAdapter.EarningsViewHolder> {
        ArrayList<HistoryItem> historyItems;

        public EarningsAdapter(ArrayList<HistoryItem> items) {
            this.historyItems = items;
        }

        @Override
        public EarningsViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View itemView = getActivity().getLayoutInflater().inflate(
                    R.layout.pay_hist_row, parent, false);
            return new EarningsViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(EarningsViewHolder holder, int position) {
            // Earnings dates arrive as day-month-year with a 24-hour clock, and only the clock
            // changes to 12-hour with a marker.
            String dateStr = historyItems.get(position).getDate();

            try {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                Date date = sdf.parse(dateStr);
                sdf.applyPattern("dd-MM-yyyy hh:mm aaa");
                dateStr = sdf.format(date);
            } catch (Exception ignored) {
            }
            holder.dateText.setText(dateStr);
            holder.modeText.setText(historyItems.get(position).getTitle());
            // The amount comes from getAmount here, while recharge rows use getMojo.
            String amtText = historyItems.get(position).getAmount();
            if (prefs.getCurrencyLabel().equalsIgnoreCase("mojo")
                    || prefs.getCurrencyLabel().equals("")) {
                holder.amountText
                        .setCompoundDrawablesWithIntrinsicBounds(
                                getResources().getDrawable(R.drawable.menu_coin),
                                null, null, null);
                holder.amountText.setText(amtText);
            } else {
                holder.amountText.setText(Html.fromHtml(prefs.getCurrencyLabel()
                        + " " + amtText));
            }
        }

        @Override
        public int getItemCount() {
            return historyItems.size();
        }

        class EarningsViewHolder extends RecyclerView.ViewHolder {
            TextView modeText, amountText, dateText;

            public EarningsViewHolder(View itemView) {
                super(itemView);
                modeText = (TextView) itemView.findViewById(R.id.tvMode);
                amountText = (TextView) itemView.findViewById(R.id.tvAmount);
                dateText = (TextView) itemView.findViewById(R.id.tvDate);
            }
        }
    }

    /**
     * Shows the progress dialog, then posts the user id, token and auth token to the earnings
     * endpoint. This endpoint receives the id under "userId", while the recharge request uses
     * "user_id".
     */
    private void loadEarnings() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();
        Map<String, String> data = new LinkedHashMap<>();
        data.put("userId", prefs.getUserId());
        data.put("token", prefs.getToken());
        data.put("auth_token", prefs.getAuthToken());

        ApiClient.getInstance(getActivity()).post(
                prefs.getBaseUrl() + prefs.getEarningsEndpoint(), data, new ApiCallback() {
                    @Override
                    public void onResponse(String response) {
                        // The callback arrives later. If the fragment has been detached by then,
                        // everything is skipped, including hiding the progress dialog.
                        if (getActivity() != null) {
                            // A null response is treated as no network.
                            if (response == null) {
                                try {
                                    DialogUtils
                                            .showNoInternetDialog(getActivity());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ResponseParser parser = new ResponseParser();
                                if (getActivity() != null) {
                                    parser.parseEarnings(response, getActivity());
                                    // Status "2" means the session has expired. Otherwise the size
                                    // of the shared list after parsing decides between showing the
                                    // list and the empty card.
                                    if (parser.status.equals("2")) {
                                        DialogUtils.showSessionExpiredDialog(getActivity());
                                    } else if (UserSession.earningsList.size() > 0) {
                                        recyclerView.setVisibility(View.VISIBLE);
                                        emptyCard.setVisibility(View.GONE);
                                        earningsAdapter.notifyDataSetChanged();
                                    } else {
                                        // Cleared in place so earningsAdapter, which holds this
                                        // same list, sees the next load.
                                        UserSession.earningsList.clear();
                                        earningsAdapter.notifyDataSetChanged();
                                        recyclerView.setVisibility(View.GONE);
                                        emptyCard.setVisibility(View.VISIBLE);
                                        emptyText.setText("You have not earned till now.");
                                    }
                                }
                            }
                            ((MainFragmentActivity) getActivity()).hideProgressDialog();
                        }
                    }
                });
    }

    /**
     * Same flow as loadEarnings but for recharges. Here a null response and a detached fragment
     * both go to the no-internet branch, where any exception is caught and printed.
     */
    private void loadRecharges() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();
        Map<String, String> data = new LinkedHashMap<>();
        data.put("user_id", prefs.getUserId());
        data.put("token", prefs.getToken());
        data.put("auth_token", prefs.getAuthToken());

        ApiClient.getInstance(getActivity()).post(
                prefs.getBaseUrl() + prefs.getRechargesEndpoint(), data, new ApiCallback() {
                    @Override
                    public void onResponse(String response) {
                        ResponseParser parser = new ResponseParser();
                        if (response != null && getActivity() != null) {
                            if (getActivity() != null) {
                                parser.parseRecharges(response, getActivity());
                                if (parser.status
                                        .equals("2")) {
                                    DialogUtils.showSessionExpiredDialog(getActivity());
                                } else if (UserSession.rechargeList.size() > 0) {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    emptyCard.setVisibility(View.GONE);
                                    rechargeAdapter.notifyDataSetChanged();
                                } else {
                                    // Removing the list from itself empties it in place, so
                                    // rechargeAdapter, which holds the same object, stays in step.
                                    UserSession.rechargeList.removeAll(UserSession.rechargeList);
                                    rechargeAdapter.notifyDataSetChanged();
                                    recyclerView.setVisibility(View.GONE);
                                    emptyCard.setVisibility(View.VISIBLE);
                                    emptyText.setText("You have not recharged till now.");
                                }
                            }
                            ((MainFragmentActivity) getActivity()).hideProgressDialog();
                        } else {
                            try {
                                DialogUtils.showNoInternetDialog(getActivity());
                                ((MainFragmentActivity) getActivity()).hideProgressDialog();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Posts to the data-history endpoint and parses the reply itself instead of using
     * ResponseParser. This method does not show the progress dialog, but its callback hides it.
     */
    private void loadDataHistory() {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("userId", prefs.getUserId());
        data.put("token", prefs.getToken());
        data.put("auth_token", prefs.getAuthToken());

        ApiClient.getInstance(getActivity()).post(
                prefs.getBaseUrl() + prefs.getDataHistoryEndpoint(), data, new ApiCallback() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() != null) {
                            if (response != null) {
                                try {
                                    JSONObject jObj = new JSONObject(response);
                                    String status = jObj.getString("status");
                                    // Status "1" is success, "2" is an expired session, and any
                                    // other status shows the server's "message" text.
                                    if (status.equals("1")) {
                                        // When "response" is missing or is not an array, dataItems
                                        // keep their previous rows, and the size check below runs
                                        // on those.
                                        if (jObj.optJSONArray("response") != null) {
                                            JSONArray dataArray = jObj.getJSONArray("response");
                                            // Cleared in place, because dataAdapter holds this
                                            // same list object.
                                            dataItems.removeAll(dataItems);
                                            for (int i = 0; i < dataArray.length(); i++) {
                                                JSONObject itemObj = dataArray.getJSONObject(i);
                                                dataItems.add(itemObj);
                                            }
                                        }
                                        if (dataItems.size() == 0) {
                                            recyclerView.setVisibility(View.GONE);
                                            emptyCard.setVisibility(View.VISIBLE);
                                            emptyText.setText("You have not started any data earning till now.");
                                        } else {
                                            recyclerView.setVisibility(View.VISIBLE);
                                            emptyCard.setVisibility(View.GONE);
                                        }
                                        // Runs for both the empty and the non-empty case so the
                                        // adapter always matches dataItems.
                                        dataAdapter.notifyDataSetChanged();
                                    } else if (status.equals("2")) {
                                        DialogUtils.showSessionExpiredDialog(getActivity());
                                    } else {
                                        DialogUtils.showMessageDialog(getActivity(), jObj
                                                .optString("message"), true);
                                    }
                                } catch (Exception e) {
                                    // A malformed reply is only logged, and the progress dialog is
                                    // still hidden below.
                                    AppLogger.logError(e.getMessage());
                                }
                            } else {
                                DialogUtils.showNoInternetDialog(getActivity());
                            }
                            ((MainFragmentActivity) getActivity()).hideProgressDialog();
                        }
                    }
                });
    }

    @Override
    public void cleanup() {
    }

    /**
     * Since rechargeList is static, a list already filled by another page instance skips the
     * request.
     */
    public void ensureRecharges() {
        if (UserSession.rechargeList.size() < 1) {
            loadRecharges();
        }
    }

    public void ensureEarnings() {
        if (reloadRequested || UserSession.earningsList.size() < 1) {
            // The flag is cleared before the load, so one request triggers exactly one reload.
            reloadRequested = false;
            loadEarnings();
        }
    }

    public void ensureDataList() {
        // Requires dataItems, which only a position-2 page creates.
        if (dataItems.size() < 1) {
            loadDataHistory();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without arguments the activity is sent back, but the view is still built and position
        // stays 0.
        Bundle args = this.getArguments();
        if (args != null) {
            position = args.getInt("position");
        } else {
            getActivity().onBackPressed();
        }
        // A text-size dimension converted to pixels and used here as padding. The list has no
        // bottom padding.
        int padding = (int) getResources().getDimension(R.dimen.abc_text_size_caption_material);
        RelativeLayout layout = new RelativeLayout(getActivity());
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setBackgroundColor(Color.WHITE);
        recyclerView.setPadding(padding, padding, padding, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addView(recyclerView, params);

        // Added after the list, so in the RelativeLayout it draws on top of it. It stays hidden
        // until a load returns no rows.
        emptyCard = new CardView(getActivity());
        emptyCard.setCardElevation(4);
        padding = (int) getResources().getDimension(R.dimen.abc_text_size_caption_material);
        emptyText = new TextView(getActivity());
        emptyText.setGravity(Gravity.CENTER);
        // The horizontal padding is 8 raw pixels, not dp.
        emptyText.setPadding(8, padding, 8, padding);
        emptyText.setTextColor(getResources().getColor(R.color.gray_9));
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams emptyCardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        emptyCard.addView(emptyText, emptyCardParams);
        emptyCard.setVisibility(View.GONE);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, padding, padding, 0);
        layout.addView(emptyCard, params);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // prefs is created here and not in onCreateView. The adapters' currency checks and every
        // load depend on it, so they only work once the view has been created.
        prefs = new UserSession(getActivity());
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_logo)
                .showImageOnFail(R.drawable.ic_logo).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300))
                .build();
        recyclerView
                .setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
                        false));
        // Only the earnings page loads right away. The recharge and data pages only get an adapter
        // here and load when setMenuVisibility runs.
        switch (position) {
            case 0:
                showEarnings();
                ensureEarnings();
                break;
            case 1:
                showRecharges();
                break;
            case 2:
                showDataList();
                break;
        }
    }

    /**
     * The ensure step runs whether menuVisible is true or false. The recyclerView check skips
     * calls made before onCreateView, when nothing has been built yet.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (recyclerView != null) {
            switch (position) {
                case 0:
                    ensureEarnings();
                    break;
                case 1:
                    ensureRecharges();
                    break;
                case 2:
                    ensureDataList();
                    break;
                default:
                    break;
            }
        }
    }
}
