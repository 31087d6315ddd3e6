/*
 * Supplies the rows of an expandable offer list. Each entry of items is a group row, and a group's
 * children are the list in sections stored under that group's type. Tapping a group of type 1, 16
 * or 18 toggles its selected state and calls the list's a and b. Tapping any other group passes
 * the offer list to the fragment's onOfferSelected. Child rows show a CampaignModel, or a
 * RewardItem for type 18. A tap on a child reports an event, then opens a social screen or a
 * navigation screen, or records the campaign in the UserSession, posts device details and opens
 * the campaign link or store page. selectedGroup is shared between bindGroupRow and its click
 * handler.
 */
package com.lanbefen.freemobile.deal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.levelupstudio.recyclerview.ExpandableRecyclerView;
import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.utils.AppLogger;
import com.lanbefen.freemobile.deal.utils.CampaignModel;
import com.lanbefen.freemobile.deal.utils.Offer;
import com.lanbefen.freemobile.deal.utils.RewardItem;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.lanbefen.freemobile.deal.utils.WebLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class OfferListAdapter extends ExpandableRecyclerView.ExpandableAdapter {

	/**
	 * Group rows, one per offer; a() returns its size as the group count.
	 */
	private ArrayList<Offer> items;

	/**
	 * Child lists stored under an offer type. A group whose type has no entry has no children.
	 * bindChildRow casts the entries to RewardItem for type 18 and to CampaignModel otherwise.
	 */
	private LinkedHashMap<Integer, ArrayList<?>> sections;
	/**
	 * Held as a Context but cast to Activity for inflation and to MainFragmentActivity for
	 * navigation, so the fragment must be attached when the adapter is built.
	 */
	private Context activity;
	public int selectedPosition;
	private OffersFragment taskFragment;
	/**
	 * Position of the group last marked selected, or -1 when none. The constructor sets it to 0,
	 * so the first group draws as selected until a tap changes it.
	 */
	private int selectedGroup = -1;
	private DisplayImageOptions imageOptions;
	private UserSession session;

	public OfferListAdapter(OffersFragment fragment, ArrayList<Offer> items,
			LinkedHashMap<Integer, ArrayList<?>> sections) {

		this.activity = fragment.getActivity();
		this.items = items;
		this.sections = sections;
		this.taskFragment = fragment;
		session = new UserSession(activity);

		this.selectedPosition = 0;
		this.selectedGroup = 0;

		// The logo shows while an image loads and when it fails. Images are cached in memory and
		// on disk and fade in over 300 ms.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_logo)
				.showImageOnFail(R.drawable.ic_logo)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)

				.displayer(new FadeInBitmapDisplayer(300)).build();

	}

	/**
	 * Posts the event type with the user id and both tokens to the join endpoint; the callback
	 * does nothing with the response.
	 */
	private void reportEvent(String eventType) {

		Map params = new LinkedHashMap();
		params.put("userId", session.getUserId());
		params.put("token", session.getToken());
		params.put("auth_token", session.getAuthToken());
		params.put("type", eventType);

		ApiClient.getInstance(activity).post(
				session.getApiBase() + session.getJoinEndpoint(), params,
				new ApiCallback() {

			@Override
			public void onResponse(String response) {

			}

		});
	}

	@Override
	public int a() {

		return items.size();
	}

	/**
	 * Child count is the size of the section stored under the group's type, or 0 for an
	 * out-of-range position or a type with no section. For example, a type 16 group whose section
	 * holds 3 campaigns reports 3.
	 */
	@Override
	public int a(int groupPosition) {
		if (items.size() > groupPosition && groupPosition >=0) {
			int type = items.get(groupPosition).getType();
			// the group type is the key of its children
			if (sections.containsKey(type)) {
				return sections.get(type).size();
			}

		}

		return 0;
	}

	@Override
	protected ExpandableRecyclerView.c_2 a(ViewGroup parent, int viewType) {

		return createViewHolder(parent, viewType);
	}

	@Override
	protected int a(int groupPosition, int childPosition) {
		return 1;
	}

	@Override
	protected void a(ExpandableRecyclerView.c_2 holder,
			int groupPosition) {

		bindGroupRow((OfferViewHolder) holder, groupPosition);

	}

	@Override
	public long c(int viewType) {
		return 0;
	}

	@Override
	protected void a(ExpandableRecyclerView.c_2 holder,
			int groupPosition, int childPosition) {

		bindChildRow((OfferViewHolder) holder, groupPosition, childPosition);
	}

	@Override
	protected int b(int viewType) {
		return 0;
	}

	/**
	 * Finds the child through the group's type. Returns null when the group or child position is
	 * past the end or the type has no section.
	 */
	public Object getChild(int groupPosition, int childPosition) {

		if (a() > groupPosition) {
			int type = getGroupItem(groupPosition).getType();
			if (sections.containsKey(type)
					&& sections.get(type).size() > childPosition) {
				return sections.get(type).get(childPosition);
			}
		}
		return null;
	}

	/**
	 * viewType 0 inflates the group layout and any other value inflates the child layout.
	 */
	protected OfferViewHolder createViewHolder(ViewGroup parent, int viewType) {

		LayoutInflater inflater = ((Activity) activity).getLayoutInflater();
		View view;

		if (viewType == 0) {
			view = inflater.inflate(R.layout.task_row_layout, parent, false);
		} else {
			view = inflater.inflate(R.layout.list_row_layout2, parent, false);
		}

		return new OfferViewHolder(view, viewType);

	}

	/**
	 * Selection is redrawn from selectedGroup on every bind, so a recycled holder never keeps a
	 * stale state.
	 */
	protected void bindGroupRow(final OfferViewHolder holder, final int position) {

		Offer item = getGroupItem(position);

		if (item != null) {

			if (selectedGroup == position) {
				holder.dummyRow.setSelected(true);
				holder.arrowIcon.setSelected(true);
			} else {
				holder.dummyRow.setSelected(false);
				holder.arrowIcon.setSelected(false);
			}

			holder.descText.setText(item.title);
			// Types 1, 16 and 18 always show the app logo; other offers load their own image URL.
			if (item.getType() == 1 || item.getType() == 16 || item.getType() == 18) {

				holder.offerIcon.setImageResource(R.drawable.ic_logo);
			} else {
				ImageLoader.getInstance().displayImage(item.getImageUrl(), holder.offerIcon,
						imageOptions);

			}

			holder.taskRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The tap does nothing unless the list's a() returns true.
					if (taskFragment.offersList.a()) {

						// The type is read from UserSession.offers at the same position, not from
						// items.
						int type = UserSession.offers.get(position).getType();
						if (type == 1 || type == 16 || type == 18) {
							// A missing section only shows a toast; the toggle below still runs,
							// and the group then reports 0 children.
							if (!UserSession.offerSections.containsKey(type)) {
								Toast.makeText(activity,
										activity.getString(R.string.no_data_found),
										Toast.LENGTH_SHORT).show();
							}

							RelativeLayout row = (RelativeLayout) v;
							if (selectedGroup >= 0) {
								// collapse the previously selected group
								taskFragment.offersList
								.b(selectedGroup);

								notifyDataSetChanged();
							}
							// dummyRow's selected state acts as the toggle. A selected row is
							// cleared and selectedGroup reset to -1. Otherwise the position goes
							// to the list's a() and becomes selectedGroup. The row's second child
							// is kept in step with dummyRow.
							if (holder.dummyRow.isSelected()) {
								holder.dummyRow.setSelected(false);
								holder.arrowIcon.setSelected(false);
								row.getChildAt(1).setSelected(false);
								selectedGroup = -1;

							} else {
								// expand the tapped group
								taskFragment.offersList
								.a(position);

								notifyDataSetChanged();
								holder.dummyRow.setSelected(true);
								row.getChildAt(1).setSelected(true);
								selectedGroup = position;

							}

						} else {
							// Other types are not toggled. A different previously selected group
							// is passed to b(), then the offers and this position go to
							// onOfferSelected.
							if (selectedGroup >= 0
									&& selectedGroup != position) {
								taskFragment.offersList
								.b(selectedGroup);
							}

							taskFragment.onOfferSelected(UserSession.offers,
									position);
							selectedGroup = position;

						}
						selectedPosition = position;
					}
				}
			});

		}

	}

	/**
	 * Runs only for a valid group. Group type decides the child's class: 18 means RewardItem, any
	 * other type means CampaignModel.
	 */
	protected void bindChildRow(OfferViewHolder holder, final int groupPosition,
			int childPosition) {

		if (items.size() > groupPosition) {
			final int groupType = items.get(groupPosition).getType();
			Object child = getChild(groupPosition, childPosition);
			final CampaignModel campModel = child != null && groupType != 18 ? (CampaignModel) child : null;
					final RewardItem item = child != null && groupType == 18 ? (RewardItem) child : null;

							if (child != null) {
								// Fields that neither branch fills stay empty; a RewardItem leaves
								// appName and packageName as "".
								String packageName = "";
								String detailsText = "";
								String rewardText = "";
								String appName = "";
								String iconUrl = "";

								// campaign
								if (campModel != null) {
									detailsText = campModel.description;
									rewardText = campModel.reward;
									appName = campModel.appName;
									iconUrl = campModel.imageUrl;
									packageName = campModel.packageName;
									holder.rewardText.setVisibility(View.VISIBLE);
									holder.appText.setVisibility(View.VISIBLE);
									// The free-data line needs a non-blank label and freeFlag
									// equal to "1". A label "1GB" reads "GET 1GB FREE".
									if (campModel.freeLabel.trim().length() > 0 && campModel.freeFlag.equals("1")) {
										holder.dataText.setVisibility(View.VISIBLE);
										holder.dataText.setText("GET "
												+ campModel.freeLabel + " FREE");
									} else {
										holder.dataText.setVisibility(View.GONE);
									}

									if (campModel.hasRetention) {
										holder.retentionText.setVisibility(View.VISIBLE);
										holder.retentionText
										.setText(campModel.retentionText);
									} else {
										holder.retentionText.setVisibility(View.GONE);
									}

									// When the session status is "start" and its campaign id
									// matches this campaign, the button shows the space-padded
									// open string; otherwise it shows the campaign's own button
									// text.
									if("start".equals(session.getStatus()) && session.getCampId().equals(campModel.campaignId)){
										holder.selectButton.setText(" "+activity.getString(R.string.open)+" ");
									}else{
										holder.selectButton.setText(campModel.buttonText);
									}

									// Type 16 overrides the choices above: no retention line, and
									// the button always reads open.
									if (groupType == 16) {
										holder.retentionText
										.setVisibility(View.GONE);
										holder.selectButton
										.setText(activity.getString(R.string.open));
									}
								} else if (item != null) {
									// A RewardItem supplies only a description and an image, so
									// the reward, app, retention and data views are hidden.
									detailsText = item.description;
									rewardText = "";
									iconUrl = item.imageUrl;
									holder.selectButton
									.setText(activity.getString(R.string.open));
									holder.retentionText.setVisibility(View.GONE);
									holder.rewardText.setVisibility(View.GONE);
									holder.appText.setVisibility(View.GONE);
									holder.dataText.setVisibility(View.GONE);

								}

								holder.detailsText
								.setText(detailsText == null ? ""
										: detailsText.trim());

								holder.appText.setText(appName);

								// coin icon when no currency label is set
								if (session.getCurrency().equalsIgnoreCase(
										"mojo")
										|| session.getCurrency().equals("")) {
									holder.rewardText
									.setCompoundDrawablesWithIntrinsicBounds(
											activity.getResources()
											.getDrawable(
													R.drawable.menu_coin),
													null, null, null);
									holder.rewardText.setText(rewardText);
								} else {
									// Any other currency label is put before the reward and parsed
									// as HTML, so markup in the label is rendered.
									holder.rewardText
									.setText(Html.fromHtml(session
											.getCurrency() + " "
											+ rewardText));
								}

								// Copied to a final local so the click listener can capture it.
								final String packageNm = packageName;
								holder.parentLayout
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The event is reported on every tap, before routing,
										// including taps refused by the pending-task check.
										reportEvent(items.get(groupPosition).eventType);

										// Branch order matters. Type 18 reaches the social screen
										// even with a pending task. A pending task for another
										// package blocks every other type. Type 1 opens
										// NavigationTarget, and the rest start the campaign.
										// loginType values 1 to 4 pick the social type; other
										// values leave the previous static value in place.
										if (groupType == 18) {
											if (item.loginType == 1) {
												SocialDealFragment.socialType = "facebook";
											} else if (item.loginType == 2) {
												SocialDealFragment.socialType = "twitter";
											} else if (item.loginType == 3) {
												SocialDealFragment.socialType = "gplus";
											} else if (item.loginType == 4) {
												SocialDealFragment.socialType = "share";
											}
											SocialDealFragment.loginType = item.loginType;
											((MainFragmentActivity) activity)
											.showFragment(
													new SocialDealFragment(),
													true);

										} else if (session.hasPendingTask()
												&& !TextUtils.equals(packageNm, session
												.getCurrentPackage())) {
											Toast.makeText(
													activity,
													activity.getString(R.string.complete_current_task),
													Toast.LENGTH_LONG)
													.show();
										} else if (groupType == 1) {
											NavigationTarget navigationTarget = new NavigationTarget();
											navigationTarget.campaign = campModel;
											((MainFragmentActivity) activity)
											.showFragment(
													navigationTarget,
													true);

										} else {

											// The unique id joins the user id, campaign id,
											// current time in milliseconds and a string resource
											// with dashes. It is stored in the session and sent as
											// uniqueId below.
											String uniqueId = session
													.getUserId()
													+ "-"
													+ campModel.campaignId
													+ "-"
													+ System.currentTimeMillis()
													+ "-"
													+ activity.getString(R.string.mojo_clone_number);
											session.setUniqueId(uniqueId);

											// Only a task started with none pending writes the
											// campaign into the session; a pending task here has
											// the same package and keeps its stored fields.
											// parseFloat throws on a non-numeric payout.
											if (!session.hasPendingTask()) {
												session.setCurrentPackage(packageNm);
												session.setTrackingId(campModel.tracking);
												session.setOfferType(campModel.offerType);

												session.setCampId(campModel.campaignId);
												session.setPayout(Float
														.parseFloat(campModel.payout));
											}

											TelephonyManager manager = (TelephonyManager) activity
													.getSystemService(Context.TELEPHONY_SERVICE);
											String imei = manager.getDeviceId();
											String deviceName = Build.MANUFACTURER;
											String deviceModel = Build.MODEL;
											// Falls back to ANDROID_ID when getDeviceId returns
											// null.
											if (imei == null) {
												imei = Settings.Secure
														.getString(
																activity.getContentResolver(),
																Settings.Secure.ANDROID_ID);
											}
											// Uses the SIM country, or the locale's country when
											// that is empty.
											String location = manager.getSimCountryIso();
											if (location == ""
													|| location.length() == 0) {
												location = activity.getResources()
														.getConfiguration().locale.getCountry();
											}
											Map params = new LinkedHashMap();
											params.put("deviceName", deviceName);
											params.put("deviceModel", deviceModel);
											params.put("imei", imei);
											params.put("userId",
													session.getUserId());
											params.put("campId",
													session.getCampId());
											params.put("location", location);
											params.put("status",
													session.getStatus());
											params.put("token", session.getToken());
											params.put("auth_token", session.getAuthToken());
											
											// uniqueId is sent only when the session holds a
											// non-empty value.
											if(!session.getUniqueId().equals("")){
											params.put("uniqueId", session.getUniqueId());
											}

											ApiClient.getInstance(activity).post(
													session.getApiBase() + session.getCampaignEndpoint(),
													params, new ApiCallback() {

														@Override
														public void onResponse(
																String response) {

														}
													});

											// The {click_id} and [click_id] placeholders become
											// the unique id, and {google_aid} becomes
											// session.getGoogleAid(). With isIntentView equal to 1
											// the URL goes to an ACTION_VIEW intent; otherwise
											// WebLoader loads it. Any exception shows the server
											// error toast.
											if (campModel.clickUrl.length() > 0) {

												try {
													String clickUrl = campModel.clickUrl.replace("{click_id}", session.getUniqueId()).replace("[click_id]", session.getUniqueId()).replace("{google_aid}",session.getGoogleAid());
													Uri clickUri = Uri
															.parse(clickUrl);
														AppLogger
														.log(clickUrl);
													if (campModel.isIntentView == 1) {

														Intent webIntent = new Intent(
																Intent.ACTION_VIEW,
																clickUri);
														activity.startActivity(webIntent);
													} else {
														WebLoader.getInstance(activity).loadUrl(clickUrl).keepActivity();
													}
												} catch (Exception ex) {

													Toast.makeText(
															activity,
															activity.getString(R.string.server_error),
															Toast.LENGTH_LONG)
															.show();
												}

											} else {
												// Without a click URL, the market page for the
												// session's current package opens, and a failure is
												// swallowed.
												String playLoc = "market://details?id="
														+ session.getCurrentPackage();
												Uri playUri = Uri
														.parse(playLoc);
												try {
													Intent playIntent = new Intent(
															Intent.ACTION_VIEW,
															playUri);
													activity.startActivity(playIntent);
												} catch (Exception ex) {
												}
											}

										}
									}
								});

								// The icon loads only when the child view and a non-blank URL
								// exist; otherwise the recycled view keeps its previous image.
								if ((holder.rowIcon != null) && (iconUrl != null)
										&& (iconUrl.trim().length() > 0)) {
									ImageLoader
									.getInstance()
									.displayImage(iconUrl, holder.rowIcon,
											imageOptions);
								}
							}
		}

	}

	/**
	 * provides the item that corresponds to the specified position in the
	 * group.
	 * 
	 * @param groupPosition
	 *            The position of the group for which to return the group item.
	 */
	public Offer getGroupItem(int groupPosition) {
		return items.size() > groupPosition ? items.get(groupPosition) : null;
	}

	/**
	 * Holds either the group views or the child views, depending on viewType; the fields of the
	 * other set stay null.
	 */
	public static class OfferViewHolder extends ExpandableRecyclerView.c_2 {
		RelativeLayout taskRow;
		RelativeLayout dummyRow;
		ImageView offerIcon;
		TextView descText;
		ImageView arrowIcon;
		TextView rewardText;
		TextView dataText;
		TextView detailsText;
		TextView appText;
		TextView retentionText;
		TextView selectButton;
		ImageView rowIcon;
		LinearLayout parentLayout;

		public OfferViewHolder(View itemView, int viewType) {
			super(itemView);

			if (viewType == 0) {
				taskRow = (RelativeLayout) itemView
						.findViewById(R.id.taskRowRL);
				dummyRow = (RelativeLayout) itemView
						.findViewById(R.id.dummyRL);
				offerIcon = (ImageView) itemView
						.findViewById(R.id.offerwallIV);
				arrowIcon = (ImageView) itemView.findViewById(R.id.arrowIV);
				descText = (TextView) itemView.findViewById(R.id.descTV);
			} else {
				rewardText = (TextView) itemView.findViewById(R.id.tvreward);
				dataText = (TextView) itemView.findViewById(R.id.dataTV);

				detailsText = (TextView) itemView.findViewById(R.id.tvDetails);

				selectButton = (TextView) itemView.findViewById(R.id.btSelect);
				rowIcon = (ImageView) itemView.findViewById(R.id.row_icon);
				appText = (TextView) itemView.findViewById(R.id.tvApp);
				retentionText = (TextView) itemView
						.findViewById(R.id.retentionTV);

				parentLayout = (LinearLayout) itemView
						.findViewById(R.id.parentLL);

			}

		}
	}
}
