/*
 * Shows one deal as a full detail screen, taking the deal as a JSON object that the caller sets on
 * the public field before the fragment is shown. onCreateView inflates the layout, switches the
 * activity's menu to back-button mode and builds the image options. onViewCreated then looks up
 * the views and fills them from the deal and from a second JSON object parsed out of its "desc2"
 * string. With no deal it shows a message and backs out. The buy button opens a WebViewFragment on
 * the deal's "click_url", titled with the merchant name.
 */
package com.lanbefen.freemobile.deal;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.lanbefen.freemobile.deal.utils.AnimationUtils2;
import com.lanbefen.freemobile.deal.utils.AppLogger;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import org.json.JSONObject;

public class DealDetailsFragment extends CleanupFragment {

    /**
     * Must be assigned before the view is created, because onViewCreated reads it once; null makes
     * the screen show a retry message and go back.
     */
    public JSONObject deal;

    private ImageView dealImage;
    private TextView dealTitle, discountText, detailsText, updatedText, priceText, merchantName, buyButton;

    private DisplayImageOptions imageOptions;

    @Override
    public void cleanup() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.deals_details_frag, null);

        ((MainFragmentActivity)getActivity()).menuController.showBackButton();
        ((MainFragmentActivity)getActivity()).menuController.hideMainControls();

        // Both the loading and failure placeholders are the logo, images are cached in memory and
        // on disk, and they fade in over 300 ms; populateDeal uses these options, so they must be
        // built first.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_logo)
                .showImageOnFail(R.drawable.ic_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        LinearLayout ll = (LinearLayout) v.findViewById(R.id.parentLL);
        ll.setPadding(0, 0, 0, ((MainFragmentActivity)getActivity()).getActionBarHeight());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainFragmentActivity)getActivity()).hideMainViews();
        // Set on every resume, so the title comes back when the user returns here from the web
        // view.
        getActivity().setTitle("Deal Info");
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        dealImage = (ImageView) v.findViewById(R.id.dealIV);
        dealTitle = (TextView) v.findViewById(R.id.dealDesc1);
        discountText = (TextView) v.findViewById(R.id.dealDesc2);
        detailsText = (TextView) v.findViewById(R.id.dealDetails);
        updatedText = (TextView)v.findViewById(R.id.dealTime);
        merchantName = (TextView)v.findViewById(R.id.dealName);
        priceText = (TextView)v.findViewById(R.id.dealsPrice);
        buyButton = (TextView)v.findViewById(R.id.buyTV);

        // The views must already be looked up, because populateDeal writes into all of them.
        if(deal != null) {
            populateDeal();
        }
        else {
            AnimationUtils2.showMessage(getActivity(), v, "Please try again.");
            // After the message is shown, the back press removes this screen.
            getActivity().onBackPressed();
        }
    }

    private void populateDeal() {

        try {

            // "desc2" holds a JSON string, not an object, and parsing it gives the merchant,
            // discount, price and detail fields; if it is missing or malformed the catch below
            // runs and no view is filled.
            final JSONObject extra = new JSONObject(deal.getString("desc2"));

            // Swapping "/thumb/" for "/original/" asks for the full-size image, e.g.
            // ".../thumb/a.jpg" becomes ".../original/a.jpg"; a URL without that segment loads
            // unchanged.
            ImageLoader.getInstance().displayImage(deal.getString("image_url").replace("/thumb/", "/original/"), dealImage, imageOptions);
            // optString gives "" for a missing key, so a missing title, merchant or time only
            // leaves a blank, while getString throws, so a missing off_percent, price or detail
            // stops the rest of the method.
            dealTitle.setText(deal.optString("desc1"));
            merchantName.setText(extra.optString("merchant_name"));
            updatedText.setText(deal.optString("updated_at"));
            discountText.setText(extra.getString("off_percent") + "% off");

            String priceHtml;

            // With original "20" and current "15" the HTML is "<small>20</small>/<b>15</b>", which
            // shows as "20/15".
            String originalPrice = "<small>"+extra.getString("original_price")+"</small>";
            String currentPrice = "/<b>"+extra.getString("current_price")+"</b>";
            priceHtml = originalPrice + currentPrice;
            // BufferType.SPANNABLE makes getText return a Spannable, which the cast below needs.
            priceText.setText(Html.fromHtml(priceHtml), TextView.BufferType.SPANNABLE);
            // Strike through the original price part of the text
            Spannable spannable = (Spannable) priceText.getText();
            // fromHtml drops the tags, so the original price starts the text; for "20" the span
            // covers indices 0 to 2 and "/15" stays unstruck.
            spannable.setSpan(new StrikethroughSpan(), 0, extra.getString("original_price").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Turns each list item into a line break, a "*" and a tab, then drops the list
            // wrappers, e.g. "<ol><li>A</li><li>B</li></ol>" becomes "<br> *\tA<br> *\tB".
            String details = extra.getString("detail").replace("</li>", "")
                    .replace("<li>", "<br> *\t")
                    .replace("<ol>", "")
                    .replace("</ol>", "")
                    .replace("<ol>", "");

            detailsText.setText(Html.fromHtml(details));

            // The listener is attached only if every step above succeeded; any exception earlier
            // leaves the button without one.
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        WebViewFragment frag = new WebViewFragment();
                        // "click_url" is read at tap time; if it is missing, the exception is
                        // caught and nothing opens.
                        frag.url = deal.getString("click_url");
                        frag.title = merchantName.getText().toString();

                        ((MainFragmentActivity)getActivity()).showFragment(frag, false);
                    }
                    catch (Exception e){e.printStackTrace();}
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
            // Errors are only printed and logged, and the fields set before the failure stay on
            // screen.
            AppLogger.logError(e.getMessage());
        }
    }
}
