/*
 * Sends the session's verified phone number and mobile code, with the user's tokens, to the
 * profile-update endpoint. The reply either opens MainFragmentActivity and finishes the current
 * screen, or shows a no-internet, expired-session or message dialog. The context passed in must be
 * an Activity, because the reply handler casts it to one.
 */
package com.lanbefen.freemobile.deal.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanbefen.freemobile.deal.MainFragmentActivity;
import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.ResponseParser;
import com.lanbefen.freemobile.deal.utils.UserSession;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Goes on with the sign-in after the sign-up's phone verification: sends the verified number to
 * the server, then opens the main screen.
 */
public class AppRefresher {

	public void refresh(final Context context) {
		final UserSession session = new UserSession(context);
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("userId", session.getUserId());
		params.put("token", session.getToken());
		params.put("auth_token", session.getAuthToken());
		params.put("phone", session.getPhoneNumber());
		params.put("mobile_code", session.getMobileCode());
		ApiClient.getInstance(context).post(session.getBaseUrl() + session.getUpdateProfileUrl(), params, new ApiCallback() {
			@Override
			public void onResponse(String response) {
				// A reply that arrives after the screen has begun finishing is dropped.
				if (((Activity) context).isFinishing())
					return;
				if (response == null) {
					DialogUtils.showNoInternetDialog(context);
					return;
				}
				ResponseParser parser = new ResponseParser();
				parser.parseProfile(response, context);
				// Status "1" moves on to the main screen and finishes this one, so going back does
				// not return here.
				if (parser.status.equals("1")) {
					context.startActivity(new Intent(context, MainFragmentActivity.class));
					((Activity) context).finish();
				} else if (parser.status.equals("2"))
					DialogUtils.showSessionExpiredDialog(context);
				else
					DialogUtils.showMessageDialog(context, session.getMessage(), true);
			}
		});
	}
}
