/*
 * Lists deals fetched from the server in a two-column grid of image cards, and opens a tapped
 * deal's web link in a WebViewFragment. Loading is driven by setMenuVisibility: when the tab
 * becomes visible with its view built and the list empty, loadDeals posts the session's id and
 * tokens. The reply fills the shared deals list, which the adapter reads directly. The response
 * status decides between filling the grid, showing a session-expired dialog, or showing an
 * empty-state card with the server's message. onViewCreated repeats the visibility call for a tab
 * that was already visible before its view existed.
 */
package com.lanbefen.freemobile.deal;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.AppLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealsFragment5 extends CleanupFragment {

	private DealsAdapter dealsAdapter;
	/**
	 * Owned here and shared by reference with DealsAdapter, so clearing and refilling it, then
	 * calling notifyDataSetChanged, is how the grid updates.
	 */
	private ArrayList<JSONObject> deals;
	private RecyclerView dealsList;
	private TextView emptyText;
	private CardView emptyCard;
	private UserSession prefs;
	/**
	 * Built in onCreateView and used by bindCard: the logo shows while loading and on failure,
	 * images are cached in memory and on disk, and they fade in over 300 ms.
	 */
	private DisplayImageOptions imageOptions;

	private void loadDeals(){
		
		((MainFragmentActivity) getActivity()).showProgressDialog();
		
		// The request carries the user id and both tokens from the session, in insertion order.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("userId", prefs.getUserId());
		params.put("token", prefs.getToken());
		params.put("auth_token", prefs.getAuthToken());
		
		ApiClient.getInstance(getActivity()).post(prefs.getBaseUrl() + prefs.getDealsPath(), params, new ApiCallback() {
			
			@Override
			public void onResponse(String response) {
				// The fragment may be detached by the time the reply arrives; without an activity,
				// nothing below can show dialogs.
				if(getActivity() == null)
					return;
				// A null response is treated as no connection; any non-null body goes through JSON
				// parsing.
				if (response != null) {
					try {
						JSONObject jObj = new JSONObject(response);
						String statusCode = jObj.getString("status");

						// Status "1" replaces the list with the "response" array, "2" means the
						// session expired, and any other status shows the fallback card and the
						// server's message.
						if (statusCode.equals("1")) {
							
							JSONArray jArray = jObj.getJSONArray("response");
							// Removing every element empties the list in place, so the adapter's
							// reference stays the same list.
							deals.removeAll(deals);
							for(int i=0; i<jArray.length(); i++){
								JSONObject deal = jArray.getJSONObject(i);
								deals.add(deal);
							}
							
							// An empty array on success shows the region message instead of an
							// empty grid.
							if (deals.size() == 0) {
								emptyCard.setVisibility(View.VISIBLE);
								emptyText.setText("No deals are available in your region currently.");
								dealsList.setVisibility(View.GONE);
							} else {
								emptyCard.setVisibility(View.GONE);
								dealsList.setVisibility(View.VISIBLE);
							}
							dealsAdapter.notifyDataSetChanged();

						} else if (statusCode.equals("2")) {
							DialogUtils.showSessionExpiredDialog(getActivity());
						} else {
							emptyCard.setVisibility(View.VISIBLE);
							emptyText.setText("We are working to bring amazing shops for you.");
							dealsList.setVisibility(View.GONE);
							DialogUtils.showMessageDialog(getActivity(), jObj.optString("message"), true);
						}
					} catch (Exception ex) {
						// Parse errors are only logged; the progress dialog is still hidden below,
						// because the catch does not return.
						AppLogger.log(ex.getMessage());
					}

				} else {
					DialogUtils.showNoInternetDialog(getActivity());
				}
				((MainFragmentActivity) getActivity()).hideProgressDialog();
			}
		});
	}

	@Override
	public void cleanup() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_deals, null);
		prefs = new UserSession(getActivity());
		deals = new ArrayList<JSONObject>();
		dealsAdapter = new DealsAdapter(deals);
		dealsList = (RecyclerView) view.findViewById(R.id.dealsRV);
		emptyCard = (CardView) view.findViewById(R.id.msgCV);
		emptyText = (TextView) view.findViewById(R.id.msgTV);
		GridLayoutManager layoutManager = new GridLayoutManager(
				getActivity(), 2);
		dealsList.setLayoutManager(layoutManager);
		dealsList.setAdapter(dealsAdapter);
		
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_logo)
				.showImageOnFail(R.drawable.ic_logo)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The pager may show this tab before its view exists; it is shown here once it does.
		if(getUserVisibleHint())
			setMenuVisibility(true);
	}
	
	/**
	 * ViewPager adapters call this when a tab becomes current, so it is the trigger for loading.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// getView() is non-null only after onCreateView, which also creates deals, so the list
		// exists when it is read here.
		if(menuVisible && getView() != null){
			// Fetches only while the list is empty, so returning to the tab reuses earlier
			// results, while a failed or empty fetch is tried again on the next visit.
			if(deals.size() == 0)
				loadDeals();
			// Hides the first tab's other-offers view in the parent page, checking each link for
			// null because the parent or its first tab may not be set up yet.
			FrontPageFragment frontPage = (FrontPageFragment) getParentFragment();
			if(frontPage != null && frontPage.firstTab != null && frontPage.firstTab.otherOffersView != null)
				frontPage.firstTab.otherOffersView.setVisibility(View.GONE);
			dealsAdapter.notifyDataSetChanged();
			
		}
	}

	class DealsAdapter extends RecyclerView.Adapter {
		private ArrayList<JSONObject> items;

		public DealsAdapter(ArrayList<JSONObject> itemsValue) {
			items = itemsValue;
		}

		class DealViewHolder extends RecyclerView.ViewHolder {
			public LinearLayout root;
			public ImageView image;

			public DealViewHolder(View view) {
				super(view);
				root = (LinearLayout) view;
				image = (ImageView) view.findViewById(R.id.typeIV);
			}

		}

		/**
		 * Cards are built in code: a white LinearLayout centres one image with id typeIV, is
		 * padded by a theme dimension and fills its grid cell; the 3 px right and 4 px bottom
		 * margins leave gaps between neighbouring cards.
		 */
		public DealViewHolder buildCard(ViewGroup parent, int viewType) {
			LinearLayout root = new LinearLayout(getActivity());
			root.setGravity(Gravity.CENTER);
			int margin = (int) getResources().getDimension(R.dimen.abc_text_size_title_material);
			root.setPadding(margin, margin, margin, margin);
			ImageView image = new ImageView(getActivity());
			image.setAdjustViewBounds(true);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			image.setId(R.id.typeIV);
			root.addView(image, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			root.setBackgroundColor(Color.WHITE);
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			layout.setMargins(0, 0, 3, 4);
			root.setLayoutParams(layout);
			return new DealViewHolder(root);
		}

		public void bindCard(DealViewHolder dealViewHolder,
				int position) {
			// A missing "image_url" or "web_link" key gives an empty string from optString rather
			// than an exception.
			final JSONObject deal = items.get(position);
			ImageLoader.getInstance().displayImage(deal.optString("image_url"), dealViewHolder.image, imageOptions);
			dealViewHolder.root.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The web view is marked as loading and given the link before the activity
					// shows it.
					WebViewFragment webFrag = new WebViewFragment();
					webFrag.loading = true;
					webFrag.url = deal.optString("web_link");
					((MainFragmentActivity) getActivity()).showFragment(webFrag, false);
				}
			});
		}

		@Override
		public int getItemCount() {
			return this.items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder dealViewHolder,
				int position) {
			// The cast holds because onCreateViewHolder only ever returns a DealViewHolder.
			bindCard((DealViewHolder) dealViewHolder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return buildCard(parent, viewType);
		}

	}

}
