/*
 * Runs the settings screen. From it the user edits name and age in place, views and replaces the
 * profile picture, changes or resets the password, toggles secure mode, sets a PayPal email and
 * adds a referral code. Most actions build the shared params map and then call a request method.
 * That method posts the map to the session's base URL plus an endpoint path. Its callback reads
 * the JSON reply, writes values into UserSession and calls refreshViews to copy session values
 * back into the views. onCreateView must run first because it sets prefs and mainActivity, which
 * every other method uses.
 */
package com.lanbefen.freemobile.deal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.utils.AnimationUtils2;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.KeyboardUtils;
import com.lanbefen.freemobile.deal.utils.ResponseParser;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.lanbefen.freemobile.deal.view.CampaignDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends CleanupFragment implements OnClickListener {

	/**
	 * Each inline editor pairs with a label (nameTV, ageTV), and only one of the pair is visible
	 * at a time. finishEditing and onClick use the editor's visibility to tell whether that field
	 * is being edited.
	 */
	private EditText nameET, ageET;
	private TextView nameTV, ageTV, emailTV, phoneNumTV, dataUsageTV, countryTV;
	private ImageView userIV;
	/**
	 * Session store for stored profile values, tokens and endpoint paths. onCreateView sets it,
	 * and the updateReferral callback replaces it with a new instance.
	 */
	private UserSession prefs;
	/**
	 * Request body shared between the dialog handlers and the request methods. Each request method
	 * posts whatever map was stored here last, so a caller assigns a fresh LinkedHashMap just
	 * before calling it. The insertion order is kept, for example userId, token, auth_token, then
	 * the field.
	 */
	private Map<String, String> params;
	/**
	 * Built in onViewCreated. refreshViews and showProfilePicture both use it, so the profile
	 * placeholder appears while an image loads and when loading fails.
	 */
	private DisplayImageOptions imageOptions;
	private MainFragmentActivity mainActivity;
	/**
	 * Set to true when a camera or gallery result comes back with RESULT_OK.
	 */
	private boolean imageChanged;

	/**
	 * Shows the progress dialog, uploads the bitmap and lets the callback react to the status.
	 * Status "2" opens the session-expired dialog, "0" shows the session's message in a dialog,
	 * and any other value refreshes the views.
	 */
	private void uploadPicture(final Bitmap bitmap) {
		mainActivity.showProgressDialog();
		final ApiCallback listener = new ApiCallback() {

			public void onResponse(String response) {
				// A null reply means the upload failed, and the callback shows a retry message
				// instead of parsing.
				if (response != null) {
					ResponseParser parser = new ResponseParser();
					// The reply can arrive after the fragment is detached. Then getActivity() is
					// null and parsing is skipped, but the progress dialog is still hidden below.
					if (getActivity() != null) {
						parser.parseStatus(response, getActivity());
						if (parser.status.equals("2"))
							DialogUtils.showSessionExpiredDialog(getActivity());
						else if (parser.status.equals("0"))
							DialogUtils.showMessageDialog(getActivity(),
									prefs.getMessage(), false);
						else
							refreshViews();
					}
				} else
					// unsuccessful. error
					try {
						// Any exception from showing this dialog is printed rather than thrown, so
						// the hideProgressDialog call below still runs.
						DialogUtils
								.showMessageDialog(
										getActivity(),
										"Upload was unsuccessful. Please try again.",
										true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				// Runs on both the null and non-null paths, which balances the showProgressDialog
				// call at the start of uploadPicture.
				mainActivity.hideProgressDialog();
			}
		};
		ApiClient.getInstance(getActivity()).uploadImage(bitmap, listener);

	}

	/**
	 * Sends an age change using the params that saveAge built. Only status "1" writes the new age
	 * into the session and refreshes the views.
	 */
	private void updateAge(final String age) {
		final ApiCallback listener = new ApiCallback() {

			public void onResponse(String response) {

				if (response != null) {
					// Starts from an empty object, so a reply that is not JSON leaves json empty.
					// optString then returns "" for both keys, so status matches neither "2" nor
					// "1" and only a toast with an empty message appears.
					JSONObject json = new JSONObject();
					try {
						json = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String status = json.optString("status");
					// The message is stored before branching because the toast below reads it back
					// from the session.
					prefs.setMessage(json.optString("message"));

					if (status.equals("2"))
						DialogUtils.showSessionExpiredDialog(getActivity());
					else {
						// Any status other than "1" or "2" leaves the stored age unchanged and
						// only shows the server's message.
						if (status.equals("1")) {
							prefs.setAge(age);
							refreshViews();
						}
						if (getActivity() != null)
							Toast.makeText(getActivity(), prefs.getMessage(),
									Toast.LENGTH_LONG).show();
					}
				} else
					try {
						DialogUtils.showNoInternetDialog(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		};
		// Posts to the update-profile endpoint. The params field must already hold the age request
		// built in saveAge.
		ApiClient.getInstance(getActivity()).post(
				prefs.getBaseUrl() + prefs.getUpdateProfileUrl(), params,
				listener);
	}

	/**
	 * Commits whichever inline editor is open, swaps it back to its label and hides the keyboard.
	 * Both checks run, so if both editors were visible, both fields are saved. onClick calls it
	 * before opening an editor, so at most one editor stays open.
	 */
	private void finishEditing() {
		if (ageET.getVisibility() == View.VISIBLE) {
			saveAge();
			AnimationUtils2.swapViews(ageET, ageTV);
			KeyboardUtils.hideKeyboard(getActivity());
		}
		if (nameET.getVisibility() == View.VISIBLE) {
			saveName();
			AnimationUtils2.swapViews(nameET, nameTV);
			KeyboardUtils.hideKeyboard(getActivity());
		}
	}

	private void updateName(final String name) {
		final ApiCallback listener = new ApiCallback() {

			public void onResponse(String response) {

				if (response != null) {
					JSONObject json = new JSONObject();
					try {
						json = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String status = json.optString("status");
					prefs.setMessage(json.optString("message"));

					if (status.equals("2"))
						DialogUtils.showSessionExpiredDialog(getActivity());
					else {
						if (status.equals("1")) {
							prefs.setName(name);
							refreshViews();
						}
						if (getActivity() != null)
							Toast.makeText(getActivity(), prefs.getMessage(),
									Toast.LENGTH_LONG).show();
					}
				} else
					try {
						DialogUtils.showNoInternetDialog(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		};
		ApiClient.getInstance(getActivity()).post(
				prefs.getBaseUrl() + prefs.getUpdateProfileUrl(), params,
				listener);
	}

	private void saveAge() {
		// The check runs on the untrimmed text, so input of only spaces passes it and is trimmed
		// to an empty string below.
		if (ageET.getText().toString().equals(""))
			Toast.makeText(getActivity(),
					getString(R.string.fields_compulsary_msg), Toast.LENGTH_LONG).show();
		else {
			String age = ageET.getText().toString().trim();
			// No request is sent when the trimmed text equals the stored age. For example, with
			// "25" stored, typing " 25 " trims to "25" and nothing is posted.
			if (!prefs.getAge().equals(age)) {
				params = new LinkedHashMap<String, String>();
				params.put("userId", prefs.getUserId());
				params.put("token", prefs.getToken());
				params.put("auth_token", prefs.getAuthToken());
				params.put("age", age);
				// updateAge reads this.params, so the map must be assigned above before this call.
				updateAge(age);
			}
		}
	}

	/**
	 * Posts PayPal details from params with a progress dialog showing. Status "2" opens the
	 * session-expired dialog. Any other status shows the session's message in an info dialog and,
	 * on "1" only, stores acc locally.
	 */
	private void updatePaypalAccount(final String acc) {
		mainActivity.showProgressDialog();
		ApiCallback listener = new ApiCallback() {

			public void onResponse(String response) {

				if (response == null)
					try {
						DialogUtils.showNoInternetDialog(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				else {
					ResponseParser parser = new ResponseParser();
					parser.parsePaypal(response, getActivity());

					if (parser.status.equals("2"))
						DialogUtils.showSessionExpiredDialog(getActivity());
					else {
						// From the indexes used in this class, showInfoDialog returns the dialog
						// at index 0, the OK button at 1 and the cancel button at 2.
						final ArrayList<Object> objs = DialogUtils
								.showInfoDialog(getActivity(),
										prefs.getMessage());
						final Dialog dialog = (Dialog) objs.get(0);
						Button okButton = (Button) objs.get(1);

						okButton.setOnClickListener(new OnClickListener() {

							public void onClick(View arg0) {
								dialog.dismiss();
							}
						});

						// The info dialog appears for every status except "2", but the account is
						// written to the session only on "1".
						if (parser.status.equals("1"))
							prefs.setPaypalAccount(acc);
					}
				}
				// Hides the progress dialog whether the reply was null or not.
				mainActivity.hideProgressDialog();
			}
		};

		ApiClient.getInstance(getActivity()).post(
				prefs.getBaseUrl() + prefs.getPaypalUrl(), params, listener);
	}

	/**
	 * Same flow as saveAge. The empty check runs on the raw text, while the comparison and the
	 * request use the trimmed name.
	 */
	private void saveName() {
		if (nameET.getText().toString().equals(""))
			Toast.makeText(getActivity(),
					getString(R.string.fields_compulsary_msg), Toast.LENGTH_LONG).show();
		else {
			String name = nameET.getText().toString().trim();
			// Skips the request when the trimmed name equals the stored name.
			if (!prefs.getName().equals(name)) {
				params = new LinkedHashMap<String, String>();
				params.put("userId", prefs.getUserId());
				params.put("token", prefs.getToken());
				params.put("auth_token", prefs.getAuthToken());
				params.put("userName", name);
				updateName(name);
			}
		}
	}

	/**
	 * Builds the referral dialog in code. The custom_alert "dialogs" container is emptied and then
	 * refilled with one row (label, the user's referral code, share icon) and an add-referrer
	 * button below it. Only the Close button stays visible.
	 */
	private void showReferralDialog() {
		final CampaignDialog campaignDialog = new CampaignDialog(getActivity(),
				-2.0F, R.color.white, false);
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.custom_alert, null);
		LinearLayout mainView = (LinearLayout) campaignDialog
				.findViewById(R.id.content_frame);
		mainView.addView(v);
		campaignDialog.setCancelable(true);
		campaignDialog.setTitle(getString(R.string.referral_details));
		LinearLayout dialogs = (LinearLayout) campaignDialog
				.findViewById(R.id.dialogs);
		// Removes the layout's own children from this container, so only the views built below are
		// shown.
		dialogs.removeAllViews();

		Button close = (Button) campaignDialog.findViewById(R.id.btCancel);
		// The spaces widen the button label, and setEms(5) sets the button width to five ems.
		close.setText("   " + getString(R.string.close) + "   ");
		close.setEms(5);

		Button btn = (Button) campaignDialog.findViewById(R.id.btChange);
		btn.setVisibility(View.GONE);

		LinearLayout ll = new LinearLayout(getActivity());
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.HORIZONTAL);

		TextView tvLabel = new TextView(getActivity());
		tvLabel.setText(getString(R.string.referral_code));
		tvLabel.setTextColor(Color.BLACK);
		tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimension(R.dimen.abc_action_bar_default_padding_material));

		// Action-bar dimension resources are reused here as spacing values for this layout.
		int margin = (int) getResources().getDimension(
				R.dimen.abc_action_bar_subtitle_bottom_margin_material);
		int padding = (int) getResources().getDimension(
				R.dimen.abc_action_bar_default_padding_material);

		TextView tvCode = new TextView(getActivity());
		tvCode.setText(prefs.getReferralCode());
		tvCode.setPadding(padding, margin, padding, margin);
		tvCode.setTextColor(Color.BLACK);
		tvCode.setBackgroundResource(android.R.drawable.editbox_background_normal);
		tvCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources()
				.getDimension(R.dimen.abc_action_bar_default_padding_material));

		ImageView shareIV = new ImageView(getActivity());
		shareIV.setImageResource(R.drawable.share);
		shareIV.setAdjustViewBounds(true);
		shareIV.setPadding(margin, margin, margin, margin);
		shareIV.setBackgroundResource(R.drawable.selector_transparent_grey);
		shareIV.setOnClickListener(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(margin, 0, 0, 0);

		ll.addView(tvLabel, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.addView(tvCode, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.addView(shareIV, lp);

		TextView tvReferrer = new TextView(getActivity());
		// The id lets the local clickListener below tell this view apart from the Close button.
		tvReferrer.setId(R.id.referrerTV);
		tvReferrer.setText(R.string.add_referer);
		tvReferrer.setTextColor(Color.WHITE);
		tvReferrer.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources()
				.getDimension(R.dimen.abc_action_bar_default_padding_material));
		tvReferrer.setBackgroundResource(R.drawable.setting_bg);
		tvReferrer.setEms(7);
		tvReferrer.setGravity(Gravity.CENTER);
		tvReferrer.setPadding(margin, margin, margin, margin);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, padding, 0, 0);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		dialogs.addView(ll, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		dialogs.addView(tvReferrer, layoutParams);
		campaignDialog.show();

		// One listener serves Close and the add-referrer view, and it branches on the clicked
		// view's id.
		OnClickListener clickListener = new OnClickListener() {

			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btCancel:
					campaignDialog.dismiss();
					break;

				case R.id.referrerTV:
					addReferrer();
					campaignDialog.dismiss();
					break;
				}
			}
		};

		close.setOnClickListener(clickListener);
		// Once a referral has been added, the view is relabelled, turned dark grey and given no
		// listener, so tapping it does nothing.
		if (prefs.isReferralAdded()) {
			tvReferrer.setText(getString(R.string.referer_added));
			tvReferrer.setBackgroundColor(Color.DKGRAY);
		} else
			tvReferrer.setOnClickListener(clickListener);
	}

	/**
	 * Reuses custom_alert as a single-field form. The second field and its label are hidden, and
	 * the first field is relabelled for a referral code. Add rejects empty input. Otherwise it
	 * builds params with "referral", posts it through updateReferral and closes the dialog.
	 */
	private void addReferrer() {
		final CampaignDialog campaignDialog = new CampaignDialog(getActivity(),
				-2.0F, R.color.white, false);
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.custom_alert, null);
		LinearLayout mainView = (LinearLayout) campaignDialog
				.findViewById(R.id.content_frame);
		mainView.addView(v);
		campaignDialog.setTitle(getString(R.string.add_referer));

		((TextView) campaignDialog.findViewById(R.id.tvnewpass))
				.setVisibility(View.GONE);
		((EditText) campaignDialog.findViewById(R.id.etnewPass))
				.setVisibility(View.GONE);
		((TextView) campaignDialog.findViewById(R.id.tvoldpass))
				.setText(getString(R.string.enter_referer_code));

		final EditText referral = (EditText) campaignDialog
				.findViewById(R.id.etoldPass);
		// A phone-class input type brings up the phone keypad for the code.
		referral.setInputType(InputType.TYPE_CLASS_PHONE);
		referral.setText("");

		final Button btn = (Button) campaignDialog.findViewById(R.id.btChange);
		btn.setText(getString(R.string.add));
		Button close = (Button) campaignDialog.findViewById(R.id.btCancel);

		btn.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				if (referral.getText().toString().equals(""))
					Toast.makeText(getActivity(),
							getString(R.string.fields_compulsary_msg), Toast.LENGTH_LONG)
							.show();
				else {
					// Disables Add right away, so a second tap cannot queue another request before
					// the dialog closes.
					btn.setEnabled(false);
					params = new LinkedHashMap<String, String>();
					params.put("userId", prefs.getUserId());
					params.put("token", prefs.getToken());
					params.put("auth_token", prefs.getAuthToken());
					// The code is sent exactly as typed, without trimming.
					params.put("referral", referral.getText().toString());
					updateReferral();
					campaignDialog.dismiss();
				}
			}
		});

		close.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				campaignDialog.dismiss();
			}
		});
		campaignDialog.show();
	}

	/**
	 * Inflates password_change and reuses its first field for the PayPal email, prefilled from the
	 * session. The password field is shown only in secure mode. Submit has no empty check and
	 * sends both fields as they are.
	 */
	private void showPaypalDialog() {
		final CampaignDialog campaignDialog = new CampaignDialog(getActivity(),
				-2.0F, R.color.white, false);
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.password_change, null);
		LinearLayout mainView = (LinearLayout) campaignDialog
				.findViewById(R.id.content_frame);
		mainView.addView(v);
		campaignDialog.setTitle(getString(R.string.paypal_details));
		final EditText paypalEmail, pass;
		paypalEmail = (EditText) campaignDialog.findViewById(R.id.etoldPass);
		pass = (EditText) campaignDialog.findViewById(R.id.etnewPass);
		TextView tvEnterPassword = (TextView) campaignDialog
				.findViewById(R.id.tvnewpass);

		((TextView) campaignDialog.findViewById(R.id.tvoldpass))
				.setText(getString(R.string.paypal_email));

		paypalEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// The password field starts empty. When it is hidden below, "password" is therefore sent
		// as "".
		pass.setText("");
		paypalEmail.setText(prefs.getPaypalEmail());
		tvEnterPassword.setText(getString(R.string.mojo_password));

		Button change = (Button) campaignDialog.findViewById(R.id.btChange);
		Button close = (Button) campaignDialog.findViewById(R.id.btCancel);
		change.setText(getString(R.string.submit));

		if (!prefs.isSecureModeEnabled()) {
			tvEnterPassword.setVisibility(View.GONE);
			pass.setVisibility(View.GONE);
		}

		change.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				{
					params = new LinkedHashMap<String, String>();
					params.put("userId", prefs.getUserId());
					params.put("token", prefs.getToken());
					params.put("auth_token", prefs.getAuthToken());
					params.put("paypalEmail", paypalEmail.getText().toString());
					params.put("password", pass.getText().toString());
					// The same email is passed separately so the callback can store it in the
					// session if the status is "1".
					updatePaypalAccount(paypalEmail.getText().toString());
					campaignDialog.dismiss();
				}
			}
		});

		close.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				campaignDialog.dismiss();
			}
		});
		campaignDialog.show();
	}

	/**
	 * Builds the change-password dialog. The old-password field and the forgot-password link
	 * appear only when the session says a password exists. With no password, oPass is sent as an
	 * empty string.
	 */
	private void showPasswordDialog() {
		final CampaignDialog campaignDialog = new CampaignDialog(getActivity(),
				-2.0F, R.color.white, false);
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.custom_alert, null);
		LinearLayout mainView = (LinearLayout) campaignDialog
				.findViewById(R.id.content_frame);
		mainView.addView(v);
		campaignDialog.setTitle(getString(R.string.change_password));
		final EditText oldPass, newPass;
		oldPass = (EditText) campaignDialog.findViewById(R.id.etoldPass);
		newPass = (EditText) campaignDialog.findViewById(R.id.etnewPass);
		Button change = (Button) campaignDialog.findViewById(R.id.btChange);
		Button close = (Button) campaignDialog.findViewById(R.id.btCancel);

		TextView tvForgotPwd = (TextView) campaignDialog
				.findViewById(R.id.tvForgotPwd);

		if (prefs.hasPassword()) {
			((TextView) campaignDialog.findViewById(R.id.tvoldpass))
					.setVisibility(View.VISIBLE);
			oldPass.setVisibility(View.VISIBLE);
			tvForgotPwd.setVisibility(View.VISIBLE);
		} else {
			((TextView) campaignDialog.findViewById(R.id.tvoldpass))
					.setVisibility(View.GONE);
			oldPass.setVisibility(View.GONE);
			tvForgotPwd.setVisibility(View.GONE);
		}

		// The forgot link closes this dialog and asks for confirmation. OK posts token, auth_token
		// and email, without userId, through resetPassword.
		tvForgotPwd.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				campaignDialog.dismiss();
				ArrayList<Object> objs = DialogUtils
						.showInfoDialog(getActivity(),
								getString(R.string.reset_password));
				final Button ok = (Button) objs.get(1);
				Button cancel = (Button) objs.get(2);
				final Dialog dialog = (Dialog) objs.get(0);
				// The cancel button is made visible and relabelled here for this confirmation.
				cancel.setVisibility(View.VISIBLE);
				cancel.setText(getString(R.string.cancel));

				ok.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {
						dialog.dismiss();
						// The email comes from the "Login" preferences file. A missing entry is
						// sent as an empty string.
						SharedPreferences loginPrefs = getActivity()
								.getSharedPreferences("Login", Context.MODE_PRIVATE);
						String email = loginPrefs.getString("email", "");
						params = new LinkedHashMap<String, String>();
						params.put("token", prefs.getToken());
						params.put("auth_token", prefs.getAuthToken());
						params.put("email", email);

						resetPassword();
					}
				});

				cancel.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});

		change.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// The request is blocked while the new password is empty; the old one may be empty
				// (a first password). The new password goes out under both "password" and "newPass".
				if (newPass.getText().toString().equals(""))
					Toast.makeText(getActivity(),
							getString(R.string.fields_compulsary_msg), Toast.LENGTH_LONG)
							.show();
				else {
					params = new LinkedHashMap<String, String>();
					params.put("userId", prefs.getUserId());
					params.put("token", prefs.getToken());
					params.put("auth_token", prefs.getAuthToken());
					params.put("password", newPass.getText().toString());
					params.put("oPass", oldPass.getText().toString());
					params.put("newPass", newPass.getText().toString());
					changePassword();
					campaignDialog.dismiss();
				}
			}
		});

		close.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				campaignDialog.dismiss();
			}
		});
		campaignDialog.show();
	}

	/**
	 * Shows the current profile image large, with the text rows hidden. Cancel closes the dialog.
	 * Change closes it and opens the picture-source chooser.
	 */
	private void showProfilePicture() {

		final CampaignDialog campaignDialog = new CampaignDialog(getActivity(),
				-2.0F, R.color.white, false);
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.custom_alert, null);
		LinearLayout mainView = (LinearLayout) campaignDialog
				.findViewById(R.id.content_frame);
		mainView.addView(v);
		campaignDialog.setCancelable(true);
		campaignDialog.setTitle(getString(R.string.display_image));
		LinearLayout dialogs = (LinearLayout) campaignDialog
				.findViewById(R.id.dialogs);
		dialogs.setVisibility(View.GONE);

		ImageView imageView = (ImageView) campaignDialog
				.findViewById(R.id.userDPIV);

		Button cancel = (Button) campaignDialog.findViewById(R.id.btCancel);
		cancel.setText("   " + getString(R.string.cancel) + "   ");
		cancel.setEms(5);
		Button change = (Button) campaignDialog.findViewById(R.id.btChange);
		change.setText("   " + getString(R.string.change) + "   ");
		change.setEms(5);

		imageView.setVisibility(View.VISIBLE);
		// ImageLoader loads the image asynchronously with the same options as the avatar, so the
		// placeholder shows while loading or on failure.
		ImageLoader.getInstance().displayImage(prefs.getProfileImageUrl(), imageView, imageOptions);
		campaignDialog.show();

		OnClickListener clickListener = new OnClickListener() {

			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btCancel:
					campaignDialog.dismiss();
					break;

				case R.id.btChange:
					campaignDialog.dismiss();
					showPictureSourceDialog();
					break;
				}
			}
		};

		cancel.setOnClickListener(clickListener);
		change.setOnClickListener(clickListener);

	}

	/**
	 * Reuses custom_alert as a chooser. All text fields and the standard buttons are hidden, and
	 * the camera and gallery buttons are shown. Each button starts an activity for result and
	 * closes the chooser, and onActivityResult picks up the result.
	 */
	private void showPictureSourceDialog() {
		final CampaignDialog campaignDialog = new CampaignDialog(getActivity(),
				-2.0F, R.color.white, false);
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.custom_alert, null);
		LinearLayout mainView = (LinearLayout) campaignDialog
				.findViewById(R.id.content_frame);
		mainView.addView(v);
		campaignDialog.setTitle(getString(R.string.update_picture));

		((EditText) campaignDialog.findViewById(R.id.etoldPass))
				.setVisibility(View.GONE);
		((EditText) campaignDialog.findViewById(R.id.etnewPass))
				.setVisibility(View.GONE);
		((TextView) campaignDialog.findViewById(R.id.tvoldpass))
				.setVisibility(View.GONE);
		((TextView) campaignDialog.findViewById(R.id.tvnewpass))
				.setVisibility(View.GONE);
		((Button) campaignDialog.findViewById(R.id.btChange))
				.setVisibility(View.GONE);
		((Button) campaignDialog.findViewById(R.id.btCancel))
				.setVisibility(View.GONE);
		campaignDialog.show();
		Button camB = (Button) campaignDialog.findViewById(R.id.btCam);
		Button galB = (Button) campaignDialog.findViewById(R.id.btGal);

		camB.setVisibility(View.VISIBLE);
		galB.setVisibility(View.VISIBLE);

		camB.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// The camera writes to this session-held path, and onActivityResult reads the same
				// path back for request code 10. Both must use the same value.
				String path = prefs.getImagePath();

				Uri fileUri = Uri.fromFile(new File(path));
				Intent intent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				// Started from the fragment, so the result arrives in this fragment's
				// onActivityResult.
				startActivityForResult(intent, 10);
				campaignDialog.dismiss();
			}
		});

		galB.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 11);
				campaignDialog.dismiss();
			}
		});
		campaignDialog.show();

	}

	/**
	 * The prompt depends on whether secure mode is currently on. OK moves on to
	 * showSetPasswordDialog, and cancel just closes the prompt.
	 */
	private void showSecureModeDialog() {
		String message;
		if (prefs.isSecureModeEnabled())
			message = getString(R.string.stop_secure_mode);
		else
			message = getString(R.string.start_secure_mode);

		ArrayList<Object> objs = DialogUtils.showInfoDialog(getActivity(),
				message);
		final Dialog dialog = (Dialog) objs.get(0);
		Button okButton = (Button) objs.get(1);
		Button cancelButton = (Button) objs.get(2);
		okButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		((TextView) dialog.findViewById(R.id.dialogTitle))
				.setText(getString(R.string.secure_mode));

		okButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				showSetPasswordDialog();
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Builds the password-entry dialog without showing it, then shows an explanatory info dialog
	 * first. On OK, if a password exists and secure mode is off, an empty password is posted at
	 * once and the entry dialog is never shown. In every other case the entry dialog opens, and a
	 * non-empty entry is posted through saveSecurePassword.
	 */
	private void showSetPasswordDialog() {
		final CampaignDialog campaignDialog = new CampaignDialog(getActivity(),
				-2.0F, R.color.white, false);
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.custom_alert, null);
		LinearLayout mainView = (LinearLayout) campaignDialog
				.findViewById(R.id.content_frame);
		mainView.addView(v);
		campaignDialog.setTitle(getString(R.string.secure_application));

		((TextView) campaignDialog.findViewById(R.id.tvoldpass))
				.setVisibility(View.GONE);
		((EditText) campaignDialog.findViewById(R.id.etoldPass))
				.setVisibility(View.GONE);
		final EditText newPass = (EditText) campaignDialog
				.findViewById(R.id.etnewPass);
		((TextView) campaignDialog.findViewById(R.id.tvnewpass))
				.setText(getString(R.string.enter_password));

		Button set = (Button) campaignDialog.findViewById(R.id.btChange);
		Button cancel = (Button) campaignDialog.findViewById(R.id.btCancel);
		set.setText(getString(R.string.set));

		set.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// An empty entry produces a toast and no request; the toast is shown only while
				// attached.
				if (newPass.getText().toString().equals("")) {
					if (getActivity() != null)
						Toast.makeText(getActivity(),
								getString(R.string.fields_compulsary_msg), Toast.LENGTH_LONG)
								.show();
				} else {
					params = new LinkedHashMap<String, String>();
					params.put("userId", prefs.getUserId());
					params.put("token", prefs.getToken());
					params.put("auth_token", prefs.getAuthToken());
					params.put("password", newPass.getText().toString());
					saveSecurePassword();
					campaignDialog.dismiss();
				}
			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				campaignDialog.dismiss();
			}
		});

		String message;
		if (prefs.isSecureModeEnabled())
			message = getString(R.string.remove_password_msg);
		else
			message = getString(R.string.secure_password_msg);

		ArrayList<Object> objs = DialogUtils.showInfoDialog(getActivity(),
				message);
		final Dialog dialog = (Dialog) objs.get(0);

		Button ok = (Button) objs.get(1);
		Button cancelB = (Button) objs.get(2);
		cancelB.setVisibility(View.VISIBLE);
		cancelB.setText(getString(R.string.cancel));
		ok.setText(getString(R.string.ok));

		ok.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				// Example: hasPassword true and secure mode off posts "password" = "" immediately.
				// hasPassword false, or secure mode on, shows the entry dialog instead.
				if (prefs.hasPassword() && !prefs.isSecureModeEnabled()) {
					params = new LinkedHashMap<String, String>();
					params.put("userId", prefs.getUserId());
					params.put("token", prefs.getToken());
					params.put("auth_token", prefs.getAuthToken());
					params.put("password", "");
					saveSecurePassword();
				} else
					campaignDialog.show();
			}
		});

		cancelB.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * Fetches the profile with a progress dialog showing. parseProfile fills the session, and
	 * refreshViews copies it into the views. Status "2" opens the session-expired dialog.
	 */
	private void loadProfile() {
		mainActivity.showProgressDialog();

		// A local map that shadows the field, so loading the profile does not overwrite the shared
		// params another request may still need.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("userId", prefs.getUserId());
		params.put("token", prefs.getToken());
		params.put("auth_token", prefs.getAuthToken());

		final ApiCallback listener = new ApiCallback() {

			public void onResponse(String response) {

				if (response != null) {
					ResponseParser parser = new ResponseParser();
					if (getActivity() != null) {
						parser.parseProfile(response, getActivity());
						// The progress dialog is hidden here only when a reply arrives while the
						// fragment is attached.
						mainActivity.hideProgressDialog();
						if (parser.status.equals("2"))
							DialogUtils.showSessionExpiredDialog(getActivity());
						else
							refreshViews();
					}
				} else
					try {
						DialogUtils.showNoInternetDialog(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
			}

		};
		ApiClient.getInstance(getActivity()).post(
				prefs.getBaseUrl() + prefs.getProfileUrl(), params, listener);
	}

	/**
	 * Posts the referral code from params. The callback replaces prefs with a new UserSession,
	 * then reads "message", "referal_updated" and "status" in that order. Any exception is
	 * swallowed.
	 */
	private void updateReferral() {
		final ApiCallback listener = new ApiCallback() {

			public void onResponse(String response) {
				String status = "";

				if (response != null) {
					prefs = new UserSession(getActivity());
					try {
						JSONObject json = new JSONObject(response);
						// getString throws when a key is missing, which skips the rest of the
						// block. For example, a reply without "message" leaves status as "", the
						// referral flag unchanged and the old message in the toast.
						prefs.setMessage(json.getString("message"));
						prefs.setReferralUpdated(json.optString(
								"referal_updated").equals("1"));
						status = json.getString("status");
					} catch (Exception e) {
					}

					// An empty status falls through to the toast branch.
					if (status.equals("2"))
						DialogUtils.showSessionExpiredDialog(getActivity());
					else {
						if (getActivity() != null)
							Toast.makeText(getActivity(), prefs.getMessage(),
									Toast.LENGTH_LONG).show();
					}
				} else
					try {
						DialogUtils.showNoInternetDialog(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		};
		ApiClient.getInstance(getActivity()).post(
				prefs.getBaseUrl() + prefs.getUpdateProfileUrl(), params,
				listener);
	}

	/**
	 * Posts the old and new passwords that showPasswordDialog put into params. After parseStatus,
	 * status "2" opens the session-expired dialog, and any other status toasts the session's
	 * message.
	 */
	private void changePassword() {

		final ApiCallback listener = new ApiCallback() {

			public void onResponse(String response) {
				if (response == null)
					try {
						DialogUtils.showNoInternetDialog(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				else {

					ResponseParser parser = new ResponseParser();
					if (getActivity() != null) {
						parser.parseStatus(response, getActivity());
						if (parser.status.equals("2"))
							DialogUtils.showSessionExpiredDialog(getActivity());
						else {
							if (getActivity() != null)
								Toast.makeText(getActivity(),
										prefs.getMessage(), Toast.LENGTH_LONG)
										.show();
						}
					}
				}
			}
		};

		ApiClient.getInstance(getActivity()).post(
				prefs.getBaseUrl() + prefs.getChangePasswordUrl(), params,
				listener);
	}

	/**
	 * Posts the email, token and auth_token built by the forgot-password flow. parseReset handles
	 * the reply, and the session's message is then toasted whatever the status.
	 */
	private void resetPassword() {
		final ApiCallback listener = new ApiCallback() {

			public void onResponse(String response) {
				ResponseParser parser = new ResponseParser();
				if (response == null)
					try {
						DialogUtils.showNoInternetDialog(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				else {
					parser.parseReset(response, getActivity());
					if (getActivity() != null)
						Toast.makeText(getActivity(), prefs.getMessage(),
								Toast.LENGTH_LONG).show();
				}

			}
		};
		ApiClient.getInstance(getActivity()).post(
				prefs.getBaseUrl() + prefs.getResetPasswordUrl(), params,
				listener);
	}

	/**
	 * Posts the secure-mode password from params with a progress dialog showing. For any status
	 * but "2", it toasts the message and calls loadProfile, so the session and the views take the
	 * server's current state.
	 */
	private void saveSecurePassword() {
		mainActivity.showProgressDialog();

		final ApiCallback listener = new ApiCallback() {

			public void onResponse(String response) {

				if (response != null) {
					// An empty fallback object makes a reply that is not JSON yield empty status
					// and message instead of failing.
					JSONObject json = new JSONObject();
					try {
						json = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String status = json.optString("status");
					prefs.setMessage(json.optString("message"));

					if (status.equals("2"))
						DialogUtils.showSessionExpiredDialog(getActivity());
					else {
						if (getActivity() != null)
							Toast.makeText(getActivity(), prefs.getMessage(),
									Toast.LENGTH_LONG).show();
						loadProfile();
					}
				} else
					try {
						DialogUtils.showNoInternetDialog(getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				// Hides the progress dialog for both null and non-null replies.
				mainActivity.hideProgressDialog();
			}
		};
		ApiClient.getInstance(getActivity()).post(
				prefs.getBaseUrl() + prefs.getSecurePasswordUrl(), params,
				listener);
	}

	/**
	 * Copies session values into the labels and also into the editors, so an editor opened next
	 * starts with the stored value.
	 */
	private void refreshViews() {
		nameTV.setText(prefs.getName());
		nameET.setText(prefs.getName());
		ageTV.setText(prefs.getAge());
		ageET.setText(prefs.getAge());
		dataUsageTV.setText(prefs.getDataUsage());
		emailTV.setText(prefs.getEmail());
		phoneNumTV.setText(prefs.getPhoneNumber());

		ImageLoader.getInstance().displayImage(prefs.getProfileImageUrl(), userIV, imageOptions);

		// An empty language plus the country code names only a country. For example, "FR" gives
		// "France" under an English default locale.
		String countryName = new Locale("", prefs.getCountryCode())
				.getDisplayCountry().trim();

		// fall back to the raw code when no display name is known
		if (countryName.equals(""))
			countryName = prefs.getCountryCode();
		countryTV.setText(countryName);
	}

	/**
	 * Hides the activity's progress dialog, the one that the upload, PayPal, profile and
	 * secure-password requests show. Nothing happens when the fragment is detached.
	 */
	@Override
	public void cleanup() {
		if (getActivity() != null)
			((MainFragmentActivity) getActivity()).hideProgressDialog();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10: camera capture, 11: gallery pick
		if (requestCode == 10) {
			// The camera wrote to the session's image path. The full bitmap is decoded from that
			// file and uploaded, and any read failure is printed with no upload.
			if (resultCode == Activity.RESULT_OK) {
				imageChanged = true;
				String selectedPath = prefs.getImagePath();

				Bitmap bm;
				try {
					bm = MediaStore.Images.Media.getBitmap(getActivity()
							.getContentResolver(), Uri.fromFile(new File(selectedPath)));
					uploadPicture(bm);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (resultCode == Activity.RESULT_CANCELED)
				Toast.makeText(getActivity(),
						getString(R.string.something_wrong_msg), Toast.LENGTH_LONG).show();
		} else if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				// Gallery results need the returned URI. Its DATA column gives a file path, which
				// is decoded into a bitmap and uploaded.
				if (data != null) {
					imageChanged = true;
					Uri selectedImageUri = data.getData();
					String[] projection = { MediaStore.Images.Media.DATA };
					Bitmap bm;
					// Try-with-resources closes the cursor. A null cursor, a missing column or an
					// unreadable file ends in the catch, with no upload.
					try (Cursor cursor = getActivity().getContentResolver().query(
							selectedImageUri, projection, null, null, null)) {
						cursor.moveToFirst();
						String selectedImagePath = cursor.getString(cursor
								.getColumnIndex(projection[0]));
						bm = MediaStore.Images.Media.getBitmap(getActivity()
								.getContentResolver(),
								Uri.fromFile(new File(selectedImagePath)));
						uploadPicture(bm);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Handles clicks on the settings rows, the avatar, the referral view and any view registered
	 * as the menu's edit listener. Each case opens a dialog or toggles an inline editor.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userIV:
			showProfilePicture();
			break;

		case R.id.passwordTR:
			showPasswordDialog();
			break;

		case R.id.nameFL:
			// If the name editor is hidden, any open editor is committed first and then the name
			// label is swapped for its editor. If it is already open, the click commits and closes
			// it.
			if (nameET.getVisibility() == View.GONE) {
				finishEditing();
				AnimationUtils2.swapViews(nameTV, nameET);
			} else
				finishEditing();
			break;

		case R.id.ageTR:
			// Same toggle as the name row, applied to the age editor.
			if (ageET.getVisibility() == View.GONE) {
				finishEditing();
				AnimationUtils2.swapViews(ageTV, ageET);
			} else
				finishEditing();
			break;

		case R.id.referrerTV:
			showReferralDialog();
			break;

		case R.id.secureModeTR:
			showSecureModeDialog();
			break;

		case R.id.paypalSettingTR:
			showPaypalDialog();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without a parent, so the container plays no part in building it.
		View rootView = inflater.inflate(R.layout.setting_fragment, null);
		// prefs and mainActivity are set here. onViewCreated, onResume and every request method
		// depend on them.
		prefs = new UserSession(getActivity());
		mainActivity = (MainFragmentActivity) getActivity();

		LinearLayout parentLL = (LinearLayout) rootView
				.findViewById(R.id.parentLL);
		// Bottom padding equal to the action bar height is added to the root layout.
		parentLL.setPadding(0, 0, 0, ((MainFragmentActivity) getActivity())
				.getActionBarHeight());

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the welcome as seen, hides the activity's main views and routes the menu's edit
		// clicks to this fragment's onClick.
		mainActivity.hasSeenWelcome = true;

		mainActivity.hideMainViews();
		mainActivity.menuController.setEditClickListener(this);
		mainActivity.menuController.showMenuButton();
		mainActivity.menuController.showEditMode();

		// Refreshing on every resume shows the latest session values, including after returning
		// from the camera or gallery.
		refreshViews();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Built before onResume runs refreshViews, which passes these options to ImageLoader.
		// Images are cached in memory and on disk, EXIF data is taken into account, and each image
		// fades in over 300 ms.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.profile)
				.showImageOnFail(R.drawable.profile)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		nameET = (EditText) view.findViewById(R.id.nameET);
		ageET = (EditText) view.findViewById(R.id.ageET);
		userIV = (ImageView) view.findViewById(R.id.userIV);
		nameTV = (TextView) view.findViewById(R.id.nameTV);
		ageTV = (TextView) view.findViewById(R.id.ageTV);
		emailTV = (TextView) view.findViewById(R.id.emailTV);
		phoneNumTV = (TextView) view.findViewById(R.id.phoneNumTV);
		dataUsageTV = (TextView) view.findViewById(R.id.dataUsageTV);
		countryTV = (TextView) view.findViewById(R.id.countryTV);

		userIV.setOnClickListener(this);
		((TableRow) view.findViewById(R.id.passwordTR)).setOnClickListener(this);
		((FrameLayout) view.findViewById(R.id.nameFL)).setOnClickListener(this);
		((TableRow) view.findViewById(R.id.ageTR)).setOnClickListener(this);
		((TextView) view.findViewById(R.id.referrerTV)).setOnClickListener(this);
		((TableRow) view.findViewById(R.id.secureModeTR))
				.setOnClickListener(this);
		((TableRow) view.findViewById(R.id.paypalSettingTR))
				.setOnClickListener(this);

		// Shared Enter-key handler for both inline editors. On key-down it saves the field that
		// has focus, then finishEditing closes the open editor and hides the keyboard.
		OnKeyListener onKeyListener = new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isDone = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {

					switch (v.getId()) {
					case R.id.nameET:
						saveName();
						break;

					case R.id.ageET:
						saveAge();
						break;
					}
					finishEditing();
					isDone = true;
				}
				// Only the Enter key-down returns true and is consumed. Every other key and action
				// goes on to default handling.
				return isDone;
			}
		};

		nameET.setOnKeyListener(onKeyListener);
		ageET.setOnKeyListener(onKeyListener);

	}
}
