/*
 * Shows a list of app offers fetched from the server, marking on each card whether the app is
 * installed and how far its reward has progressed, and keeps a stored record of the campaigns the
 * user has joined. When the tab becomes visible, loadDeals fetches the list and reconciles it with
 * that record. When a refresh is pending, syncDataUsage first uploads the usage counted for each
 * stored campaign, resets the counts and then calls loadDeals. Tapping a card starts the usage
 * service and opens the app, offers to join through joinCampaign, or opens the campaign's details.
 * The stored record, read and written through prefs, is a JSON array whose element 0 lists
 * campaign ids and whose later elements hold one object per id in the same order, so the id at
 * index k belongs to element k+1.
 */
package com.lanbefen.freemobile.deal;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbefen.freemobile.deal.reciever.DataUsageCalculatorService;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.utils.CampaignModel;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.CryptoHelper;
import com.lanbefen.freemobile.deal.utils.DeviceUtils;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.JsonUtils;
import com.lanbefen.freemobile.deal.utils.AppLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every server request sends the user id and both tokens from prefs. Every response callback does
 * nothing when the fragment no longer has an activity, so no view or dialog is touched after it is
 * detached.
 */
public class DealsFragment3 extends CleanupFragment {
	private com.lanbefen.freemobile.deal.utils.UserSession prefs;
	private RecyclerView dealsList;
	/**
	 * The same list object is held by dealsAdapter. loadDeals empties and refills it in place, so
	 * assigning a new list here would leave the adapter showing the old one.
	 */
	private ArrayList<JSONObject> deals;
	private DealsAdapter dealsAdapter;
	/**
	 * Static, so it is shared by every instance. Whichever of onResume or setMenuVisibility first
	 * sees it true clears it and runs a sync followed by a reload, so the work runs once per
	 * request.
	 */
	public static boolean refreshPending = false;
	private DisplayImageOptions imageOptions;
	/**
	 * Lets the mobile data dialog appear at most once per created view: onCreateView sets it and
	 * the dialog path clears it.
	 */
	public boolean showDialogAllowed;
	private CardView messageCard;
	private TextView messageText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_deals, null);
		
		prefs = new com.lanbefen.freemobile.deal.utils.UserSession(getActivity());
		// Cards show the logo while an icon loads or when it fails, and icons fade in over 300 ms
		// and are cached in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_logo)
		.showImageOnFail(R.drawable.ic_logo)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
		// A new view loads deals by itself once it becomes visible, so a flag left over from
		// before is dropped.
		refreshPending = false;
		messageCard = (CardView) rootView.findViewById(R.id.msgCV);
		messageText = (TextView) rootView.findViewById(R.id.msgTV);
		dealsList = (RecyclerView) rootView.findViewById(R.id.dealsRV);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
		defaultItemAnimator.setAddDuration(1000);
		defaultItemAnimator.setChangeDuration(1000);
		defaultItemAnimator.setRemoveDuration(1000);
		dealsList.setItemAnimator(defaultItemAnimator);
		dealsList.setLayoutManager(layoutManager);
		int heightMargin = (int) getResources().getDimension(R.dimen.abc_action_bar_overflow_padding_end_material);
		int wideMargin = (int) getResources().getDimension(R.dimen.abc_action_bar_subtitle_bottom_margin_material);
		// The second dimension pads both sides and the first pads the top; the bottom gets no
		// padding.
		dealsList.setPadding(wideMargin, heightMargin, wideMargin, 0);
		deals = new ArrayList<JSONObject>();
		dealsAdapter = new DealsAdapter(deals);
		dealsList.setAdapter(dealsAdapter);
		//Sync locally stored data usage with the server
		syncDataUsage(false);
		// Reset here only, so the dialog can show again after the view is rebuilt.
		showDialogAllowed = true;
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The pager may show this tab before its view exists; it is shown here once it does.
		if(getUserVisibleHint())
			setMenuVisibility(true);
	}

	@Override
	public void cleanup() { }

	@Override
	public void onResume() {
		super.onResume();
		// Covers a return to this screen after a refresh was requested; a tab switch is handled in
		// setMenuVisibility instead.
		if(refreshPending) {
			refreshPending = false;
			//Sync data usage and reload deals
			syncDataUsage(true);
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// The pager passes true when the tab is selected. Without a view there is nothing to fill
		// yet, and onViewCreated calls this again once the view exists.
		if(menuVisible && getView() != null) {
			if(refreshPending) {
				refreshPending = false;
				//Sync data usage on menu visible
				syncDataUsage(true);
			}else
				loadDeals();
			// Only a FrontPageFragment parent is expected. With no parent, the cast yields null
			// and the block is skipped, as it is while the first tab has no view yet.
			FrontPageFragment frontPageFragment = (FrontPageFragment)getParentFragment();
			if(frontPageFragment != null && frontPageFragment.firstTab != null && frontPageFragment.firstTab.otherOffersView != null)
				frontPageFragment.firstTab.otherOffersView.setVisibility(View.GONE);
			dealsAdapter.notifyDataSetChanged();
			// The dialog shows only when the device is connected and DeviceUtils.networkType is
			// not 0, the case its text describes as not being on mobile data. joinCampaign and the
			// card taps start the usage service only when the type is 0.
			if(DeviceUtils.isConnected(getActivity()) && DeviceUtils.networkType != 0) {
				if(showDialogAllowed) {
					showDialogAllowed = false;
					//Initialize dialog
					ArrayList<Object> tempArray = DialogUtils.showInfoDialog(getActivity(), "You are currently not connected to the mobile data. Click Setting button to turn it on.");
					// showInfoDialog returns the dialog followed by its confirm and cancel
					// buttons, read here by position.
					final Dialog dialog = (Dialog) tempArray.get(0);
					Button okBtn = (Button) tempArray.get(1);
					Button cnBtn = (Button) tempArray.get(2);
					cnBtn.setVisibility(View.VISIBLE);
					//Okay button
					okBtn.setText("Settings");
					okBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
							startActivity(new Intent(Settings.ACTION_SETTINGS));
						}
					});
					//Cancel button
					cnBtn.setText("Cancel");
					cnBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});
				}
			}
		}
	}

	//Join the campaign on the server, then launch the application
	private void joinCampaign(final String campId, final JSONObject deal) {
		//Show progress
		((MainFragmentActivity)getActivity()).showProgressDialog();
		//Prepare request map
		Map<String, String> requestMap = new LinkedHashMap<String, String>();
		// Only the campaign key is sent with the session values. The deal object is kept for
		// storing and launching once the server accepts.
		requestMap.put("userId", prefs.getUserId());
		requestMap.put("token", prefs.getToken());
		requestMap.put("auth_token", prefs.getAuthToken());
		requestMap.put("campId", campId);
		//Request data from server
		ApiClient
		.getInstance(getActivity())
		.post(prefs.getBaseUrl() + prefs.getJoinCampaignPath(), 
				requestMap, 
				new ApiCallback() {
			@Override
			public void onResponse(String response) {
				if(getActivity() != null) {
					if(response != null) {
						try {
							JSONObject jResult = new JSONObject(response);
							String status = jResult.getString("status");
							// Status 1 is success, 2 is an expired session, and any other value
							// shows a generic error message.
							if(status.equals("1")) {
								// Recorded before the service starts and the app opens;
								// storeCampaign adds nothing if the id is already present.
								storeCampaign(deal, campId);
								//Start data usage calculation engine 
								if(DeviceUtils.isConnected(getActivity()) && DeviceUtils.networkType == 0) {
									// The static stopped flag is cleared and the service started
									// only when connected on network type 0; otherwise the flag is
									// set and no service is started.
									DataUsageCalculatorService.stopped = false;
									Intent msgIntent = new Intent(getActivity(), DataUsageCalculatorService.class);
									getActivity().startService(msgIntent);
								}else
									DataUsageCalculatorService.stopped = true;	
								//Launch selected application
								Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(deal.optString("packageName"));
								startActivity(launchIntent);
							}else if(status.equals("2"))
								DialogUtils.showSessionExpiredDialog(getActivity());
							else
								DialogUtils.showMessageDialog(getActivity(), getString(R.string.something_wrong_msg), true);
						}catch(Exception ex) {
							// A parse error or a missing status ends here with only a log entry;
							// the progress dialog is still hidden afterwards.
							AppLogger.logError(ex.getMessage());
						}
					}else
						DialogUtils.showNoInternetDialog(getActivity());
					((MainFragmentActivity)getActivity()).hideProgressDialog();
				}
			}
		});
	}
	
	//Remove the first stored campaign that is no longer in the given list
	private void updateStoredCampaigns(JSONArray installedCampaignArray) throws JSONException {
		// The record is read fresh from prefs. An empty record gets an empty id array as element
		// 0, so the value written back always has that element.
		JSONArray dataArray = new JSONArray(prefs.getCampaignData());
		JSONArray campaignArray = new JSONArray();
		if(dataArray.length() > 0) {
			campaignArray = dataArray.getJSONArray(0);
		}else {
			campaignArray = new JSONArray();
			dataArray.put(campaignArray);
		}
		if(dataArray.length() > 0) {
			JSONArray storedCampaignArray = dataArray.getJSONArray(0);
			for(int i=0; i<storedCampaignArray.length(); i++) {
				String camp = storedCampaignArray.optString(i);
				// Presence is judged by searching the text of the whole server list for the id.
				if(!installedCampaignArray.toString().contains(camp)) {
					int index = JsonUtils.indexOf(camp, campaignArray);
					campaignArray = JsonUtils.removeAt(index, campaignArray);
					dataArray.put(0, campaignArray);
					// The id at position index pairs with the object at index + 1, since element 0
					// is the id list, and both are removed so the two stay aligned. Example: ids
					// [a,b] with objects A,B; dropping b (index 1) removes element 2, which is B.
					dataArray = JsonUtils.removeAt(index + 1, dataArray);
					// At most one campaign is removed per call; others missing from the list stay
					// until later loads.
					break;
				}
			}
			prefs.setCampaignData(dataArray.toString());
		}
	}
	
	//Store the campaigns locally to monitor the usage by application
	private void storeCampaign(JSONObject jCamp, String cid) {
		// Any JSON failure is dropped silently and nothing is written, leaving the stored record
		// as it was.
		try {
			// Copied by reparsing its text, so the fields removed below stay on the deal shown in
			// the list.
			JSONObject campObject = new JSONObject(jCamp.toString());
			JSONArray dataArray = new JSONArray(prefs.getCampaignData());
			JSONArray campaignArray = new JSONArray();
			if(dataArray.length() > 0) {
				campaignArray = dataArray.getJSONArray(0);
			}else {
				campaignArray = new JSONArray();
				dataArray.put(campaignArray);
			}
			// Added only when the id text is not found in the id list, which keeps ids and objects
			// paired one to one.
			if(!campaignArray.toString().contains(cid)) {
				campaignArray.put(cid);
				// New entries start with zero counters and isApp 0; after an upload, syncDataUsage
				// drops entries whose isApp is 1.
				campObject.put("data", 0);
				campObject.put("last_data_count", 0);
				campObject.put("isApp", 0);
				//Remove things
				campObject.remove("imageUrl");
				campObject.remove("data_size");
				campObject.remove("start_data");
				campObject.remove("start_camp");
				dataArray.put(campObject);
			}
			// Written even when nothing was added, which also saves the id array created for an
			// empty record.
			prefs.setCampaignData(dataArray.toString());
		}catch(Exception ex) { }
	}
	
	//Sync locally calculated data usage
	private void syncDataUsage(final boolean fetchDeals) {
		// Runs only when both tokens have at least 16 characters, since the first 16 of each go to
		// CryptoHelper. Otherwise nothing is sent, and loadDeals is not called from here even when
		// fetchDeals is true.
		if(prefs.getAuthToken().length() >= 16 && prefs.getToken().length() >= 16) {
			CryptoHelper encryption = new CryptoHelper(prefs.getAuthToken().substring(0, 16), prefs.getToken().substring(0, 16));
			String dataUsageString = "";
			try {
				JSONArray dataArray = new JSONArray(prefs.getCampaignData());
				// Element 0, the id list, is dropped so only the per-campaign objects are
				// uploaded.
				if(dataArray.length() > 0)
					dataArray = JsonUtils.removeAt(0, dataArray);
				for(int i=0; i<dataArray.length(); i++) {
					JSONObject jObject = dataArray.getJSONObject(i);
					long dataInBytes = jObject.optLong("data", 0);
					// The byte count is divided by 1024000 and formatted with at most two
					// decimals: 1536000 becomes "1.5" and 2048000 becomes "2".
					float dataInMb = dataInBytes/1024000f;
					DecimalFormat df = new DecimalFormat("##.##");
					String dataInStringMb = df.format(dataInMb);
					// Only this parsed copy changes. The stored record keeps raw counts until the
					// server accepts the sync.
					jObject.put("data", dataInStringMb);
				}
				dataUsageString = dataArray.toString().trim();
				dataUsageString = encryption.encrypt(dataUsageString);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			//Prepare request map
			Map<String, String> requestMap = new LinkedHashMap<String, String>();
			requestMap.put("userId", prefs.getUserId());
			requestMap.put("token", prefs.getToken());
			requestMap.put("auth_token", prefs.getAuthToken());
			requestMap.put("rArraydata", dataUsageString.trim());
			//Request data from server
			ApiClient
			.getInstance(getActivity())
			.post(prefs.getBaseUrl() + prefs.getSyncDataPath(), 
					requestMap, 
					new ApiCallback() {
				@Override
				public void onResponse(String response) {
					if(getActivity() != null) {
						if(response != null) {
							try {
								JSONObject jResult = new JSONObject(response);
								String status = jResult.getString("status");
								// On status 1 the server has taken the counts, so the stored
								// counts are reset to zero.
								if(status.equals("1")) {
									//Correct the stored data
									try {
										JSONArray dataArray = new JSONArray(prefs.getCampaignData());
										JSONArray campaignArray = new JSONArray();
										// The rebuilt record gets the id list first, and each kept
										// campaign object is appended after it.
										JSONArray newCampaignArray = new JSONArray();
										if(dataArray.length() > 0) {
											campaignArray = dataArray.getJSONArray(0);
											newCampaignArray.put(campaignArray);
										}
										for(int i=1; i<dataArray.length(); i++) {
											JSONObject jObject = dataArray.getJSONObject(i);
											//Set data to zero
											jObject.put("data", 0);
											// An entry marked isApp 1 is dropped together with its
											// id. newCampaignArray.length() - 1 equals the number
											// of objects kept so far, which is that entry's
											// position in the id list after earlier removals.
											// Example: ids [a,b,c] with b marked; A is kept
											// (length 2), then index 2-1=1 removes b, leaving
											// [a,c] with A and C.
											if(jObject.optInt("isApp") == 1) {
												campaignArray = JsonUtils.removeAt(newCampaignArray.length() - 1, campaignArray);
												newCampaignArray.put(0, campaignArray);
											}else
												newCampaignArray.put(jObject);
										}
										// Saved only after every entry is processed; an error
										// above skips the write and leaves the counts unreset.
										prefs.setCampaignData(newCampaignArray.toString());
									}catch(Exception ex) {}
								}else if(status.equals("2"))
									DialogUtils.showSessionExpiredDialog(getActivity());
							}catch(Exception ex) {
								AppLogger.logError(ex.getMessage());
							}
						}else
							DialogUtils.showNoInternetDialog(getActivity());
						//Hide progress dialog
						((MainFragmentActivity)getActivity()).hideProgressDialog();
						//Load deals if asked
						if(fetchDeals)
							loadDeals();
					}
				}
			});
		}
	}

	//Get deals list from backend
	private void loadDeals() {
		//Show progress dialog
		((MainFragmentActivity)getActivity()).showProgressDialog();
		//Prepare request map
		Map<String, String> requestMap = new LinkedHashMap<String, String>();
		// Shows the progress dialog before the request, and the callback hides it whether the
		// response parses, fails or is null.
		requestMap.put("userId", prefs.getUserId());
		requestMap.put("token", prefs.getToken());
		requestMap.put("auth_token", prefs.getAuthToken());
		//Request data from server
		ApiClient
		.getInstance(getActivity())
		.post(prefs.getBaseUrl() + prefs.getDealsPath(), 
				requestMap, 
				new ApiCallback() {
			@Override
			public void onResponse(String response) {
				if(getActivity() != null) {
					if(response != null) {
						try {
							JSONObject jResult = new JSONObject(response);
							String status = jResult.getString("status");
							if(status.equals("1")) {
								// The server list replaces the shown items. Every deal is shown
								// whether or not its app is installed, with isInstalledCheck
								// recording which.
								JSONArray deals = jResult.getJSONArray("response");
								//Delete existing items from list
								DealsFragment3.this.deals.removeAll(DealsFragment3.this.deals);
								//Read saved data from phone
								JSONArray dataArray = new JSONArray(prefs.getCampaignData());
								// The id list is read once here for the membership test below.
								JSONArray campaignArray = new JSONArray();
								if(dataArray.length() > 0) {
									campaignArray = dataArray.getJSONArray(0);
								}else {
									campaignArray = new JSONArray();
									dataArray.put(campaignArray);
								}
								for(int i=0; i<deals.length(); i++) {
									JSONObject jDeal = deals.getJSONObject(i);
									if(DeviceUtils.isPackageInstalled(jDeal.getString("packageName"), getActivity())) {
										jDeal.put("isInstalledCheck", true);
										DealsFragment3.this.deals.add(jDeal);
									} else {
										jDeal.put("isInstalledCheck", false);
										DealsFragment3.this.deals.add(jDeal);
									}
									String campId = jDeal.getString("campaignKey");
									// A stored campaign that the server reports with start_camp 0
									// is removed along with its object. An unstored one with
									// start_camp 1 is recorded, so the stored record follows the
									// server's started state.
									if(campaignArray.toString().contains(campId)) {
										if(jDeal.optInt("start_camp") == 0) {
											// Read again, as storeCampaign may have stored a campaign since.
											dataArray = new JSONArray(prefs.getCampaignData());
											campaignArray = dataArray.getJSONArray(0);
											int index = JsonUtils.indexOf(campId, campaignArray);
											campaignArray = JsonUtils.removeAt(index, campaignArray);
											dataArray.put(0, campaignArray);
											dataArray = JsonUtils.removeAt(index + 1, dataArray);
											prefs.setCampaignData(dataArray.toString());
										}
									}else if(jDeal.optInt("start_camp") == 1) {
										//Store campaign when user has already started it
										storeCampaign(jDeal, campId);
									}
								}
								//Update stored campaigns array
								updateStoredCampaigns(deals);
								// Empty only when the server sent no deals, since every deal is
								// added above; the message card then replaces the list.
								if(DealsFragment3.this.deals.size() == 0) {
									messageCard.setVisibility(View.VISIBLE);
									messageText.setText("Your device do not contain applications on which we are providing free data. Please visit 'NEW' tab to get those application installed.");
									dealsList.setVisibility(View.GONE);
								}else {
									messageCard.setVisibility(View.GONE);
									dealsList.setVisibility(View.VISIBLE);
								}
								dealsAdapter.notifyDataSetChanged();
							}else if(status.equals("2"))
								DialogUtils.showSessionExpiredDialog(getActivity());
							else {
								// Any other status shows the server's message both in a dialog and
								// on the message card.
								DialogUtils.showMessageDialog(getActivity(), jResult.optString("message"), true);
								messageCard.setVisibility(View.VISIBLE);
								messageText.setText(jResult.optString("message"));
								dealsList.setVisibility(View.GONE);
							}
						}catch(Exception ex) {
							// A missing field or bad JSON ends here with only a log entry.
							AppLogger.logError(ex.getMessage());
						}
					}else
						DialogUtils.showNoInternetDialog(getActivity());
					//Hide dialog
					((MainFragmentActivity)getActivity()).hideProgressDialog();
				}
			}
		});
	}

	 //Deals list adapter class
	class DealsAdapter extends RecyclerView.Adapter<DealsAdapter.DealViewHolder> {
        /**
         * Replaced by the fragment's deals list in the constructor, so the adapter reads that list
         * directly.
         */
        ArrayList<JSONObject> items = new ArrayList<JSONObject>();
        /**
         * Kept in a field so the confirm listener can dismiss the dialog it belongs to.
         */
        private com.lanbefen.freemobile.deal.view.CampaignDialog campaignDialog;

        public DealsAdapter(ArrayList<JSONObject> items) {
            this.items = items;
        }
        @Override
        public DealViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.custom_free_data, viewGroup, false);
            return new DealViewHolder(v);
        }

        @Override
        public void onBindViewHolder(DealViewHolder viewHolder, int i) {
        	//Animate item
        	animateItem(viewHolder.card, i); 
        	//Load the item
        	final JSONObject jDeal = items.get(i);
            // Example: data_size 10 gives "10MB", so an installed, unstarted app reads "Use 10MB &
            // Get 10MB back".
            final String dataToShow = jDeal.optString("data_size") + "MB";
            viewHolder.nameText.setText(jDeal.optString("appName").trim());
            viewHolder.rewardText.setText("Get " + dataToShow);
            if(jDeal.optBoolean("isInstalledCheck")) {
            	viewHolder.installLayout.setVisibility(View.GONE);
            	viewHolder.triangle.setVisibility(View.VISIBLE);
            	// Started campaigns swap the reward text for a progress bar. Example: use_data 2.5
            	// with data_size 10 shows "2.5MB of 10MB added" and a progress of (2.5/10)*100 =
            	// 25.
            	if(jDeal.optInt("start_camp") == 1) {
            		viewHolder.progress.setVisibility(View.VISIBLE);
            		viewHolder.rewardText.setVisibility(View.INVISIBLE);
            		double used = jDeal.optDouble("use_data");
            		viewHolder.descText.setText(used + "MB of " + dataToShow + " added");
            		// The int cast drops the fraction, so 25.7 shows as 25.
            		double progress = ((used/jDeal.optInt("data_size"))*100);
            		viewHolder.progress.setProgress((int)progress);
            	}else {
            		viewHolder.progress.setVisibility(View.INVISIBLE);
            		viewHolder.rewardText.setVisibility(View.VISIBLE);
            		viewHolder.descText.setText("Use " + dataToShow + " & Get " + dataToShow + " back");
            	}
            }else {
            	// Apps that are not installed show the install area and hide the progress bar.
            	viewHolder.installLayout.setVisibility(View.VISIBLE);
            	viewHolder.triangle.setVisibility(View.GONE);
            	viewHolder.progress.setVisibility(View.INVISIBLE);
            	viewHolder.rewardText.setVisibility(View.VISIBLE);
            	viewHolder.descText.setText("Install & use to get " + dataToShow + " back");
            }
            ImageLoader.getInstance().displayImage(jDeal.optString("imageUrl"), viewHolder.icon, imageOptions);
            viewHolder.card.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// The deal captured at bind time decides the tap: installed and started opens
    				// the app, installed and unstarted offers to join, and not installed opens the
    				// campaign's details.
    				if(jDeal.optBoolean("isInstalledCheck")) {
    					if(jDeal.optInt("start_camp") == 1) {
    						//Start data usage calculation engine 
							if(DeviceUtils.isConnected(getActivity())) {
								if(DeviceUtils.networkType == 0) {
									DataUsageCalculatorService.stopped = false;
									Intent msgIntent = new Intent(getActivity(), DataUsageCalculatorService.class);
									getActivity().startService(msgIntent);
								}else
									DataUsageCalculatorService.stopped = true;
							}else
								DataUsageCalculatorService.stopped = true;
							//Launch selected application
    						Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(jDeal.optString("packageName"));
    						// getLaunchIntentForPackage returns null for a package with no launch
    						// activity, in which case nothing opens.
    						if(launchIntent != null)
    							startActivity(launchIntent);
    					}else {
    						//Show dialog
        					campaignDialog = DialogUtils.showOfferDialog(getActivity(), 
        							jDeal.optString("appName"), 
        							dataToShow, 
        							new View.OnClickListener() {
        								@Override
        								public void onClick(View arg0) {
        									// The offer dialog closes before joining, and
        									// joinCampaign shows its own progress dialog.
        									campaignDialog.dismiss();
        									joinCampaign(jDeal.optString("campaignKey"), jDeal);									
        								}
        							});
    					}
    				}else {
    					// The details screen is identified by campaignKey alone.
    					CampaignModel cModel = new CampaignModel();
    					cModel.campaignKey = jDeal.optString("campaignKey");
    					cModel.showDetails = true;
    					NavigationTarget target = new NavigationTarget();
    					target.campaign = cModel;
    					((MainFragmentActivity)getActivity()).showFragment(target, true);
    				}
    			}
    		});
        }

        /**
         * Looks up each card's views once, so binding only sets their content.
         */
        class DealViewHolder extends RecyclerView.ViewHolder {
            CardView card;
            ImageView icon;
            TextView descText;
            TextView rewardText;
            TextView nameText;
            ProgressBar progress;
			TextView installText;
			RelativeLayout installLayout;
			ImageView triangle;
			public DealViewHolder(View itemView) {
                super(itemView);
                card = (CardView) itemView.findViewById(R.id.parentCV);
                icon = (ImageView) itemView.findViewById(R.id.appIconIV);
                descText = (TextView) itemView.findViewById(R.id.appDescTV);
                rewardText = (TextView) itemView.findViewById(R.id.rewardData);
                nameText = (TextView) itemView.findViewById(R.id.appNameTV);
                progress = (ProgressBar) itemView.findViewById(R.id.dataProgress);
                installText = (TextView) itemView.findViewById(R.id.installTV);
                installLayout = (RelativeLayout) itemView.findViewById(R.id.installRL);
                triangle = (ImageView) itemView.findViewById(R.id.triangleIV);
            }
        }
        
        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
        /**
         * Highest position animated so far. It starts at 0, so the first card is never animated.
         */
        int lastAnimatedPosition = 0;
        private void animateItem(View view, int position) {
        	// Only cards below the last animated one animate, which happens while scrolling down.
        	// Scrolling up just lowers the mark. Example: binding 0,1,2 animates 1 and 2; binding
        	// 1 again sets the mark to 1, so 2 animates again when next bound.
        	if(position > lastAnimatedPosition) {
        		Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in);
        		fadeIn.setDuration(400);
        		view.startAnimation(fadeIn);
        		lastAnimatedPosition = position;
        	}else if(position < lastAnimatedPosition) {
        		lastAnimatedPosition = position;
        	}
        }
    }
}
