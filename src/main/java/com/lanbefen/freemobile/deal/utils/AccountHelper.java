/*
 * Holds the picked account name and stores it in UserSession. saveAccount also remembers the
 * context, which handleResult needs to store a name that arrives later. Until saveAccount has run
 * once, handleResult only updates the field.
 */
package com.lanbefen.freemobile.deal.utils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanbefen.freemobile.deal.RechargePayoutController;

/**
 * The account picked in a RechargePayoutController's dialogs (request code 1000) and the results
 * of its authorisation requests (1001, 1002).
 */
public class AccountHelper {

	public String accountName;
	private Context context;

	public static AccountHelper attach(RechargePayoutController controller) {
		return new AccountHelper();
	}

	/**
	 * Saves the picked account in the session.
	 */
	public void saveAccount(Context context) {
		this.context = context;
		new UserSession(context).setGoogleAccount(accountName);
	}

	/**
	 * An authorisation result: a granted one that names an account makes it the picked account.
	 */
	public void handleResult(int result, Intent data) {
		// A cancelled result, missing data or a missing account name leaves the picked account as
		// it was.
		if (result == Activity.RESULT_OK && data != null) {
			String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			if (name != null) {
				accountName = name;
				if (context != null)
					saveAccount(context);
			}
		}
	}
}
