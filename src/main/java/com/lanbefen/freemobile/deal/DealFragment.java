/*
 * Shows one deal as a pager page, with an image and an HTML description taken from the map given
 * to newInstance. Tapping the image opens a dialog offering the deal's first two options. The
 * map's "value" entry is the list of DealItem objects, and "imgUrl" is the picture loaded for both
 * the page and the dialog. Choosing an option stores the item in the shared
 * RechargePayoutController and asks DealRedeemer whether it can be redeemed; payment by gift card
 * happens only when that check returns 0. The controller also supplies the image options used for
 * both image loads.
 */
package com.lanbefen.freemobile.deal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanbefen.freemobile.deal.utils.UserSession;
import com.lanbefen.freemobile.deal.utils.DealItem;
import com.lanbefen.freemobile.deal.utils.DealRedeemer;
import com.lanbefen.freemobile.deal.view.CampaignDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DealFragment extends Fragment {

	/**
	 * Deal entry supplied by the caller: "value" must be a non-empty ArrayList<DealItem> and
	 * "imgUrl" an optional String, and both are read by onCreateView and by the dialog.
	 */
	private LinkedHashMap<String, Object> dealData;
	private ImageView offerImage;
	private String label;
	private TextView descText;
	/**
	 * Controller shared with the caller; the option buttons write the chosen plan into it, and its
	 * imageOptions drive both image loads.
	 */
	private RechargePayoutController dealConfig;

	/**
	 * Builds the payout dialog on the reused settings layout, hiding its three settings rows and
	 * relabelling two rows as the free and half-price options; deals must hold at least one item
	 * because its first title is always shown.
	 */
	@SuppressWarnings("unchecked")
	private void showDealDialog(final ArrayList<DealItem> deals){
		
		@SuppressWarnings("deprecation")
		final CampaignDialog dialog = new CampaignDialog(getActivity(), WindowManager.LayoutParams.WRAP_CONTENT, R.color.white, false);
		View view = getActivity().getLayoutInflater().inflate(R.layout.settings_dialog, null);
		LinearLayout dialogContainer = (LinearLayout) dialog.findViewById(R.id.content_frame);
		dialogContainer.addView(view);
		dialog.setTitle(getString(R.string.setting));
		
		((TextView)dialog.findViewById(R.id.tvChangePassword)).setVisibility(View.GONE);
		((TextView)dialog.findViewById(R.id.tvChangeName)).setVisibility(View.GONE);
		((TextView)dialog.findViewById(R.id.tvSecurePayout)).setVisibility(View.GONE);
		
		((TextView)dialog.findViewById(R.id.dialogTitle)).setText(getString(R.string.payout_options));
		
		final TextView titleText = (TextView) dialog.findViewById(R.id.textTitle); 
		final ImageView dialogImage = (ImageView) dialog.findViewById(R.id.dialogIV);
		final TextView firstOptionButton = (TextView) dialog.findViewById(R.id.tvUpdateAge);
		final TextView secondOptionButton = (TextView) dialog.findViewById(R.id.tvUpdateReferer);
		((TableRow) dialog.findViewById(R.id.tr)).setVisibility(View.VISIBLE);
		final UserSession session = new UserSession(getActivity());
		firstOptionButton.setText(getString(R.string.get_this_free));
		secondOptionButton.setText(getString(R.string.fifty_off));
		// Tapping the picture opens the first deal's url with ACTION_VIEW; if parsing or starting
		// the activity throws, the trace is printed and the dialog stays open, because dismiss
		// comes after startActivity.
		dialogImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					String webLink = deals.get(0).url;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(webLink));
					startActivity(intent);
					dialog.dismiss();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		String imgUrl = (String) dealData.get("imgUrl");
		// A missing or blank URL skips loading, so the dialog image keeps its layout default.
		if(imgUrl != null && imgUrl.trim().length() > 0){
			ImageLoader.getInstance().displayImage(imgUrl, dialogImage, dealConfig.imageOptions, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					super.onLoadingStarted(imageUri, view);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					// Once the bitmap has arrived, the view may resize to the image's aspect
					// ratio.
					dialogImage.setAdjustViewBounds(true);
				}

				@Override
				public void onLoadingFailed(String imageUri,
						View view, FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
				}
			});
		}
		
		titleText.setText(Html.fromHtml(deals.get(0).title));
	
		// The first option uses deals[0] and the second button does the same with deals[1]; either
		// one just closes the dialog when its item is absent.
		firstOptionButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(deals.size() > 0){
					final DealItem deal = deals.get(0);
					// The button is disabled for 5000 ms so a quick second tap cannot start
					// another redemption, even though the dialog is dismissed right away.
					firstOptionButton.setEnabled(false);
					firstOptionButton.postDelayed(new Runnable() {
						@Override
						public void run() {
							firstOptionButton.setEnabled(true);
						}
					}, 5000);
					// Action code 3 and the chosen plan are stored on the shared controller before
					// it is handed to checkRedeemable.
					dealConfig.pendingAction = 3;
					dealConfig.selectedPlan = deal;
					int res = DealRedeemer.checkRedeemable(getActivity(), session, dealConfig);
					// Only a result of 0 goes on to payWithGiftcard; for any other result, nothing
					// is paid from this handler.
					if(res == 0){
						dealConfig.payWithGiftcard(deal);
					}
				}
				dialog.dismiss();
			}
		});
		
		secondOptionButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(deals.size() > 1){
					final DealItem deal = deals.get(1);
					secondOptionButton.setEnabled(false);
					secondOptionButton.postDelayed(new Runnable() {
						@Override
						public void run() {
							secondOptionButton.setEnabled(true);
						}
					}, 5000);
					dealConfig.pendingAction = 3;
					dealConfig.selectedPlan = deal;
					int res = DealRedeemer.checkRedeemable(getActivity(), session, dealConfig);
					if(res == 0){
						dealConfig.payWithGiftcard(deal);
					}
				}
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Assigns both values straight to fields, so they are set only on instances built through this
	 * factory; onCreateView needs both of them.
	 */
	public static DealFragment newInstance(LinkedHashMap<String, Object> dealData, RechargePayoutController dealConfig) {
		DealFragment fragment = new DealFragment();
		fragment.dealData = dealData;
		fragment.dealConfig = dealConfig;
		return fragment;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.gift_pager_row, null);
		offerImage = (ImageView) view.findViewById(R.id.offerIV);
		descText = (TextView) view.findViewById(R.id.descTV);
	
		// Each tap builds a fresh dialog from the current "value" list.
		offerImage.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				showDealDialog((ArrayList<DealItem>) dealData.get("value"));
			}
		});
		// Shows the first deal's description parsed as HTML; an empty list would throw here.
		descText.setText(Html.fromHtml(((ArrayList<DealItem>) dealData.get("value")).get(0).description));
		
		String imgUrl = (String) dealData.get("imgUrl");
		if(imgUrl != null && imgUrl.trim().length() > 0){
			ImageLoader.getInstance().displayImage(imgUrl, offerImage, dealConfig.imageOptions, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					super.onLoadingStarted(imageUri, view);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					offerImage.setAdjustViewBounds(true);
				}

				@Override
				public void onLoadingFailed(String imageUri,
						View view, FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
				}
			});
		}
		return view;
	}
	
}
