/*
 * Gates a payout on phone verification: 0 lets the caller go on, and 1 means a dialog is now
 * showing and the caller should stop.
 */
package com.lanbefen.freemobile.deal.utils;

import android.content.Context;

import com.lanbefen.freemobile.deal.RechargePayoutController;

/**
 * Checks that a payout may go ahead.
 */
public class DealRedeemer {

	/**
	 * 0 when the user's phone is verified (by the server, or by a phone verification in this
	 * session). Otherwise shows the verify dialog for the controller and returns 1; a successful
	 * verification then resumes the controller's pendingAction (DialogUtils.onVerified).
	 */
	public static int checkRedeemable(Context context, UserSession session, RechargePayoutController controller) {
		// A non-empty mobile code counts as verified even while the stored mobile_verified value
		// is not "1".
		if (!session.needsVerification() || session.getMobileCode().length() > 0)
			return 0;
		DialogUtils.showVerifyDialog(context, controller, "Please verify your mobile number to continue.");
		return 1;
	}
}
