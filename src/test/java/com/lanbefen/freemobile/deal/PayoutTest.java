/*
 * Drives the app's payout flows end to end under Robolectric against the in-process BackendServer,
 * with every test signing up a fresh account so server state never carries over between tests. The
 * helpers build on each other: mainScreen and reopen seed the server and rebuild
 * MainFragmentActivity until UserSession reflects the change, rechargeDialog and otherPayouts open
 * the dialogs, and submit, fill and tapCard drive them. Outcomes are read from ShadowDialog's
 * latest dialog or ShadowToast and then checked against the server's account JSON, so most tests
 * pair what the user sees with what was charged. Every new account starts with a wallet of 20,
 * which all the wallet arithmetic below builds on.
 */
package com.lanbefen.freemobile.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.digits.sdk.android.av;
import com.lanbefen.freemobile.deal.utils.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Recharge, wallets, other payouts, quick recharge, rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class PayoutTest {
    @Before
    public void setUp() throws Exception {
        AppTest.setUp();
    }

    private static String newEmail() {
        // nanoTime makes each test's e-mail unique, so a sign-up never collides with an account an
        // earlier test left on the backend.
        return "pay" + System.nanoTime() + "@example.com";
    }

    /** A new account's main screen, opened again once the backend credited it (on top of the 20 sign-up bonus). */
    private static MainFragmentActivity mainScreen(String email, double money, double mb) throws Exception {
        // The server is credited only after the account exists; the activity already open still
        // shows the old balances, which is why a fresh one is built below.
        AppTest.mainScreen(email);
        BackendServer.credit(email, money);
        BackendServer.creditData(email, mb);
        // Waits until the session holds both new balances; for money 600 and mb 150 that is a
        // wallet of 620 and a data balance of "150", since the long cast drops the ".0" that
        // String.valueOf(150.0) would add.
        return reopen(() -> session().getWalletBalance() == 20 + money && session().getDataBalance().equals(String.valueOf((long) mb)));
    }

    /** Opens the main screen again (as the app does on its next start) once the server's state changed. */
    private static MainFragmentActivity reopen(BooleanSupplier loaded) throws Exception {
        // setup() runs the full create-start-resume lifecycle, so the new activity loads the
        // server state as a cold start would; the caller's condition decides when that load has
        // landed.
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        AppTest.waitFor(loaded);
        return activity;
    }

    private static UserSession session() {
        // A new UserSession over the application is built on every call, so each read goes through
        // what the app has stored at that moment.
        return new UserSession(RuntimeEnvironment.getApplication());
    }

    /** Lets a frame pass, so views lay out and spinners report their selection. */
    private static void frame() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due, which is enough
        // for posted layout passes and spinner selection callbacks.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for a dialog after the given one and returns its message (custom_alert's text). */
    private static String nextMessage(Dialog before) throws InterruptedException {
        // Comparing against the given dialog keeps an older message dialog from being read twice;
        // the tvoldpass check skips dialogs, such as the progress dialog, that have no message
        // view.
        AppTest.waitFor(() -> latest() != before && latest().findViewById(R.id.tvoldpass) != null);
        return text(latest(), R.id.tvoldpass);
    }

    /** Taps the drawer's Payout (or the given button) and returns the dialog it opens. */
    private static Dialog rechargeDialog(MainFragmentActivity activity, int... button) {
        // With no extra argument the drawer's row_payout is tapped; callers pass another id, such
        // as walletTR, to reach the same dialog from elsewhere, and only the first extra id is
        // used.
        activity.findViewById(button.length > 0 ? button[0] : R.id.row_payout).performClick();
        AppTest.idle();
        return latest();
    }

    private static void fill(Dialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /**
     * Both fields are overwritten on every call, so one dialog can take several attempts in a row
     * without leftover input.
     */
    private static void submit(Dialog recharge, String mobile, String amount) {
        fill(recharge, R.id.mobileNumET, mobile);
        fill(recharge, R.id.amountET, amount);
        recharge.findViewById(R.id.rechargeTV).performClick();
    }

    /** Waits for the data-recharge dialog and returns its plan rows. */
    private static ViewGroup dataPlans() throws InterruptedException {
        // Both checks are needed, because until the data dialog appears the latest dialog is still
        // an earlier one without a shown plan list.
        AppTest.waitFor(() -> latest().findViewById(R.id.dataPlanLL) != null && latest().findViewById(R.id.dataPlanLL).isShown());
        return (ViewGroup) latest().findViewById(R.id.dataPlanLL);
    }

    /** The recharge dialog's other payouts, once the countries and gift cards have loaded. */
    private static Dialog otherPayouts(MainFragmentActivity activity) throws Exception {
        rechargeDialog(activity).findViewById(R.id.otherPayoutsTV).performClick();
        Dialog dialog = latest();
        // The gift card rows fill in asynchronously; at least one row means the countries and
        // cards have arrived.
        AppTest.waitFor(() -> ((ViewGroup) dialog.findViewById(R.id.giftcardParentLL)).getChildCount() > 0);
        return dialog;
    }

    /** Taps the card at index of the gift card row with that name and returns its price. */
    private static String tapCard(Dialog payouts, String name, int index) {
        // Rows are matched on their giftcardNameTV text and the first match wins; if none matches,
        // an AssertionError names the missing row.
        ViewGroup rows = (ViewGroup) payouts.findViewById(R.id.giftcardParentLL);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.giftcardNameTV)).getText().toString().equals(name)) {
                ViewPager pager = (ViewPager) rows.getChildAt(i).findViewById(R.id.payoutPager);
                // instantiateItem builds the page at that index directly, so a card off screen can
                // be tapped without swiping; the card is the page's first child.
                ViewGroup card = (ViewGroup) ((ViewGroup) pager.getAdapter().instantiateItem(pager, index)).getChildAt(0);
                card.performClick();
                AppTest.idle();
                // The price is read from the card's first TextView after the tap, for example "Rs.
                // 300" for PayPal's first card.
                return ((TextView) card.getChildAt(0)).getText().toString();
            }
        throw new AssertionError("no row " + name);
    }

    /**
     * A recharge of 10 from the 20 wallet leaves "10" on the server, and the recharges list the
     * server returns has that 10 as its first entry.
     */
    @Test
    public void rechargeFromDrawerIsChargedAndRecorded() throws Exception {
        String email = newEmail();
        MainFragmentActivity activity = AppTest.mainScreen(email);
        session().setAppRated(true); // rated: no rate prompt
        Dialog recharge = rechargeDialog(activity);
        assertTrue(text(recharge, R.id.dialogTitle).startsWith("Recharge"));
        submit(recharge, "9876543210", "10");
        assertEquals("Your recharge of 10 for 9876543210 has been submitted.", nextMessage(recharge));
        assertEquals("10", BackendServer.account(email).getString("wallet"));
        assertEquals("10", AppTest.post("recharges", "userId", session().getUserId(), "token", session().getToken())
                .getJSONArray("response").getJSONObject(0).getString("amount"));
    }

    /** Circle mode shows the circle pickers; international mode charges the picked operator's value. */
    @Test
    public void rechargeDialogFollowsItsMode() throws Exception {
        String email = newEmail();
        AppTest.mainScreen(email);
        session().setAppRated(true);
        BackendServer.setRechargeMode(email, "circle");
        // The mode is changed on the server, so the dialog is opened only once a reopened screen's
        // session reports circle mode; here it is reached through walletTR.
        Dialog circle = rechargeDialog(reopen(() -> session().isCircleMode()), R.id.walletTR);
        assertTrue(text(circle, R.id.dialogTitle).startsWith("Recharge"));
        // Circle mode shows the circle row and hides the operator spinner.
        assertEquals(View.VISIBLE, circle.findViewById(R.id.acharyaCircleTR).getVisibility());
        assertEquals(View.GONE, circle.findViewById(R.id.operatorSP).getVisibility());

        BackendServer.setRechargeMode(email, "international");
        BackendServer.credit(email, 100);
        // The extra 100 takes the wallet to 120 before the international dialog opens.
        Dialog recharge = rechargeDialog(reopen(() -> session().isInternational()));
        Spinner operators = (Spinner) recharge.findViewById(R.id.operatorSP), amounts = (Spinner) recharge.findViewById(R.id.acharyaCircleSP);
        // Three operators are expected once the list loads; index 2 is used for the failing load
        // and index 1 for the paid recharge.
        AppTest.waitFor(() -> operators.getCount() == 3);
        assertEquals("+91", text(recharge, R.id.intCountryCodeTV));
        String token = session().getToken(); // the operator's amounts fail to load: the amount error
        // The stored token is replaced with "stale" so the next server call comes back expired;
        // the real token, saved just above, is put back once the expired dialog shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("MojoData", 0).edit().putString("token", "stale").commit();
        operators.setSelection(2, false); // reported once, at layout, as on a device
        frame();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.session_expired_msg), nextMessage(recharge));
        // Kept so the last nextMessage waits for a dialog newer than this one.
        Dialog expired = latest();
        RuntimeEnvironment.getApplication().getSharedPreferences("MojoData", 0).edit().putString("token", token).commit();
        fill(recharge, R.id.intMobileNumET, "9876543210");
        recharge.findViewById(R.id.rechargeTV).performClick();
        // With no amount list loaded, the recharge is refused by a toast instead of a dialog.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enter_valid_amount), ShadowToast.getTextOfLatestToast());
        operators.setSelection(1, false);
        frame();
        // Operator 1's amounts load as two entries; index 1 is the one charged, 50, taking 120
        // down to 70.
        AppTest.waitFor(() -> amounts.getCount() == 2);
        amounts.setSelection(1);
        frame();
        recharge.findViewById(R.id.rechargeTV).performClick();
        assertEquals("Your recharge of 50 for 9876543210 has been submitted.", nextMessage(expired));
        assertEquals("70", BackendServer.account(email).getString("wallet"));
    }

    /**
     * Seeds 150 MB and no money, so the wallet stays at the 20 bonus.
     */
    @Test
    public void dataPlanRedeemedIntoWallet() throws Exception {
        String email = newEmail();
        MainFragmentActivity activity = mainScreen(email, 0, 150);
        activity.findViewById(R.id.dataTR).performClick();
        ViewGroup plans = dataPlans();
        assertEquals(2, plans.getChildCount());
        assertEquals("100 MB", ((TextView) plans.getChildAt(0).findViewById(R.id.dataTV)).getText().toString());
        // With 150 MB the second plan's redeem button is expected hidden.
        assertEquals(View.INVISIBLE, plans.getChildAt(1).findViewById(R.id.redeemTV).getVisibility());
        // Redeeming the first plan, 100 MB, leaves 50 MB on the server and shows Rs. 30, 10 above
        // the 20 bonus.
        plans.getChildAt(0).findViewById(R.id.redeemTV).performClick();
        // The toast marks that the redeem reply has been handled, so the balance is read only
        // after it.
        AppTest.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Rs. 30", ((TextView) activity.findViewById(R.id.balanceTV)).getText().toString());
        assertEquals("50", BackendServer.account(email).getString("total_data"));
    }

    /** Short of balance (wallet) or of data (data): the wallet dialogs with what is needed; both floating buttons test the balance. */
    @Test
    public void shortWalletOrDataOpensWalletDialogs() throws Exception {
        // -15 on top of the 20 bonus leaves Rs. 5, and no data leaves 0 MB.
        MainFragmentActivity activity = mainScreen(newEmail(), -15, 0);
        activity.findViewById(R.id.fab).performClick();
        // The main fab is opened and the looper run for 2 seconds so fab1 and fab2 have fanned out
        // and can take clicks.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        for (int button : new int[]{R.id.walletTR, R.id.fab1, R.id.dataTR, R.id.fab2}) {
            // Remembering the previous latest dialog lets the assert tell a freshly opened dialog
            // from the last one.
            Dialog before = latest();
            activity.findViewById(button).performClick();
            AppTest.idle();
            assertTrue(latest() != before);
            // Only dataTR opens the data dialog; fab1 and fab2 both show the wallet dialog with
            // the balance.
            boolean data = button == R.id.dataTR;
            assertEquals(data ? "Data" : "Wallet", text(latest(), R.id.dialogTitle));
            assertEquals(data ? "0 MB" : "Rs. 5", text(latest(), R.id.amountTV));
        }
    }

    /** Countries and cards load; a card's gift card, PayPal (its account asked) and a product's gift card are paid. */
    @Test
    public void otherPayoutsReachServer() throws Exception {
        String email = newEmail();
        // Starts at 620 (600 plus the bonus); Amazon's second card costs 50 and PayPal's first
        // 300, so a final wallet of 20 leaves 250 for the product.
        Dialog payouts = otherPayouts(mainScreen(email, 600, 0));
        assertEquals(2, ((Spinner) payouts.findViewById(R.id.countrySp)).getCount());
        assertEquals(4, ((ViewGroup) payouts.findViewById(R.id.giftcardParentLL)).getChildCount());
        tapCard(payouts, "Amazon", 1);
        Dialog confirm = latest();
        assertEquals("Do you want to make this payout?", text(confirm, R.id.tvnewpass));
        // Tapping btChange confirms the payout.
        confirm.findViewById(R.id.btChange).performClick();
        assertEquals("Your Amazon Rs. 50 will be sent to " + email + ".", nextMessage(confirm));

        assertEquals("Rs. 300", tapCard(payouts, "PayPal", 0));
        Dialog paypal = latest();
        // The PayPal account field must take e-mail address input.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, ((EditText) paypal.findViewById(R.id.etoldPass)).getInputType());
        fill(paypal, R.id.etoldPass, "me@paypal.example");
        paypal.findViewById(R.id.btChange).performClick();
        assertEquals("Your payout of PayPal $5 to me@paypal.example is on its way.", nextMessage(paypal));

        payouts.findViewById(R.id.productsTV).performClick();
        // A frame passes before the RecyclerView is read, since its item views exist only after
        // layout.
        frame();
        RecyclerView products = (RecyclerView) payouts.findViewById(R.id.productRV);
        assertEquals(1, products.getAdapter().getItemCount());
        products.getChildAt(0).findViewById(R.id.offerIV).performClick();
        // The offer's dialog leads to the same confirm dialog a gift card uses.
        latest().findViewById(R.id.tvUpdateReferer).performClick();
        confirm = latest();
        confirm.findViewById(R.id.btChange).performClick();
        assertEquals("Your Headphones 50% off will be sent to " + email + ".", nextMessage(confirm));
        assertEquals("20", BackendServer.account(email).getString("wallet"));
    }

    @Test
    public void payoutFormTakesMobileThenOtp() throws Exception {
        String email = newEmail();
        // Wallet 120; the mobile coupon's first card costs 50, leaving 70.
        MainFragmentActivity activity = mainScreen(email, 100, 0);
        Dialog payouts = otherPayouts(activity);
        tapCard(payouts, "Mobile coupon", 0);
        // The mobile coupon card turns the form into two steps, with the OTP row shown.
        assertEquals(View.VISIBLE, payouts.findViewById(R.id.otpTR).getVisibility());
        fill(payouts, R.id.etoldPass, "9876543210");
        payouts.findViewById(R.id.btChange).performClick();
        assertEquals("We have sent an OTP to 9876543210. Enter it to confirm the payout.", nextMessage(payouts));
        // The OTP-sent dialog is closed with btChange before the OTP is typed.
        Dialog sent = latest();
        sent.findViewById(R.id.btChange).performClick();
        // The form now shows the number the OTP went to, prefixed by mobile_hash.
        assertEquals(activity.getString(R.string.mobile_hash) + "9876543210", text(payouts, R.id.mobileTV));
        // The OTP is read back from the server, as a user would read it from the message they got.
        fill(payouts, R.id.etnewPass, BackendServer.lastOtp());
        AppTest.noReply(() -> payouts.findViewById(R.id.btChange).performClick(), () -> { }); // no reply: the no-network dialog, and the progress dialog goes
        assertEquals(activity.getString(R.string.internet_connection_msg), nextMessage(sent));
        // No dialog with a message view, which is the progress dialog, may still be showing after
        // the failed call.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.message) != null));
        Dialog offline = latest();
        // Tapping again, now with replies, completes the payout with the same OTP.
        payouts.findViewById(R.id.btChange).performClick();
        assertTrue(nextMessage(offline).startsWith("Your payout of"));
        assertEquals("70", BackendServer.account(email).getString("wallet"));
    }

    /** A new account that left the phone check gets the verify dialog first; verifying resumes the payout. */
    @Test
    public void unverifiedPhoneVerifiesThenPayoutResumes() throws Exception {
        String email = newEmail();
        // The account signs in without finishing the phone check; the wait only needs some dialog
        // to appear after sign-in.
        LoginTest.signIn(email);
        AppTest.waitFor(() -> latest() != null);
        BackendServer.credit(email, 100);
        // 100 on top of the bonus makes 120; Amazon's first card costs 100, leaving 20.
        MainFragmentActivity activity = reopen(() -> session().getWalletBalance() == 120);
        tapCard(otherPayouts(activity), "Amazon", 0);
        // After the callback below is handed a number, the pending payout goes on to its confirm
        // dialog without another tap on the card.
        assertEquals("Please verify your mobile number to continue.", text(latest(), R.id.tvoldpass));
        ((MyApplication) activity.getApplication()).getDigitsCallback().a(new av(), "9876543210");
        AppTest.idle();
        Dialog confirm = latest();
        confirm.findViewById(R.id.btChange).performClick();
        assertEquals("Your Amazon Rs. 100 will be sent to " + email + ".", nextMessage(confirm));
        assertEquals("20", BackendServer.account(email).getString("wallet"));
    }

    /** Bad number, no amount, more than the balance, no or a wrong password: the error, and nothing charged. */
    @Test
    public void refusedRechargesAndPayoutsChargeNothing() throws Exception {
        String email = newEmail();
        MainFragmentActivity activity = AppTest.mainScreen(email);
        session().setAppRated(true);
        Dialog recharge = rechargeDialog(activity);
        // A 5-digit number fails the number check, shown as a toast.
        submit(recharge, "98765", "10");
        assertEquals(activity.getString(R.string.enter_valid_number), ShadowToast.getTextOfLatestToast());
        submit(recharge, "9876543210", "");
        assertEquals(activity.getString(R.string.enter_valid_amount), ShadowToast.getTextOfLatestToast());
        // 50 is more than the 20 wallet, and this refusal comes back as a message dialog instead
        // of a toast.
        submit(recharge, "9876543210", "50");
        assertEquals("You don't have enough balance for this recharge.", nextMessage(recharge));
        // PayPal's first card costs 300, over the 20 balance.
        tapCard(otherPayouts(activity), "PayPal", 0);
        assertEquals(activity.getString(R.string.sufficient_mojo_msg), text(latest(), R.id.tvoldpass));

        // Setting a password on the server turns on the password requirement; the reopened
        // screen's session must report it before the dialog opens.
        AppTest.post("secure_password", "userId", session().getUserId(), "token", session().getToken(), "password", "pass1");
        recharge = rechargeDialog(reopen(() -> session().isPasswordRequired()));
        submit(recharge, "9876543210", "10");
        // An empty password is refused by toast; a wrong one comes back as a message dialog.
        assertEquals(activity.getString(R.string.enter_valid_password), ShadowToast.getTextOfLatestToast());
        fill(recharge, R.id.mojoPasswordET, "wrong");
        recharge.findViewById(R.id.rechargeTV).performClick();
        assertEquals("Wrong password.", nextMessage(recharge));
        // After every refusal the wallet is still the 20 bonus.
        assertEquals("20", BackendServer.account(email).getString("wallet"));
    }

    /**
     * Tapping fab fans out fab1 and fab2 over 2 seconds of looper time; fab1 opens the recharge
     * dialog and fab2 the data plans.
     */
    @Test
    public void floatingButtonsFanOutAndOpenDialogs() throws Exception {
        MainFragmentActivity activity = AppTest.mainScreen(newEmail());
        View offers = activity.findViewById(R.id.fab1), data = activity.findViewById(R.id.fab2);
        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, offers.getVisibility());
        assertEquals(View.VISIBLE, data.getVisibility());
        offers.performClick();
        AppTest.idle();
        assertTrue(text(latest(), R.id.dialogTitle).startsWith("Recharge"));
        data.performClick();
        assertEquals(2, dataPlans().getChildCount());
    }

    /** A recharge before the app is rated asks for a rating; No thanks keeps asking, Rate opens the store and lets it through. */
    @Test
    public void rechargeBeforeRatingAsksForRating() throws Exception {
        MainFragmentActivity.remindRateLater = false; // static: a "rate later" in this JVM lets recharges pass
        String email = newEmail();
        MainFragmentActivity activity = AppTest.mainScreen(email);
        Dialog recharge = rechargeDialog(activity);
        submit(recharge, "9876543210", "10");
        latest().findViewById(R.id.appirater_cancel_button).performClick(); // No, thanks
        // Declining does not let the recharge through: the second try shows the rate dialog again.
        submit(recharge, "9876543210", "10");
        Dialog rate = latest();
        assertTrue(rate.isShowing());
        assertEquals("Rate us", text(rate, R.id.dialogTitle));
        rate.findViewById(R.id.appirater_rate_button).performClick();
        // Rate starts the store with a market URI naming the app's own package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        // Once rated, the same submit goes through and charges 10.
        submit(recharge, "9876543210", "10");
        assertEquals("Your recharge of 10 for 9876543210 has been submitted.", nextMessage(rate));
        assertEquals("10", BackendServer.account(email).getString("wallet"));
    }
}
