/*
 * Exercises MainFragmentActivity under Robolectric. Each test signs a fresh account up through
 * AppTest, adjusts the BackendServer double or stored preferences, opens the main screen with
 * open(), and checks views, dialogs, fragments and started intents. setUp resets AppTest, the
 * backend's latest version, the activity's static flags and PageFactory's page type, because those
 * live in static fields shared by every test. The private helpers at the end find a showing dialog
 * by its tvoldpass text, tap a view and capture the intent it started, open menu pages and press
 * back. Each helper idles the main looper so results have settled.
 */
package com.lanbefen.freemobile.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanbefen.freemobile.deal.utils.PageFactory;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;

/** The main screen, its title bar, menus, drawer and back key. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    @After
    public void setUp() throws Exception {
        AppTest.setUp();
        // Latest version 1, not forced, is the baseline; only the version tests raise it and so
        // get an update prompt.
        BackendServer.setLatestVersion(1, false);
        // the app's process-wide flags outlive a test's activities (none is paused at the end)
        MainFragmentActivity.backStackHandled = MainFragmentActivity.walletFragmentActive = false;
        MainFragmentActivity.updateSkipped = MainFragmentActivity.useDefaultFragment = false;
        // Page type 0 is the baseline; pendingPageOpensFirstOnce sets 3 and expects it to be
        // consumed.
        PageFactory.getInstance().setPageType(0);
    }

    /** Title bar shows the backend's wallet, data and refer text; the tabs are the stored tab list. */
    @Test
    public void titleBarAndTabsShowTheUser() throws Exception {
        String email = email();
        Intent main = AppTest.signUp(new Intent(), email);
        BackendServer.credit(email, 5);
        BackendServer.creditData(email, 250);
        MainFragmentActivity activity = open(main).get();
        TextView wallet = (TextView) activity.findViewById(R.id.balanceTV);
        // The wallet text arrives with the backend's reply, so the test waits for it. "Rs. 25"
        // after a credit of 5 is the backend's conversion, not arithmetic done here. Data and
        // refer texts are read once the wallet has settled.
        AppTest.waitFor(() -> wallet.getText().toString().equals("Rs. 25"));
        assertEquals("250MB", ((TextView) activity.findViewById(R.id.dataBalTV)).getText().toString());
        assertEquals("Refer & earn Rs. 10", ((TextView) activity.findViewById(R.id.referTV)).getText().toString());
        // pagerAdapter is read straight from the current fragment, which must be FrontPageFragment
        // right after open.
        FrontPageFragment.FrontPagerAdapter tabs = ((FrontPageFragment) activity.getCurrentFragment()).pagerAdapter;
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getCount(); i++)
            titles.append(tabs.getPageTitle(i)).append(';');
        // Six tabs in the stored default order; index 2, DEALS, is built as DealsFragment2.
        assertEquals("NEW;IN PROGRESS;DEALS;SHOPS;GIFTS;FREE DATA;", titles.toString());
        assertTrue(tabs.getItem(2) instanceof DealsFragment2);
    }

    /** Stored tabs the app does not know (id 9, an id that is no number) are left out; each page is the tab its title names. */
    @Test
    public void unknownStoredTabsAreLeftOut() throws Exception {
        Intent main = AppTest.signUp(new Intent(), email());
        // The stored tab list is overwritten after sign-up and before the screen opens, so the
        // fragment builds its tabs from this JSON.
        RuntimeEnvironment.getApplication().getSharedPreferences("MojoData", 0).edit()
                .putString("tabs", "[{id:'1',name:'NEW'},{id:'9',name:'LATER'},{id:'x',name:'ODD'},{id:'4',name:'SHOPS'}]").commit();
        FrontPageFragment.FrontPagerAdapter tabs = ((FrontPageFragment) open(main).get().getCurrentFragment()).pagerAdapter;
        // Of four entries, id 9 and the non-numeric id x are dropped. That leaves NEW at 0 and
        // SHOPS at 1, and SHOPS with id 4 is built as DealsFragment5.
        assertEquals(2, tabs.getCount());
        assertEquals("SHOPS", tabs.getPageTitle(1));
        assertTrue(tabs.getItem(1) instanceof DealsFragment5);
    }

    /** A newer version gives the optional prompt once the version check runs; OK opens the store page. */
    @Test
    public void newerVersionGivesUpdatePrompt() throws Exception {
        BackendServer.setLatestVersion(2, false);
        MainFragmentActivity activity = AppTest.mainScreen(email());
        Dialog prompt = awaitVersionDialog(activity, R.string.new_version_update);
        // The optional prompt keeps Cancel visible; the forced one in the next test is not
        // cancelable.
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.btCancel).getVisibility());
        Intent store = startedBy(activity, prompt.findViewById(R.id.btChange));
        // OK starts a market: URI built from the package name.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    /** A forced update can't be dismissed and comes back on every resume. */
    @Test
    public void forcedUpdateReturnsOnResume() throws Exception {
        BackendServer.setLatestVersion(2, true);
        ActivityController<MainFragmentActivity> controller = open(AppTest.signUp(new Intent(), email()));
        // A forced update uses a different message, app_newversion_avail.
        Dialog first = awaitVersionDialog(controller.get(), R.string.app_newversion_avail);
        assertFalse(shadowOf(first).isCancelable());
        first.dismiss();
        // The first dialog is dismissed in code, then pause and resume must raise a new one.
        // assertNotSame proves a fresh dialog was shown rather than the old one lingering.
        controller.pause().resume();
        AppTest.idle();
        Dialog again = showing(controller.get(), R.string.app_newversion_avail);
        assertNotNull(again);
        assertNotSame(first, again);
    }

    /** Status "2" (signed in elsewhere: the stored token is stale) gives the session-expired dialog; OK leads to login. */
    @Test
    public void expiredSessionLeadsBackToLogin() throws Exception {
        String email = email();
        Intent main = AppTest.signUp(new Intent(), email);
        // The second login makes the server issue new tokens, so the token stored at sign-up is
        // stale when the main screen calls the backend.
        AppTest.post("login", "email", email); // signed in on another device: the server issues new tokens
        MainFragmentActivity activity = open(main).get();
        AppTest.waitFor(() -> showing(activity, R.string.session_expired_msg) != null);
        // OK in the expiry dialog must start LoginActivity, clear the stored e-mail and finish
        // this activity.
        assertLoggedOut(activity, startedBy(activity, showing(activity, R.string.session_expired_msg).findViewById(R.id.btChange)));
    }

    /** Started without a network, the main screen says so. */
    @Test
    public void offlineStartShowsNoInternet() throws Exception {
        Intent main = AppTest.signUp(new Intent(), email());
        AppTest.network(-1); // no network type is connected
        MainFragmentActivity activity = open(main).get();
        // No wait is needed: the no-connection dialog is already up when open returns.
        assertNotNull(showing(activity, R.string.internet_connection_msg));
    }

    /** A login screen opened with a campaign id opens that campaign after sign-in. */
    @Test
    public void specialCampaignOpensAfterSignIn() throws Exception {
        // The campaign id rides on the intent given to AppTest.signUp, and the main screen it
        // leads to must open a NavigationTarget for campaign 501.
        MainFragmentActivity activity = open(AppTest.signUp(campaignLink("501"), email())).get();
        AppTest.waitFor(() -> activity.getCurrentFragment() instanceof NavigationTarget);
        // Idles once more after the fragment appears, so its views are filled in before they are
        // read.
        AppTest.idle();
        assertEquals("Quick Notes", ((TextView) activity.findViewById(R.id.navAppNameTV)).getText().toString());
        assertEquals("INSTALL", ((TextView) activity.findViewById(R.id.navStartBtn)).getText().toString()); // as the offers list
    }

    /** A campaign the server refuses shows the server's message instead. */
    @Test
    public void unavailableSpecialCampaignShowsItsMessage() throws Exception {
        MainFragmentActivity activity = open(AppTest.signUp(campaignLink("999"), email())).get();
        // The refusal appears only as a toast, so the test polls the latest toast text. It then
        // checks that no campaign fragment replaced the current one.
        AppTest.waitFor(() -> "This campaign is not available.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.getCurrentFragment() instanceof NavigationTarget);
    }

    /** Knowledge base, new ticket, ticket history and live chat open their screens. */
    @Test
    public void helpOpensSupportScreens() throws Exception {
        MainFragmentActivity activity = AppTest.mainScreen(email());
        // Tapping the support row swaps in HelpFragment. Each later tap goes through startedBy,
        // which drains earlier intents, so only the new screen is checked.
        activity.findViewById(R.id.row_support).performClick();
        AppTest.idle();
        assertTrue(activity.getCurrentFragment() instanceof HelpFragment);
        assertStarts(SupportActivity.class, startedBy(activity, activity.findViewById(R.id.kbRL)));
        activity.findViewById(R.id.rtRL).performClick(); // new ticket or history?
        // In the choice dialog, btChange picks a new ticket; on the second tap btCancel picks
        // ticket history.
        assertStarts(ContactZendeskActivity.class, startedBy(activity, ShadowDialog.getLatestDialog().findViewById(R.id.btChange)));
        activity.findViewById(R.id.rtRL).performClick();
        assertStarts(RequestActivity.class, startedBy(activity, ShadowDialog.getLatestDialog().findViewById(R.id.btCancel)));
        assertStarts(ZopimChatActivity.class, startedBy(activity, activity.findViewById(R.id.lcRL)));
    }

    /** T&C and privacy policy open in OfferWebFragment on their URLs; About opens AboutUsFragment. */
    @Test
    public void menuPagesOpen() throws Exception {
        MainFragmentActivity activity = AppTest.mainScreen(email());
        // A UserSession read from the same context supplies the expected URLs, so the test
        // hard-codes none.
        UserSession session = new UserSession(activity);
        OfferWebFragment terms = openPage(activity, R.id.action_tnc);
        assertEquals(session.getTermsUrl(), shadowOf(terms.webView).getLastLoadedUrl());
        assertEquals("T&C", activity.getTitle().toString());
        OfferWebFragment privacy = openPage(activity, R.id.action_privacy_policy);
        assertEquals(session.getPrivacyPolicyUrl(), shadowOf(privacy.webView).getLastLoadedUrl());
        assertEquals("Privacy Policy", activity.getTitle().toString());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        AppTest.idle();
        assertTrue(activity.getCurrentFragment() instanceof AboutUsFragment);
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.aboutVersionTV)).getText().toString());
    }

    /** Logout confirmed opens the login screen with the stored e-mail cleared. */
    @Test
    public void logoutReturnsToLogin() throws Exception {
        String email = email();
        MainFragmentActivity activity = AppTest.mainScreen(email);
        // Sign-up stores the e-mail in the Login preferences. assertLoggedOut later expects an
        // empty string there, not a removed key, which would read as null.
        assertEquals(email, activity.getSharedPreferences("Login", 0).getString("email", null));
        activity.findViewById(R.id.logoutIV).performClick();
        AppTest.idle();
        assertLoggedOut(activity, startedBy(activity, showing(activity, R.string.want_logout_msg).findViewById(R.id.btChange)));
    }

    /** Back goes back in a web page's history first, then pops it; on an empty stack it asks before exiting. */
    @Test
    public void backWalksWebHistoryThenAsksBeforeExit() throws Exception {
        MainFragmentActivity activity = AppTest.mainScreen(email());
        OfferWebFragment page = openPage(activity, R.id.action_tnc);
        WebView web = page.webView;
        UserSession session = new UserSession(activity);
        // Records the terms page, routes the privacy URL through the page's WebViewClient and
        // records it too. The web view then has one step of history to go back.
        shadowOf(web).pushEntryToHistory(session.getTermsUrl()); // the pages the web engine records
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, session.getPrivacyPolicyUrl());
        shadowOf(web).pushEntryToHistory(session.getPrivacyPolicyUrl());
        // The first back calls goBack once and keeps the page. The second pops it to
        // FrontPageFragment, and the third shows the exit question.
        back(activity);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertSame(page, activity.getCurrentFragment());
        back(activity);
        assertTrue(activity.getCurrentFragment() instanceof FrontPageFragment);
        back(activity);
        // The exit question is two strings joined with a space and a question mark, and it must
        // match the dialog text exactly.
        String ask = activity.getString(R.string.exit_msg) + " " + activity.getString(R.string.app_name) + "?";
        // Cancel must dismiss the question (showing then returns null) and leave the activity
        // running.
        showing(ask).findViewById(R.id.btCancel).performClick();
        assertFalse(activity.isFinishing());
        assertNull(showing(ask));
        back(activity);
        // Confirming the same question finishes the activity.
        showing(ask).findViewById(R.id.btChange).performClick();
        assertTrue(activity.isFinishing());
    }

    /** A page type set before the main screen starts opens that page first, and only once (3: the deals tab). */
    @Test
    public void pendingPageOpensFirstOnce() throws Exception {
        Intent main = AppTest.signUp(new Intent(), email());
        // The page type is set after sign-up, so only the main screen sees it; type 3 selects
        // pager item 2. The second open shows item 0, which proves the type was cleared after its
        // first use.
        PageFactory.getInstance().setPageType(3);
        assertTrue(open(main).get().getCurrentFragment() instanceof FrontPageFragment);
        assertEquals(2, FrontPageFragment.pager.getCurrentItem());
        assertTrue(open(main).get().getCurrentFragment() instanceof FrontPageFragment);
        assertEquals(0, FrontPageFragment.pager.getCurrentItem());
    }

    // ---- steps ----

    private static String email() {
        // nanoTime keeps each test's account distinct on the shared backend.
        return "m" + System.nanoTime() + "@example.com";
    }

    private static Intent campaignLink(String campId) {
        // Targets LoginActivity explicitly and adds campId as its only extra.
        return new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("campId", campId);
    }

    /** Signs a new account up from a login screen started by the intent, verifies its phone; the main screen's intent. */
    private static ActivityController<MainFragmentActivity> open(Intent main) {
        // setup() takes the activity through create, start and resume, and the idle then runs
        // posted work. The controller is returned so a test can pause and resume it.
        ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class, main).setup();
        AppTest.idle();
        return controller;
    }

    /** The version check runs once the location step, 4 s after start, is done; waits for its dialog. */
    private static Dialog awaitVersionDialog(Activity activity, int message) throws Exception {
        // a phone with GPS alone and no cached fix: the location step waits for the first fix
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After the looper advances 4 s the location step has started and waits for a fix.
        // Simulating a GPS location lets it finish, and the version check follows.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        // The dialog is looked up again after the wait, because waitFor returns no value.
        AppTest.waitFor(() -> showing(activity, message) != null);
        return showing(activity, message);
    }

    private static Dialog showing(Activity activity, int message) {
        return showing(activity.getString(message));
    }

    /** The dialog on screen with that message (tabs' progress dialogs may come after it), or null. */
    private static Dialog showing(String message) {
        // Scans every dialog ever shown, skipping dismissed ones and those without a tvoldpass
        // view. A dialog with other text, shown earlier or later, can't hide the wanted one; the
        // first match wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) dialog.findViewById(R.id.tvoldpass);
            if (dialog.isShowing() && text != null && text.getText().toString().equals(message))
                return dialog;
        }
        return null;
    }

    /** Taps the view and returns the activity it started (earlier ones are dropped first). */
    private static Intent startedBy(Activity activity, View view) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // The loop before this empties the started-intent queue, so the result is what this tap
        // started, or null if it started nothing.
        view.performClick();
        AppTest.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static OfferWebFragment openPage(MainFragmentActivity activity, int item) {
        // clickMenuItem returns false when the menu has no such item. The cast fails if the page
        // opened is not an OfferWebFragment.
        assertTrue(shadowOf(activity).clickMenuItem(item));
        AppTest.idle();
        return (OfferWebFragment) activity.getCurrentFragment();
    }

    private static void assertStarts(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private static void assertLoggedOut(Activity activity, Intent started) {
        assertStarts(LoginActivity.class, started);
        assertEquals("", activity.getSharedPreferences("Login", 0).getString("email", null));
        // isFinishing confirms the main screen closed itself after starting the login screen.
        assertTrue(activity.isFinishing());
    }

    private static void back(Activity activity) {
        // Idling after onBackPressed lets fragment pops and dialogs settle before the next check.
        activity.onBackPressed();
        AppTest.idle();
    }
}
