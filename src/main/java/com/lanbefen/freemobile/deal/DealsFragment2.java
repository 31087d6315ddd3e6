/*
 * Lists deals fetched from a remote offers API in a vertical RecyclerView, one card per deal. The
 * fragment sits in a pager inside a FrontPageFragment, and setMenuVisibility is its "tab became
 * visible" hook. That hook calls loadDeals only while the shared deals list is empty, so a fetch
 * happens on first display and again after an empty result. loadDeals shows the activity's
 * progress dialog and builds an affiliate id from the session user id and a string resource. On
 * response it fills the list that the adapter holds by reference, then switches between the list
 * and a message card. Tapping a card opens DealDetailsFragment with that deal's JSON.
 */
package com.lanbefen.freemobile.deal;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.utils.AppLogger;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealsFragment2 extends CleanupFragment {

    /**
     * Shown in place of the list when the result is empty or unsuccessful.
     */
    private CardView messageCard;
    private TextView messageText;
    private RecyclerView dealsList;

    private DealsAdapter adapter;
    private UserSession session;
    /**
     * The same list instance is given to the adapter and changed in place by loadDeals, so
     * notifyDataSetChanged is enough to show new items; it is null until onCreateView runs.
     */
    private ArrayList<JSONObject> deals;

    private DisplayImageOptions imageOptions;

    @Override
    public void cleanup() {

    }

    private void loadDeals() {

        ((MainFragmentActivity)getActivity()).showProgressDialog();

        // A user id "42" and a resource value "7" give "42_7".
        String affiliateId = session.getUserId() + "_" + getString(R.string.mojo_clone_number);

        String url = "https://a.nextput.com/offers/19/o/YOUR_API_KEY/f?aff_id=" + affiliateId + "&im=25";
        // The response is parsed as a JSON object with a boolean "success" and an "offers" array.
        ApiClient.getInstance(getActivity())
                .get(url, new ApiCallback() {
                    @Override
                    public void onResponse(String result) {

                        // If the callback arrives after the fragment is detached, getActivity() is
                        // null and the whole response is skipped, including hiding the progress
                        // dialog.
                        if(getActivity() != null) {
                            // A null result is treated as no connectivity; the progress dialog is
                            // hidden after either branch.
                            if(result != null) {
                                try {
                                    JSONObject response = new JSONObject(result);
                                    if(response.getBoolean("success")) {

                                        JSONArray offers = response.getJSONArray("offers");
                                        // Empties the list first, so a reload replaces the old
                                        // items instead of appending to them.
                                        deals.removeAll(deals);
                                        for(int i = 0; i < offers.length(); i++) {
                                            JSONObject dealObject = offers.getJSONObject(i);
                                            deals.add(dealObject);
                                        }

                                        // An empty offers array shows the region message, and
                                        // because the list stays empty, loadDeals runs again the
                                        // next time the tab is shown.
                                        if(deals.size() == 0) {
                                            messageCard.setVisibility(View.VISIBLE);
                                            messageText.setText("No deals are available in your region currently.");
                                            dealsList.setVisibility(View.GONE);
                                        }
                                        else {
                                            messageCard.setVisibility(View.GONE);
                                            dealsList.setVisibility(View.VISIBLE);
                                        }
                                        adapter.notifyDataSetChanged();

                                    }
                                    else {
                                        // When "success" is false the list is left as it was and
                                        // hidden behind the message.
                                        messageCard.setVisibility(View.VISIBLE);
                                        messageText.setText("We are working to bring amazing deals for you.");
                                        dealsList.setVisibility(View.GONE);
                                    }

                                } catch (Exception e) {
                                    // A parse error, such as a missing "success" key, is only
                                    // logged and leaves the views as they were, but the progress
                                    // dialog below still hides.
                                    AppLogger.log(e.getMessage());
                                }
                            }
                            else {
                                DialogUtils.showNoInternetDialog(getActivity());
                            }
                            ((MainFragmentActivity)getActivity()).hideProgressDialog();
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frag_deals, null);
        // Must exist before loadDeals runs, because loadDeals reads the user id from it.
        session = new UserSession(getActivity());
        // Same placeholder, caching and 300 ms fade as the detail screen, and both screens request
        // the same "/original/" URL.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_logo)
                .showImageOnFail(R.drawable.ic_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        messageCard = (CardView)v.findViewById(R.id.msgCV);
        messageText = (TextView)v.findViewById(R.id.msgTV);
        dealsList = (RecyclerView) v.findViewById(R.id.dealsRV);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        dealsList.setLayoutManager(llm);

        // The list is created before the adapter, because the adapter keeps this exact instance.
        deals = new ArrayList<>();
        adapter = new DealsAdapter(deals);
        dealsList.setAdapter(adapter);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pager may show this tab before its view exists; it is shown here once it does.
        if(getUserVisibleHint())
            setMenuVisibility(true);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // getView() is null if the pager calls this before onCreateView; the call from
        // onViewCreated covers that case, and it also guarantees that deals exists.
        if(menuVisible && getView() != null) {

            // Fetches only while nothing is loaded, so switching tabs back and forth does not
            // refetch a list that already has items.
            if(deals.size() == 0)
                loadDeals();

            // While this tab is visible, the first tab's other-offers label is hidden.
            FrontPageFragment frag = (FrontPageFragment)getParentFragment();
            // The cast assumes the parent is a FrontPageFragment; each link of the chain is
            // null-checked before the label is hidden.
            if(frag != null && frag.firstTab != null && frag.firstTab.otherOffersView != null)
                frag.firstTab.otherOffersView.setVisibility(View.GONE);

            // Rebinds the visible cards each time the tab is shown.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Extends the raw adapter type, so the overrides below take the base ViewHolder and cast it to
     * DealViewHolder.
     */
    class DealsAdapter extends RecyclerView.Adapter {

        /**
         * The constructor replaces this initial list with the shared one.
         */
        ArrayList<JSONObject> items = new ArrayList<>();

        public DealsAdapter(ArrayList<JSONObject> items) {
            this.items = items;
        }

        /**
         * There is one view type; parent and viewType are not used, and the card is inflated with
         * no root.
         */
        public DealViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.custom_frag_deals, null);
            return new DealViewHolder(v);
        }

        public void bindHolder(DealViewHolder holder, int pos) {

            // Only the first item shows the message card
            if(pos == 0) {
                holder.messageCard.setVisibility(View.VISIBLE);
            }
            else {
                holder.messageCard.setVisibility(View.GONE);
            }

            // Final so that the click listener keeps the JSON of the item bound at this position.
            final JSONObject deal = items.get(pos);
            try {
                // If a required key is missing, the catch leaves the rest of this holder as its
                // previous binding set it, but drops its click listener.
                JSONObject extra = new JSONObject(deal.getString("desc2"));

                // Same thumbnail-to-original swap as the detail screen.
                ImageLoader.getInstance().displayImage(deal.getString("image_url").replace("/thumb/", "/original/"), holder.dealImage, imageOptions);
                holder.titleText.setText(deal.optString("desc1"));
                holder.nameText.setText(extra.optString("merchant_name"));
                holder.timeText.setText(deal.optString("updated_at"));
                holder.discountText.setText(extra.getString("off_percent") + "% off");

                String priceHtml;

                String originalPrice = "<small>"+extra.getString("original_price")+"</small>";
                String currentPrice = "/<b>"+extra.getString("current_price")+"</b>";
                priceHtml = originalPrice + currentPrice;
                holder.priceText.setText(Html.fromHtml(priceHtml), TextView.BufferType.SPANNABLE);
                // Strike through the original price part of the text
                Spannable spannable = (Spannable) holder.priceText.getText();
                // The tags are gone after fromHtml, so "20" and "15" show as "20/15" with indices
                // 0 to 2 struck.
                spannable.setSpan(new StrikethroughSpan(), 0, extra.getString("original_price").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The listener is replaced on every bind, so a recycled holder opens the deal it
                // shows now.
                holder.dealCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Block repeated taps for two seconds
                        v.setEnabled(false);
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(v != null)
                                v.setEnabled(true);
                            }
                        }, 2000);

                        // The deal is set before showFragment, because DealDetailsFragment reads
                        // it in onViewCreated.
                        DealDetailsFragment frag = new DealDetailsFragment();
                        frag.deal = deal;
                        ((MainFragmentActivity)getActivity()).showFragment(frag, false);
                    }
                });
            }
            catch (Exception e){
                e.printStackTrace();
                AppLogger.logError(e.getMessage());
                // A tap on this row must not open the deal the holder showed before.
                holder.dealCard.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            // Follows the shared list, so it changes whenever loadDeals refills it.
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Stable ids are not enabled, so the base method returns RecyclerView.NO_ID.
            return super.getItemId(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((DealViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Each inflated card looks up its views once, so binding does no searching.
         */
        class DealViewHolder extends RecyclerView.ViewHolder {

            CardView dealCard, messageCard;
            ImageView dealImage, favIcon;
            TextView titleText, discountText, timeText, nameText, priceText;

            public DealViewHolder(View itemView) {
                super(itemView);

                messageCard = (CardView)itemView.findViewById(R.id.messageCV);
                dealCard = (CardView)itemView.findViewById(R.id.dealsCV);
                dealImage = (ImageView)itemView.findViewById(R.id.dealIV);
                titleText = (TextView) itemView.findViewById(R.id.dealDesc1);
                discountText = (TextView) itemView.findViewById(R.id.dealDesc2);
                timeText = (TextView) itemView.findViewById(R.id.dealTime);
                favIcon = (ImageView)itemView.findViewById(R.id.dealFav);
                nameText = (TextView) itemView.findViewById(R.id.dealName);
                priceText = (TextView) itemView.findViewById(R.id.dealsPrice);
            }
        }
    }
}
