/*
 * Drives LoginActivity under Robolectric through its sign-in paths and checks the toast, dialog
 * text or started screen each path ends in. The signIn helpers build the activity, answer the
 * account request it starts during setup, and click Sign in. mainScreenOf then polls the
 * activity's started intents for the next screen. AppTest.setUp runs before every test, and
 * AppTest.waitFor lets background replies arrive before the checks.
 */
package com.lanbefen.freemobile.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.digits.sdk.android.av;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        AppTest.setUp();
    }

    static LoginActivity signIn(String account) {
        return signIn(null, account);
    }

    /** Opens the login screen (started by the intent, if any), answers the account picker with the account and taps Sign in. */
    static LoginActivity signIn(Intent start, String account) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        // The activity asks for an account as soon as setup runs; this takes that request so the
        // reply can be matched to it. If nothing was started for result, this line fails with a
        // NullPointerException.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With a null account no result is delivered, so the activity is left with no account
        // chosen; noAccountPickedShowsToast depends on that.
        if (account != null)
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        activity.findViewById(R.id.btSignin).performClick();
        return activity;
    }

    /** Waits for the activity to start another screen than the account picker. */
    static Intent mainScreenOf(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda store the match, since a local it captures must be
        // effectively final.
        Intent[] started = new Intent[1];
        AppTest.waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Each poll consumes one started intent. Intents with no component are skipped, so
            // only one naming a class counts as the next screen.
            if (next != null && next.getComponent() != null) started[0] = next;
            return started[0] != null;
        });
        return started[0];
    }

    /** A new account verifies its phone first; once verified, the next sign-in opens the main screen. */
    @Test
    public void newAccountVerifiesThenKnownAccountSignsIn() throws Exception {
        // nanoTime makes the address new on every run, so the backend has never seen or verified
        // it.
        String account = "new.user" + System.nanoTime() + "@example.com";
        LoginActivity first = signIn(account);
        // The verification dialog follows a background reply, so the test polls for it instead of
        // asserting at once.
        AppTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog verify = ShadowDialog.getLatestDialog();
        assertEquals(first.getString(R.string.mobile_verificaton_signup_msg), ((TextView) verify.findViewById(R.id.tvoldpass)).getText().toString());

        ((MyApplication) first.getApplication()).getDigitsCallback().a(new av(), "+91 9876543210");
        assertEquals(MainFragmentActivity.class.getName(), mainScreenOf(first).getComponent().getClassName());

        // The same account again, now known and verified, skips the dialog and goes straight to
        // the main screen.
        LoginActivity second = signIn(account);
        assertEquals(MainFragmentActivity.class.getName(), mainScreenOf(second).getComponent().getClassName());
    }

    @Test
    public void noAccountPickedShowsToast() {
        LoginActivity activity = signIn(null);
        assertEquals(activity.getString(R.string.noaccount_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedLoginShowsServerMessage() throws Exception {
        // An address with no '@' is still sent. The refusal text comes from the server, so only a
        // fragment of it is checked.
        signIn("not-an-email");
        AppTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvoldpass);
        assertNotNull(message);
        assertTrue(message.getText().toString().contains("valid account"));
    }

    @Test
    public void offlineDeviceShowsNoInternetDialog() {
        AppTest.network(-1);
        // No wait is needed here: the no-connection dialog is already up by the end of setup.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvoldpass);
        assertEquals(activity.getString(R.string.internet_connection_msg), message.getText().toString());
    }
}
