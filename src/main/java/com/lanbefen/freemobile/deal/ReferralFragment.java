/*
 * Shows the user's referral figures and share link, and lets the user send the link through any
 * app that accepts plain-text ACTION_SEND. On resume the figures come from UserSession when the
 * static referralLoaded flag is set; otherwise fetchReferralInfo posts the session credentials,
 * saves the returned texts and counts into UserSession and then displays them. onViewCreated binds
 * the text views and a grid of share targets, which loadShareTargets fills in the background from
 * the package manager. The stored share link holds a <ReferralCode> placeholder that is replaced
 * with the user's code wherever the link is shown or sent.
 */
package com.lanbefen.freemobile.deal;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.DialogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReferralFragment extends CleanupFragment {
	
	private UserSession prefs;
	/**
	 * Static, so every instance shares it; onCreateView resets it, forcing one fetch per view
	 * creation, and any non-empty response sets it, even when the status is an error.
	 */
	private static boolean referralLoaded = false;
	private TextView shareMessageText, friendsReferredText, earnedReferralText,
		inactiveFriendsText, referralUrlText;
	/**
	 * Backing list for ShareAdapter, created in onViewCreated and appended to once the background
	 * query finishes.
	 */
	private ArrayList<ResolveInfo> shareTargets;
	private ShareAdapter shareAdapter;
	
	/**
	 * Grid adapter over resolved share activities, where each cell is an icon above a small black
	 * label.
	 */
	class ShareAdapter extends BaseAdapter{
		private ArrayList<ResolveInfo> items;
		public ShareAdapter(ArrayList<ResolveInfo> items){
			this.items = items;
		}
		
		public ResolveInfo getItemAt(int pos){
			return items.get(pos);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler indexes by position instead.
			return 0;
		}
		
		class ShareViewHolder{
			ImageView icon;
			TextView label;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResolveInfo resolveInfo = getItemAt(position);
			ShareViewHolder viewHolder;
			// A new cell is built only when no recycled view is offered; the holder is stored as
			// the tag, so a recycled cell is refilled without rebuilding its views.
			if(convertView == null){
				viewHolder = new ShareViewHolder();
				int padding = (int) getResources().getDimension(R.dimen.abc_action_bar_subtitle_bottom_margin_material);
				
				LinearLayout rootLayout = new LinearLayout(getActivity());
				convertView = rootLayout;
				rootLayout.setOrientation(LinearLayout.VERTICAL);
				rootLayout.setGravity(Gravity.CENTER);
				rootLayout.setPadding(padding, padding, padding, padding);
				
				viewHolder.icon = new ImageView(getActivity());
				viewHolder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				viewHolder.icon.setAdjustViewBounds(true);
				
				viewHolder.label = new TextView(getActivity());
				viewHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				viewHolder.label.setTextColor(Color.BLACK);
				viewHolder.label.setGravity(Gravity.CENTER);
				
				rootLayout.addView(viewHolder.icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				rootLayout.addView(viewHolder.label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ShareViewHolder) convertView.getTag();
			
			// Icon and label are loaded from the package manager on each bind, on the UI thread.
			viewHolder.icon.setImageDrawable(resolveInfo.activityInfo.loadIcon(getActivity().getPackageManager()));
			viewHolder.label.setText(resolveInfo.activityInfo.loadLabel(getActivity().getPackageManager()));
			
			return convertView;
		}
		
	}
	
	/**
	 * Queries share targets off the main thread; the raw AsyncTask callbacks pass their values on
	 * to the typed helpers queryTargets and applyTargets.
	 */
	private void loadShareTargets(){
		AsyncTask task = new AsyncTask() {

			protected ArrayList<ResolveInfo> queryTargets(Void... params) {
				ArrayList<ResolveInfo> shareList = null;
				try{
					// The probe is a plain-text ACTION_SEND carrying the link; MATCH_DEFAULT_ONLY
					// limits results to activities that declare the default category.
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT,  
							prefs.getShareLink().replace("<ReferralCode>", prefs.getReferralCode()));
				    shareList = (ArrayList<ResolveInfo>) getActivity().getPackageManager()
							.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
				}catch(Exception ex){
				}
				// Any failure, including a detached fragment, returns null, and applyTargets then
				// adds nothing.
				return shareList;
			}

			protected void applyTargets(ArrayList<ResolveInfo> result) {
				super.onPostExecute(result);
				if(result != null){
					// Results are appended to the list the adapter already holds rather than
					// replacing it.
					shareTargets.addAll(result);
					shareAdapter.notifyDataSetChanged();
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return queryTargets((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				applyTargets((ArrayList<ResolveInfo>) result);
			}
			
		};
		
		task.execute(new Void[0]);
	}
	
	/**
	 * Returns without a request when detached; otherwise the progress dialog shown here is hidden
	 * by the callback once a reply arrives.
	 */
	private void fetchReferralInfo() {
		if(getActivity() != null){
			((MainFragmentActivity) getActivity()).showProgressDialog();
		}else
			return;

		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("userId", prefs.getUserId());
		params.put("token", prefs.getToken());
		params.put("auth_token", prefs.getAuthToken());

		ApiClient.getInstance(getActivity()).post(prefs.getBaseUrl() + prefs.getReferralPath(), params,
				new ApiCallback() {

					@Override
					public void onResponse(String response) {
						if(getActivity() == null)
							return;
						
						// A blank reply skips parsing but still hides the progress dialog below.
						if (response != null && response.trim().length() >= 1) {
							
							referralLoaded = true;
							
							try {
								JSONObject jObj = new JSONObject(response);
								String statusCode = jObj.getString("status");
								// "message" is read before branching, so a reply without it throws
								// into the empty catch and nothing is shown.
								String message = jObj.getString("message");

								// Status "2" means the session expired and "0" shows the server's
								// message; anything else is treated as success and saves six
								// fields into the session before showing them.
								if (statusCode.equals("2"))
									DialogUtils.showSessionExpiredDialog(getActivity());
								else if (statusCode.equals("0")) {
									DialogUtils.showMessageDialog(getActivity(), message, false);
								}else{
									
									// The fields are saved in order, so a missing one throws after
									// the earlier ones are stored and before showReferralInfo
									// runs, leaving the screen unchanged.
									prefs.setShareLink(jObj.getString("shareLink"));
									prefs.setShareText(jObj.getString("shareText"));
									prefs.setFriendReferred(jObj.getString("friendReferred"));
									prefs.setEarnedReferrals(jObj.getString("earnedReferrals"));
									prefs.setInactiveFriend(jObj.getString("inactiveFriend"));
									prefs.setReferralReward(jObj.getString("referralReward"));
									
									showReferralInfo();
								}	
							} catch (Exception e) {
							}
						}

						((MainFragmentActivity) getActivity()).hideProgressDialog();
					}
				});
	}
	
	/**
	 * Reads everything from the session rather than from a response, so it also serves the cached
	 * path in onResume; four fields are rendered as HTML and the link as plain text.
	 */
	private void showReferralInfo(){
		shareMessageText.setText(Html.fromHtml(prefs.getShareText()));
		friendsReferredText.setText(Html.fromHtml(prefs.getFriendReferred()));
		earnedReferralText.setText(Html.fromHtml(prefs.getEarnedReferrals()));
		inactiveFriendsText.setText(Html.fromHtml(prefs.getInactiveFriend()));
		referralUrlText.setText(prefs.getShareLink().replace("<ReferralCode>", prefs.getReferralCode()));
	}
	
	@Override
	public void cleanup() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.referral_frag, null);
		prefs = new UserSession(getActivity());
		
		// A freshly inflated view has empty text views, so the cache flag is cleared to make
		// onResume fetch again.
		referralLoaded = false;
		LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.parentLL);
		// Pads the bottom of the content by the activity's action bar height.
		rootLayout.setPadding(0, 0, 0, ((MainFragmentActivity) getActivity()).getActionBarHeight());
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Cached data fills the views directly, otherwise a fetch starts; the activity's main
		// views are hidden either way.
		if(referralLoaded)
			showReferralInfo();
		else
			fetchReferralInfo();
		((MainFragmentActivity) getActivity()).hideMainViews();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Created here, before loadShareTargets runs at the end, so the background result always
		// has a list and an adapter to fill.
		shareTargets = new ArrayList<ResolveInfo>();
		shareAdapter = new ShareAdapter(shareTargets);
		shareMessageText = (TextView) view.findViewById(R.id.share_message);
		friendsReferredText = (TextView) view.findViewById(R.id.friendsReferred); 
		earnedReferralText = (TextView) view.findViewById(R.id.earnedReferral);
		inactiveFriendsText = (TextView) view.findViewById(R.id.inactiveFriends);
		referralUrlText = (TextView) view.findViewById(R.id.referralUrlTV);
		GridView shareGrid = (GridView) view.findViewById(R.id.shareGrid);
		shareGrid.setAdapter(shareAdapter);
		shareGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Sends an explicit ACTION_SEND to the chosen activity with the referral message
				// and link; any exception, such as the app no longer being installed, is
				// swallowed.
				if(shareTargets != null){
					try{
						ActivityInfo activity = shareTargets.get(position).activityInfo;
						ComponentName nameComp = new ComponentName(activity.applicationInfo.packageName,
								activity.name);
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						intent.setComponent(nameComp);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.referal_msg) + " "
								 + prefs.getShareLink().replace("<ReferralCode>", prefs.getReferralCode()));
						startActivity(intent);
					}catch(Exception ex){
					}
				}
			}
		});
		
		referralUrlText.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// A long press copies the displayed link text, which is whatever showReferralInfo
				// last set, to the clipboard.
				ClipboardManager cm = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(ClipData.newPlainText("Referral Link", referralUrlText.getText().toString()));
				Toast.makeText(getActivity(), getString(R.string.referral_copied), Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		loadShareTargets();
	}
	
}
