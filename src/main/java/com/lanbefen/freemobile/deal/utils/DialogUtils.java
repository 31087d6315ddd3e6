/*
 * Static helpers that build and show CampaignDialog pop-ups on an Activity context. Most of them
 * inflate the custom_alert layout into the dialog's content_frame, hide its second label and both
 * edit fields, and use the first label as the message area. The report dialog sends its data
 * through ApiClient, and the server's reply is shown through the message, session-expired or
 * no-connection dialogs defined here. showVerifyDialog stores the context, a new UserSession and
 * the controller in static fields. onVerified later reads those fields to resume the controller's
 * pending action, or to refresh the app when no controller was given. Every show method except
 * showLogoutDialog does nothing when the context is null or its Activity is finishing.
 */
package com.lanbefen.freemobile.deal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.digits.sdk.android.DigitsAuthButton;
import com.digits.sdk.android.av;
import com.lanbefen.freemobile.deal.LoginActivity;
import com.lanbefen.freemobile.deal.MainFragmentActivity;
import com.lanbefen.freemobile.deal.MyApplication;
import com.lanbefen.freemobile.deal.R;
import com.lanbefen.freemobile.deal.RechargePayoutController;
import com.lanbefen.freemobile.deal.tasks.AppRefresher;
import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.view.CampaignDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class DialogUtils {

	/**
	 * Set only by showVerifyDialog. onVerified uses it for the refresh when no controller is
	 * stored, and it keeps a reference to that Activity after the dialog closes.
	 */
	private static Context context;
	/**
	 * Session created by the last showVerifyDialog call. onVerified writes the verified phone
	 * number and id into it, so it must not be null when onVerified runs.
	 */
	private static UserSession session;
	/**
	 * Controller passed to the last showVerifyDialog call, which may be null. When it is null,
	 * onVerified refreshes the app instead of resuming an action.
	 */
	private static RechargePayoutController handler;

	/**
	 * Builds the offer layout in code instead of inflating a layout. Returns the shown dialog, or
	 * null when nothing was shown. The caller's listener is attached only to the OK button, and
	 * nothing in this method dismisses the dialog when OK is tapped.
	 */
	public static CampaignDialog showOfferDialog(Context context, String appName, String mojo,
												 View.OnClickListener onClickListener) {

		CampaignDialog dialog = null;
		// The context must be an Activity. Any other Context type throws ClassCastException on
		// this cast.
		if (context != null && !((Activity) context).isFinishing()) {
			// widthRatio is a static field, so the 0.8 value stays set after this call returns.
			CampaignDialog.widthRatio = 0.8f;
			dialog = new CampaignDialog(context, -2.0f, R.color.white, false);
			dialog.setCancelable(true);
			dialog.setupWindow();

			// getDimension returns pixels as a float and the cast truncates it, so 20.6 becomes
			// 20. The same value is used for the padding and for every bottom margin below.
			int dp20 = (int) context.getResources().getDimension(R.dimen.abc_text_size_title_material_toolbar);

			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setGravity(Gravity.RIGHT);
			linearLayout.setPadding(dp20, dp20, dp20, dp20);

			((LinearLayout) dialog.findViewById(R.id.content_frame)).addView(linearLayout,
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

			TextView textView1 = new TextView(context);
			textView1.setText("Offer");
			textView1.setTextColor(Color.BLACK);
			textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0,0,0,dp20);

			TextView textView2 = new TextView(context);
			// The arguments fill the placeholders in order: mojo first, then appName. For example,
			// "50 MB" and "Maps" give "We will give you 50 MB of mobile data back for using Maps
			// app on 2G/3G/4G."
			textView2.setText(String.format("We will give you %s of mobile data back for using %s app on 2G/3G/4G.", mojo, appName));
			textView2.setTextColor(context.getResources().getColor(R.color.blue_shade3));
			textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
			LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams1.setMargins(0,0,0,dp20);

			TextView textView3 = new TextView(context);
			textView3.setText(String.format("Go ahead and use the %s app for 5 to 10 minutes and then come back to see how much free mobile data you got.", appName));
			textView3.setTextColor(context.getResources().getColor(R.color.gray_a));
			textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams2.setMargins(0, 0, 0, dp20);

			Button button = new Button(context);
			button.setText("OK");
			button.setTextColor(Color.DKGRAY);
			button.setEms(5);
			// Reads the theme's borderless selectable background. getResourceId returns 0 when the
			// theme lacks the attribute, and setBackgroundResource(0) then leaves the button with
			// no background.
			int[] attrArray = {R.attr.selectableItemBackgroundBorderless};
			TypedArray typedArray = context.obtainStyledAttributes(attrArray);
			int backgroundResource = typedArray.getResourceId(0, 0);
			// recycle must come after the read, because the TypedArray cannot be used once it is
			// returned.
			typedArray.recycle();
			button.setBackgroundResource(backgroundResource);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
			button.setOnClickListener(onClickListener);

			LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// Children stack in this order: title, offer text, instructions, button. The layout's
			// right gravity puts the wrap-content button at the right edge.
			linearLayout.addView(textView1, layoutParams);
			linearLayout.addView(textView2, layoutParams1);
			linearLayout.addView(textView3, layoutParams2);
			linearLayout.addView(button, layoutParams3);

			dialog.show();
		}
		return dialog;
	}

	/**
	 * Returns a list with the shown dialog at index 0, the OK button at index 1 and the hidden
	 * cancel button at index 2, or null when nothing was shown. OK gets no listener here, and the
	 * dialog is not cancelable, so the caller must attach a listener that dismisses it.
	 */
	public static ArrayList<Object> showInfoDialog(Context context, String text){
		if (context != null && !((Activity) context).isFinishing()) {
			final CampaignDialog dialog = new CampaignDialog(context, -2.0f, R.color.white, false);
			View content = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_alert, null);
			((LinearLayout)dialog.findViewById(R.id.content_frame)).addView(content);
			dialog.setCancelable(false);
			dialog.setTitle(context.getString(R.string.information));

			TextView messageTV = (TextView) dialog.findViewById(R.id.tvoldpass);
			// The text is parsed as HTML, so tags such as <b> render as formatting instead of
			// showing as characters.
			messageTV.setText(Html.fromHtml(text));
			messageTV.setGravity(Gravity.CENTER);
			((LinearLayout)(messageTV.getParent())).setGravity(Gravity.CENTER);

			((TextView) dialog.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
			((EditText) dialog.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
			((EditText) dialog.findViewById(R.id.etnewPass)).setVisibility(View.GONE);

			final Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
			btCancel.setVisibility(View.GONE);
			final Button btChange = (Button) dialog.findViewById(R.id.btChange);
			btChange.setText("   "+ context.getString(R.string.ok)+"   ");

			dialog.show();
			ArrayList<Object> objects = new ArrayList<Object>();
			objects.add(dialog);
			objects.add(btChange);
			objects.add(btCancel);
			return objects;
		}
		return null;
	}


	/**
	 * The dialog is not cancelable, and its only button logs the user out. It clears the saved
	 * login email and replaces the current Activity with LoginActivity.
	 */
	public static void showSessionExpiredDialog(final Context context) {

		if (context != null && !((Activity) context).isFinishing()) {

			final CampaignDialog dialog = new CampaignDialog(context, -2.0f, R.color.white, false);
			View content = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_alert, null);
			((LinearLayout)dialog.findViewById(R.id.content_frame)).addView(content);
			dialog.setCancelable(false);
			dialog.setTitle(context.getString(R.string.warning));

			// Views are looked up on the inflated content rather than on the dialog. They are the
			// same views, because the content was added to content_frame above.
			TextView messageTV = (TextView) content.findViewById(R.id.tvoldpass);
			messageTV.setText(context.getString(R.string.session_expired_msg));
			messageTV.setGravity(Gravity.CENTER);
			((LinearLayout)(messageTV.getParent())).setGravity(Gravity.CENTER);

			((TextView) content.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
			((EditText) content.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
			((EditText) content.findViewById(R.id.etnewPass)).setVisibility(View.GONE);

			final Button btCancel = (Button) content.findViewById(R.id.btCancel);
			btCancel.setVisibility(View.GONE);
			final Button btChange = (Button) content.findViewById(R.id.btChange);
			btChange.setText("   "+ context.getString(R.string.ok)+"   ");
			btChange.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// commit writes synchronously, so the cleared email is stored before
					// LoginActivity is started.
					SharedPreferences.Editor  editor = context.getSharedPreferences("Login", context.MODE_PRIVATE).edit();
					editor.putString("email", "");
					editor.commit();

					Intent i = new Intent(context, LoginActivity.class);
					// The current Activity is finished right after the login screen starts, so
					// Back does not return to it.
					context.startActivity(i);
					((Activity) context).finish();

					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	/**
	 * Shows the verification prompt. It also saves the context, a new session and the controller
	 * in static fields that onVerified reads when the Digits callback reports success.
	 */
	public static void showVerifyDialog(final Context context, final RechargePayoutController controller, String message){

		if (context != null && !((Activity) context).isFinishing()) {

			final UserSession session = new UserSession(context);
			final CampaignDialog dialog = new CampaignDialog(context, -2.0f, R.color.white, false);
			View content = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_alert, null);
			((LinearLayout) dialog.findViewById(R.id.content_frame)).addView(content);
			dialog.setCancelable(false);
			dialog.setTitle(context.getString(R.string.information));

			TextView messageTV = (TextView) dialog.findViewById(R.id.tvoldpass);
			messageTV.setText(message);
			messageTV.setGravity(Gravity.CENTER);
			((LinearLayout)(messageTV.getParent())).setGravity(Gravity.CENTER);
			((android.widget.TextView) dialog.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
			((android.widget.EditText) dialog.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
			((android.widget.EditText) dialog.findViewById(R.id.etnewPass)).setVisibility(View.GONE);

			// These static fields are overwritten on every call, so onVerified always acts on the
			// most recent prompt's context, session and controller.
			DialogUtils.session = session;
			DialogUtils.context = context;
			DialogUtils.handler = controller;

			final DigitsAuthButton digitsButton = (DigitsAuthButton) dialog.findViewById(R.id.digit_auth_button);
			// getApplicationContext must return a MyApplication; otherwise this cast throws
			// ClassCastException.
			digitsButton.setCallback(((MyApplication)context.getApplicationContext()).getDigitsCallback());

			final Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
			btCancel.setText(" "+ context.getString(R.string.cancel)+" ");
			btCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// With no controller to resume, cancelling also closes the Activity that
					// showed the prompt.
					if(controller == null){
						((Activity) context).finish();
					}
				}
			});

			final Button btChange = (Button) dialog.findViewById(R.id.btChange);
			btChange.setText(" "+ context.getString(R.string.verify)+" ");
			btChange.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Dismisses the prompt first, then starts the auth flow by clicking the auth
					// button in code. The outcome goes to the callback set on that button.
					digitsButton.performClick();
				}
			});

			dialog.show();
		}
	}


	/**
	 * isInfo only chooses the title, information or warning. The single OK button just dismisses
	 * the dialog.
	 */
	public static void showMessageDialog(Context context, String text, boolean isInfo){
		if (context != null && !((Activity) context).isFinishing()) {
			final CampaignDialog dialog = new CampaignDialog(context, -2.0f, R.color.white, false);
			View content = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_alert, null);
			((LinearLayout)dialog.findViewById(R.id.content_frame)).addView(content);
			dialog.setCancelable(false);
			if(isInfo){
				dialog.setTitle(context.getString(R.string.information));
			}else {
				dialog.setTitle(context.getString(R.string.warning));
			}

			TextView messageTV = (TextView) dialog.findViewById(R.id.tvoldpass);
			messageTV.setText(text);
			messageTV.setGravity(Gravity.CENTER);
			((LinearLayout)(messageTV.getParent())).setGravity(Gravity.CENTER);

			((TextView) dialog.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
			((EditText) dialog.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
			((EditText) dialog.findViewById(R.id.etnewPass)).setVisibility(View.GONE);

			final Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
			btCancel.setVisibility(View.GONE);
			final Button btChange = (Button) dialog.findViewById(R.id.btChange);
			btChange.setText("   "+ context.getString(R.string.ok)+"   ");
			btChange.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Reads the keys app_name, mojo, date and id from data. A mojo report also sends missing_date
	 * and missing_time, and adds app_ever and app_before to data before sending.
	 */
	public static void showReportDialog(final Context context, final LinkedHashMap<String, String> data, final boolean isMissingRecharge){

		if (context != null && !((Activity) context).isFinishing()) {
			final UserSession session = new UserSession(context);
			final CampaignDialog dialog = new CampaignDialog(context, 0.65f, R.color.white, false);
			View content = ((Activity) context).getLayoutInflater().inflate(R.layout.report_frag, null);
			((LinearLayout) dialog.findViewById(R.id.content_frame)).addView(content);
			dialog.setCancelable(true);
			dialog.setTitle(context.getString(R.string.report));
			dialog.setupWindow();


			TextView reportTitle = (TextView) dialog.findViewById(R.id.reportTitle);
			TextView reportDesc = (TextView) dialog.findViewById(R.id.report_desc);
			TextView cancelTV = (TextView) dialog.findViewById(R.id.cancelTV);
			TextView reportTV = (TextView) dialog.findViewById(R.id.reportTV);
			TextView nameTV = (TextView) dialog.findViewById(R.id.nameTV);
			TextView mojoTV = (TextView) dialog.findViewById(R.id.mojoTV);
			TextView dateTV = (TextView) dialog.findViewById(R.id.dateTV);

			final ToggleButton deviceDownloadedTB = (ToggleButton) dialog.findViewById(R.id.deviceDownloadedTB);
			final ToggleButton mojoDownloadTB = (ToggleButton) dialog.findViewById(R.id.mojoDownloadTB);

			TableRow deviceTR = (TableRow) dialog.findViewById(R.id.deviceTR);
			TableRow mojoTR = (TableRow) dialog.findViewById(R.id.mojoTR);

			// For a missing recharge, both toggle rows are hidden and the app_name value is
			// labelled as a phone number. The description text is set only in this branch; the
			// other branch keeps the layout's own text.
			if(isMissingRecharge){

				deviceTR.setVisibility(View.GONE);
				mojoTR.setVisibility(View.GONE);

				reportTitle.setText(R.string.missing_recharge);
				nameTV.setText(context.getString(R.string.ph_num)+" :  " +data.get("app_name"));
				// Html.fromHtml returns a Spanned. Joining it to a String keeps only its plain
				// text, so any formatting from the markup is dropped here.
				mojoTV.setText(context.getString(R.string.amount)+" :  "+ Html.fromHtml(data.get("mojo")));
				dateTV.setText(context.getString(R.string.date)+" :  "+data.get("date"));
				reportDesc.setText(R.string.report_recharge_msg);

			}else {

				deviceTR.setVisibility(View.VISIBLE);
				mojoTR.setVisibility(View.VISIBLE);

				reportTitle.setText(R.string.missing_mojo);
				nameTV.setText(context.getString(R.string.name) + " :  " +data.get("app_name"));
				mojoTV.setText(context.getString(R.string.mojos) + " :  "+ Html.fromHtml(data.get("mojo")));
				dateTV.setText(context.getString(R.string.date) + " :  "+data.get("date"));
			}

			cancelTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			reportTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if(isMissingRecharge){
						sendRechargeReport(context, session, data.get("id"));
					}else {
						// These puts change the caller's map, so the caller sees app_ever and
						// app_before after the click. A checked toggle is sent as "1" and an
						// unchecked one as "0".
						data.put("app_ever", deviceDownloadedTB.isChecked() ? "1" : "0");
						data.put("app_before", mojoDownloadTB.isChecked() ? "1" : "0");
						sendMojoReport(context, session, data);
					}
					// The dialog closes as soon as the request starts. The result arrives later as
					// a separate dialog from the API callback.
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Precondition: showVerifyDialog must have run first, because session is dereferenced without
	 * a null check.
	 */
	public static void onVerified(av result, final String number){

		result.e();
		// A null or all-whitespace number leaves the stored phone number unchanged.
		if(number != null && number.trim().length()>0){
			session.setPhoneNumber(number);
		}
		// Concatenating with an empty string turns the e() result into a String for setDigitsId.
		session.setDigitsId(""+result.e());

		if(handler != null){

			// Resume the action that was waiting for verification
			if (handler.getClass() == RechargePayoutController.class) {
				RechargePayoutController controller = handler;
				// pendingAction codes: 1 recharge, 2 payout, 3 gift card; any other value does
				// nothing. Actions 2 and 3 are skipped while selectedPlan is null.
				if(controller.pendingAction == 1) {
					controller.submitRecharge();
				}else if(controller.pendingAction == 2){
					if(controller.selectedPlan != null) {
						controller.processPayout(controller.selectedPlan);
					}

				}else if(controller.pendingAction == 3){
					if(controller.selectedPlan != null) {
						controller.payWithGiftcard(controller.selectedPlan);
					}
				}
			}

		}else {
			// Refreshes using the context saved by the last showVerifyDialog call.
			new AppRefresher().refresh(context);
		}
	}


	// ERROR DIALOG
	public static void showNoInternetDialog(final Context context) {

		// Not cancelable. Its OK button finishes the calling Activity and then dismisses the
		// dialog.
		if(context != null && !((Activity) context).isFinishing()) {

			final CampaignDialog dialog = new CampaignDialog(context, -2.0f, R.color.white, false);
			View content = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_alert, null);
			((LinearLayout)dialog.findViewById(R.id.content_frame)).addView(content);
			dialog.setCancelable(false);
			dialog.setTitle(context.getString(R.string.warning));

			TextView messageTV = (TextView) dialog.findViewById(R.id.tvoldpass);
			messageTV.setText(context.getString(R.string.internet_connection_msg));
			messageTV.setGravity(Gravity.CENTER);
			((LinearLayout)(messageTV.getParent())).setGravity(Gravity.CENTER);

			((TextView) dialog.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
			((EditText) dialog.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
			((EditText) dialog.findViewById(R.id.etnewPass)).setVisibility(View.GONE);

			final Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
			btCancel.setVisibility(View.GONE);
			final Button btChange = (Button) dialog.findViewById(R.id.btChange);
			btChange.setText("   "+ context.getString(R.string.ok)+"   ");
			btChange.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					((Activity) context).finish();
					dialog.dismiss();
				}
			});

			dialog.show();

		}
	}


	/*********************************************************************************************
	 ************************************* API Call **********************************************
	 *********************************************************************************************/

	private static void sendRechargeReport(final Context context, UserSession session, String id){

		((MainFragmentActivity)context).showProgressDialog();
		// The context must be a MainFragmentActivity. The progress dialog shown above stays up
		// until onResponse hides it after handling the reply. LinkedHashMap keeps the parameters
		// in insertion order.
		Map<String, String> postParams = new LinkedHashMap<>();
		postParams.put("userId", session.getUserId());
		postParams.put("token", session.getToken());
		postParams.put("auth_token", session.getAuthToken());
		postParams.put("id", id);

		// The URL is the session's base URL followed directly by the endpoint, with no separator
		// added.
		ApiClient.getInstance(context).post(session.getBaseUrl() + session.getReportRechargeEndpoint(),
				postParams, new ApiCallback() {
					@Override
					public void onResponse(String response) {
						if (context != null) {

							AppLogger.log(response);
							if (response != null) {
								try {
									JSONObject jObj = new JSONObject(response);
									// A missing status or non-JSON reply throws into the catch,
									// which shows the no-connection dialog; the progress dialog is
									// still hidden below.
									final String result = jObj.getString("status");

									// Status "2" opens the session-expired dialog. Any other
									// status shows the server's message as information. For
									// example, {"status":"0","message":"x"} shows "x", and
									// optString gives "" when there is no message.
									if (result.equals("1")) {

										showMessageDialog(context, jObj.optString("message"), true);

									} else if (result.equals("2")){
										showSessionExpiredDialog(context);
									}else {
										showMessageDialog(context, jObj.optString("message"), true);
									}

								} catch (Exception ex) {
									showNoInternetDialog(context);
								}
							}else {
								// A null response is handled the same way as a parse failure: the
								// no-connection dialog is shown.
								showNoInternetDialog(context);
							}
							((MainFragmentActivity)context).hideProgressDialog();
						}
					}
				});
	}

	/**
	 * Copies the report fields from data into the request. A key missing from data is put into the
	 * request as a null value.
	 */
	private static void sendMojoReport(final Context context, UserSession session, LinkedHashMap<String, String> data){

		((MainFragmentActivity)context).showProgressDialog();
		Map<String, String> postParams = new LinkedHashMap<>();
		postParams.put("userId", session.getUserId());
		postParams.put("token", session.getToken());
		postParams.put("auth_token", session.getAuthToken());
		postParams.put("id", data.get("id"));
		postParams.put("app_name", data.get("app_name"));
		postParams.put("mojo", data.get("mojo"));
		postParams.put("missing_date", data.get("missing_date"));
		postParams.put("missing_time", data.get("missing_time"));
		postParams.put("app_ever", data.get("app_ever"));
		postParams.put("app_before", data.get("app_before"));


	// The reply is handled exactly as in sendRechargeReport: a status and optional message, then
	// the matching dialog, then the progress dialog is hidden.
	ApiClient.getInstance(context).post(session.getBaseUrl() + session.getReportMojoEndpoint(),
			postParams, new ApiCallback() {
				@Override
				public void onResponse(String response) {
					if (context != null) {

						AppLogger.log(response);
						if (response != null) {
							try {
								JSONObject jObj = new JSONObject(response);
								final String result = jObj.getString("status");

								if (result.equals("1")) {

									showMessageDialog(context, jObj.optString("message"), true);

								} else if (result.equals("2")){
									showSessionExpiredDialog(context);
								}else {
									showMessageDialog(context, jObj.optString("message"), true);
								}

							} catch (Exception ex) {
								showNoInternetDialog(context);
							}
						}else {
							showNoInternetDialog(context);
						}
						((MainFragmentActivity)context).hideProgressDialog();
					}
				}
			});
	}

	/**
	 * Unlike the other show methods, this one does not check the context, so the caller must pass
	 * a live Activity. OK logs out the same way the session-expired dialog does; Cancel only
	 * dismisses.
	 */
	public static void showLogoutDialog(final Context context) {
		final CampaignDialog dialog = new CampaignDialog(context, -2.0f, R.color.white, false);
		View content = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_alert, null);
		((LinearLayout)dialog.findViewById(R.id.content_frame)).addView(content);
		dialog.setTitle(context.getString(R.string.warning));
		((android.widget.TextView) dialog.findViewById(R.id.tvnewpass)).setVisibility(View.GONE);
		((android.widget.TextView) dialog.findViewById(R.id.tvoldpass)).setText(context.getString(R.string.want_logout_msg));
		((EditText) dialog.findViewById(R.id.etoldPass)).setVisibility(View.GONE);
		((EditText) dialog.findViewById(R.id.etnewPass)).setVisibility(View.GONE);
		Button btChange = (Button) dialog.findViewById(R.id.btChange);
		Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
		btCancel.setText(context.getString(R.string.cancel));
		btChange.setText("  "+context.getString(R.string.ok)+"  ");
		btChange.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Clearing the stored email and then starting LoginActivity matches the
				// session-expired logout.
				SharedPreferences.Editor editor = context.getSharedPreferences("Login", context.MODE_PRIVATE).edit();
				editor.putString("email", "");
				editor.commit();

				Intent i = new Intent(context, LoginActivity.class);
				context.startActivity(i);
				((Activity) context).finish();
				dialog.dismiss();
			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			   dialog.dismiss();
			}
		});
		dialog.show();

	}
}
