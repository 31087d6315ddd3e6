/*
 * Displays one campaign passed in through the public campaign field and lets the user start its
 * task. onCreateView wires the views and then does one of three things: backs out when there is no
 * campaign, fetches the details by key when the campaign has showDetails and an empty id, or
 * renders directly. loadCampaign swaps in the parsed campaign and then renders. Starting a task
 * writes the task state into UserSession, posts a click record, opens the click link or the store
 * page, and starts the background service. The Open label appears whenever the session's started
 * task matches this campaign's id.
 */
package com.lanbefen.freemobile.deal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.services.ServiceUtils;
import com.lanbefen.freemobile.deal.utils.AnimationUtils2;
import com.lanbefen.freemobile.deal.utils.AppLogger;
import com.lanbefen.freemobile.deal.utils.CampaignModel;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.ResponseParser;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.lanbefen.freemobile.deal.utils.WebLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows one campaign (app task) handed over through the public field and starts its task. A
 * campaign with showDetails and no campaignId is first loaded from the server by its
 * campaignKey.
 */
public class NavigationTarget extends CleanupFragment {

	/**
	 * Must be set before the fragment is shown. If it is still null when the view is created, a
	 * message is shown and the screen backs out.
	 */
	public CampaignModel campaign;

	private UserSession session;
	private ImageView iconImage;
	private TextView nameText, descText, rewardText, retentionText;
	private Button startButton;
	/**
	 * The logo serves as both the loading and the failure image, so the icon slot is never blank
	 * while a load runs or after one fails.
	 */
	private DisplayImageOptions imageOptions;

	@Override
	public void cleanup() {
		// The progress dialog may belong to a detail load still in flight. The try swallows a
		// missing activity or one of another type.
		try {
			((MainFragmentActivity) getActivity()).hideProgressDialog();
		} catch (Exception ignored) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.navigation_target, null);
		session = new UserSession(getActivity());
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_logo)
				.showImageOnFail(R.drawable.ic_logo)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();

		iconImage = (ImageView) v.findViewById(R.id.navIconIV);
		nameText = (TextView) v.findViewById(R.id.navAppNameTV);
		descText = (TextView) v.findViewById(R.id.navDescTV);
		rewardText = (TextView) v.findViewById(R.id.navRewardTV);
		retentionText = (TextView) v.findViewById(R.id.navRetentionTV);
		startButton = (Button) v.findViewById(R.id.navStartBtn);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startTask();
			}
		});

		if (campaign == null) {
			AnimationUtils2.showMessage(getActivity(), v, "Please try again.");
			getActivity().onBackPressed();
		} else if (campaign.showDetails && campaign.campaignId.length() == 0) {
			// The button stays hidden until the details arrive, so a task cannot be started from a
			// campaign that holds only its key.
			startButton.setVisibility(View.GONE);
			loadCampaign();
		} else {
			showCampaign();
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).hideMainViews();
		getActivity().setTitle("Task");
	}

	/**
	 * The campaign's id, or its key for campaigns that carry only the key (free data, ongoing).
	 */
	private String getCampaignId() {
		// campaignId must be non-null. An empty id falls back to the key, e.g. id "" with key
		// "abc" gives "abc". Both the session's campId and the started-task check use this value.
		return campaign.campaignId.length() > 0 ? campaign.campaignId : campaign.campaignKey;
	}

	private void showCampaign() {
		nameText.setText(campaign.appName);
		// A null description becomes empty text. Whitespace is trimmed before the HTML is parsed.
		descText.setText(Html.fromHtml(campaign.description == null ? "" : campaign.description.trim()));
		// coin icon when no currency label is set, as in the offers list
		if (session.getCurrency().equalsIgnoreCase("mojo") || session.getCurrency().equals("")) {
			rewardText.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.menu_coin), null, null, null);
			rewardText.setText(campaign.reward);
		} else {
			// Otherwise the currency label is put in front of the reward and the pair is rendered
			// as HTML, e.g. currency "Rs" and reward "10" show "Rs 10".
			rewardText.setText(Html.fromHtml(session.getCurrency() + " " + campaign.reward));
		}
		if (campaign.hasRetention) {
			retentionText.setVisibility(View.VISIBLE);
			retentionText.setText(campaign.retentionText);
		} else {
			retentionText.setVisibility(View.GONE);
		}
		// Without a non-blank URL no load starts, so the icon view keeps what the layout gives it.
		if (campaign.imageUrl != null && campaign.imageUrl.trim().length() > 0) {
			ImageLoader.getInstance().displayImage(campaign.imageUrl, iconImage, imageOptions);
		}
		// A task already started for this campaign shows the open label.
		if ("start".equals(session.getStatus()) && session.getCampId().equals(getCampaignId())) {
			startButton.setText(getString(R.string.open));
		} else {
			// buttonText must be non-null. An empty value falls back to the default start label.
			startButton.setText(campaign.buttonText.length() > 0 ? campaign.buttonText : getString(R.string.start));
		}
		// Made visible here because onCreateView hid it while the details were fetched.
		startButton.setVisibility(View.VISIBLE);
	}

	private void loadCampaign() {
		((MainFragmentActivity) getActivity()).showProgressDialog();
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("userId", session.getUserId());
		params.put("token", session.getToken());
		params.put("auth_token", session.getAuthToken());
		// Fetched by key, because the campaign has no id yet, e.g. key "abc" posts campId=abc.
		params.put("campId", campaign.campaignKey);

		ApiClient.getInstance(getActivity()).post(session.getBaseUrl() + session.getCampaignDetailsPath(),
				params, new ApiCallback() {
			@Override
			public void onResponse(String response) {
				// A reply that arrives after the fragment has detached is ignored.
				if (getActivity() != null) {
					((MainFragmentActivity) getActivity()).hideProgressDialog();
					if (response == null) {
						DialogUtils.showNoInternetDialog(getActivity());
						return;
					}
					try {
						JSONObject json = new JSONObject(response);
						// getString throws when status is missing, which lands in the catch below
						// and shows the server-error toast.
						String status = json.getString("status");
						if (status.equals("1")) {
							// the reply has the offers list's keys; the key it was asked by stays
							String key = campaign.campaignKey;
							// The campaign field is replaced by the parsed object. The requesting
							// key and the showDetails flag set just below are the only values
							// carried over from the old one.
							campaign = new ResponseParser().readCampaign(json.getJSONObject("campaign"));
							campaign.campaignKey = key;
							campaign.showDetails = true;
							showCampaign();
						} else if (status.equals("2")) {
							DialogUtils.showSessionExpiredDialog(getActivity());
						} else {
							// A failure reply shows the server's own message, or empty text when
							// the reply has none.
							DialogUtils.showMessageDialog(getActivity(), json.optString("message"), true);
						}
					} catch (Exception ex) {
						// Malformed JSON or a missing campaign object ends here. The start button
						// then stays hidden.
						AppLogger.logError(ex.getMessage());
						Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Records the click, writes the task to the session, opens the click URL (or the store page)
	 * and starts MyService, which reports the reward once the app is installed and opened.
	 */
	private void startTask() {
		Activity activity = getActivity();
		// A pending task blocks starting a different package; the same package may be reopened.
		if (session.hasPendingTask() && !TextUtils.equals(campaign.packageName, session.getCurrentPackage())) {
			// e.g. a pending task for package a.b blocks a campaign for c.d here, and the session
			// is left untouched.
			Toast.makeText(activity, getString(R.string.complete_current_task), Toast.LENGTH_LONG).show();
			return;
		}
		String campId = getCampaignId();

		// Same format as the offers list: userId-campaignId-currentMillis-clone number.
		session.setUniqueId(session.getUserId() + "-" + campId + "-" + System.currentTimeMillis()
				+ "-" + getString(R.string.mojo_clone_number));
		// These session fields describe the single running task. All of them are written before
		// ServiceUtils starts the service at the end.
		session.setCurrentPackage(campaign.packageName);
		session.setCampId(campId);
		// A blank or unparsable reward is stored as 0, e.g. " 12.5 " is stored as 12.5 and "ten"
		// as 0.
		float reward = 0;
		try {
			reward = Float.parseFloat(campaign.reward.trim());
		} catch (Exception ex) {
		}
		session.setPayout(reward);
		session.setPendingCount(campaign.timeOpenedApp);
		session.setStatus("start");
		session.setProcessing(true);
		session.setRunning(true);

		// Posted only after status and campId are set, because the click record reads both back
		// from the session.
		recordClick(activity);

		// Read back from the session, so the id put into the link is the same one sent with the
		// click record.
		String uniqueId = session.getUniqueId();
		// A task reopened from the ongoing list carries its click URL as clientTrackingUrl.
		String url = campaign.clickUrl.length() > 0 ? campaign.clickUrl : campaign.clientTrackingUrl;
		try {
			if (url.length() > 0) {
				// Both placeholder spellings take the unique id, and {google_aid} takes the
				// session's ad id. A link without placeholders is used unchanged.
				String clickUrl = url.replace("{click_id}", uniqueId)
						.replace("[click_id]", uniqueId).replace("{google_aid}", session.getGoogleAid());
				AppLogger.log(clickUrl);
				// An isIntentView of 1 hands the link to whatever app views it. Any other value
				// loads the link through WebLoader.
				if (campaign.isIntentView == 1) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
				} else {
					WebLoader.getInstance(activity).loadUrl(clickUrl).keepActivity();
				}
			} else {
				// With no link at all, the store listing for the campaign's package is opened.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + campaign.packageName)));
			}
		} catch (Exception ex) {
			// A null link or no app to open it lands here. The task state stays written and the
			// service below still starts.
			Toast.makeText(activity, getString(R.string.server_error), Toast.LENGTH_LONG).show();
		}

		ServiceUtils.startServices(activity);
		// Switches to the same Open label that showCampaign shows for a task already started.
		startButton.setText(getString(R.string.open));
	}

	/**
	 * The offers list's click post: device, user, campaign, location and status; the reply is
	 * not read.
	 */
	private void recordClick(Activity activity) {
		TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
		// getDeviceId may be refused for lack of permission. The secure Android id is then sent
		// instead.
		try {
			imei = manager.getDeviceId();
		} catch (SecurityException ex) {
		}
		if (imei == null) {
			imei = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// The SIM's country is tried first, then the locale's country when the SIM gives none.
		String location = manager.getSimCountryIso();
		if (location == null || location.length() == 0) {
			location = activity.getResources().getConfiguration().locale.getCountry();
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("deviceName", Build.MANUFACTURER);
		params.put("deviceModel", Build.MODEL);
		params.put("imei", imei);
		params.put("userId", session.getUserId());
		params.put("campId", session.getCampId());
		params.put("location", location);
		params.put("status", session.getStatus());
		params.put("token", session.getToken());
		params.put("auth_token", session.getAuthToken());
		// Sent only when set. startTask always sets the unique id before calling this method.
		if (!session.getUniqueId().equals("")) {
			params.put("uniqueId", session.getUniqueId());
		}
		// Goes to the API base plus the campaign endpoint, a different base from the one the
		// detail load uses.
		ApiClient.getInstance(activity).post(session.getApiBase() + session.getCampaignEndpoint(),
				params, new ApiCallback() {
			@Override
			public void onResponse(String response) {
			}
		});
	}
}
