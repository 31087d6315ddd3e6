/*
 * Drives the sign-up, offers tab, task, in-progress and social-task flows of the main screen under
 * Robolectric, and checks what each flow leaves behind: rows and fragments on screen, started
 * intents, dialogs and toasts, and the wallet that BackendServer keeps for the account. Each test
 * signs up a fresh email, and the activity field is set by offersTab() or by the test itself
 * before any helper reads it. shown() runs pending main-looper work before it looks for a
 * fragment, later() moves the main looper's clock on, and holder() lays a list out so that its
 * view holders exist. UserSession.offers is static and shared by all tests, so setUp empties it.
 */
package com.lanbefen.freemobile.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbefen.freemobile.deal.OfferListAdapter.OfferViewHolder;
import com.lanbefen.freemobile.deal.utils.DealsResponseParser;
import com.lanbefen.freemobile.deal.utils.Offer;
import com.lanbefen.freemobile.deal.utils.ResponseParser;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.lanbefen.freemobile.deal.utils.WebLoader;
import com.levelupstudio.recyclerview.ExpandableRecyclerView;
import com.twitter.sdk.android.core.e;
import com.twitter.sdk.android.core.k;
import com.twitter.sdk.android.core.u;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import backend.BackendServer;

/** Offers tab, doing a task, tasks in progress, social tasks; the parses they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * Made unique per test in setUp, so every test signs up a new account; wallet() looks that
     * account up at BackendServer by this address.
     */
    private String email;
    /**
     * Null until offersTab() or a test assigns it; shown(), startTask() and the other helpers
     * dereference it.
     */
    private MainFragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTest.setUp();
        // Without this, offers left over from an earlier test would satisfy the waits on
        // UserSession.offers.size() > 0 at once, and groupRow() would match their titles.
        UserSession.offers.clear();
        email = "t" + System.nanoTime() + "@example.com";
    }

    @Test
    public void offersTabListsGroupsWithImagesAndExpandsToCampaigns() throws Exception {
        ExpandableRecyclerView list = offersTab().offersList;
        // With the first group collapsed the list has 11 rows; the 3 extra are its children, so
        // the loop below expects 11 and then 14.
        assertEquals(11 + 3, list.getAdapter().getItemCount()); // the first group opens by itself
        // Position 0 is the first group's header, which fills descText; position 1 is its first
        // child, which fills appText.
        assertEquals("Install apps and earn", holder(list, 0).descText.getText().toString());
        assertEquals("Quick Notes", holder(list, 1).appText.getText().toString());
        OfferViewHolder adworks = groupRow(list, 13);
        // The logo's bitmap is kept so the wait below can tell when the icon holds another bitmap,
        // compared by reference, meaning the group image has loaded.
        Bitmap logo = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_logo)).getBitmap(); // shown while loading
        AppTest.waitFor(() -> adworks.offerIcon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) adworks.offerIcon.getDrawable()).getBitmap() != logo);
        for (int count : new int[]{11, 14}) { // collapses, then expands again
            holder(list, 0).taskRow.performClick();
            AppTest.idle();
            assertEquals(count, list.getAdapter().getItemCount());
        }
        // Position 2 is the group's second child; tapping it opens that app's NavigationTarget
        // page.
        holder(list, 2).parentLayout.performClick();
        assertEquals("Daily Steps", text(shown(NavigationTarget.class).getView(), R.id.navAppNameTV));
    }

    @Test
    public void offerWallGroupsCallTheirStandInsAndWebGroupsOpenTheirPages() throws Exception {
        OffersFragment tab = offersTab();
        // The suffix that the web groups add to their page URLs, as user id, a dash, and the clone
        // number string.
        String sub = new UserSession(activity).getUserId() + "-" + activity.getString(R.string.mojo_clone_number);
        // Each of these group types locks the list on a tap; 5000 ms on the main looper's clock is
        // enough for it to be enabled again.
        for (int wall : new int[]{20, 19, 17}) {
            groupRow(tab.offersList, wall).taskRow.performClick();
            AppTest.idle();
            assertFalse(tab.offersList.isEnabled()); // locked while the wall opens
            later(5000);
            assertTrue(tab.offersList.isEnabled());
        }
        assertTrue(ShadowToast.showedToast("No ad to show.")); // the tab's own, when NativeX has no ad
        // Paired by index with urls: types 13 and 21 append sub to their base URL, while type 6
        // puts it in place of {sub_id}.
        int[] web = {13, 21, 6};
        String[] urls = {activity.getString(R.string.adworks_url) + sub, activity.getString(R.string.adscendmedia_url) + sub,
                activity.getString(R.string.everbadge_url).replace("{sub_id}", sub)};
        for (int i = 0; i < web.length; i++) {
            groupRow(tab.offersList, web[i]).taskRow.performClick();
            WebView page = shown(OfferWebFragment.class).getView().findViewById(R.id.webview);
            assertEquals(urls[i], shadowOf(page).getLastLoadedUrl());
            // Goes back to the tab, then moves the clock 5 s on before the next group is tapped.
            activity.onBackPressed();
            later(5000);
        }
    }

    @Test
    public void startedTaskIsRewardedOnceItsAppIsInstalledAndInFront() throws Exception {
        // Position 1 is Quick Notes, the first group's first child.
        String user = startTask(1);
        String click = shadowOf(activity).getNextStartedActivity().getDataString();
        // Only the prefix is compared; whatever follows the last dash of click_id is not checked.
        assertTrue(click, click.startsWith(new UserSession(activity).getBaseUrl() + "page/click?camp=501&click_id=" + user + "-501-"));
        // Starting the task starts MyService after the click page; its intent is passed on so the
        // same service can be run.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        completeTask(service, "com.example.quicknotes");
        // A new account's wallet is 20 in every check here, so 20 + 12 is a reward of 12.
        AppTest.waitFor(() -> wallet() == 20 + 12);
    }

    /** A task page that leads to the store on a phone with no app for store links ends the wait. */
    @Test
    public void storeLinkWithNoAppToOpenItEndsTheWait() throws Exception {
        startTask(3);
        // WebLoader keeps its wait dialog and web view in private fields of its static instance,
        // so they are read by reflection.
        Dialog wait = ReflectionHelpers.getField(WebLoader.instance, "dialog");
        WebView page = ReflectionHelpers.getField(WebLoader.instance, "webView");
        // With checkActivities(true), Robolectric's startActivity throws ActivityNotFoundException
        // when no activity resolves the intent.
        shadowOf(activity.getApplication()).checkActivities(true); // nothing takes market links
        // Calls the page's client directly, as WebView would when the page moves to this link.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.example.wordpuzzle");
        AppTest.waitFor(() -> !wait.isShowing());
    }

    /** Verify on a task whose app is missing offers the retry; the retried task (it carries only its key) is rewarded, then a retention day claimed. */
    @Test
    public void inProgressTaskIsVerifiedRetriedRewardedAndItsRetentionClaimed() throws Exception {
        startTask(2);
        View row = ongoingRow();
        assertEquals("Daily Steps", text(row, R.id.appNameTV));
        row.findViewById(R.id.verifyBtn).performClick();
        // The progress dialog has no message, so dialogText() stays empty until the result dialog
        // replaces it.
        AppTest.waitFor(() -> !dialogText().isEmpty());
        assertEquals("It seems you could not complete the offer. You can try again.", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btCancel).performClick(); // retry
        AppTest.waitFor(() -> shown(NavigationTarget.class) != null);
        shown(NavigationTarget.class).getView().findViewById(R.id.navStartBtn).performClick();
        AppTest.idle();
        // The retried start launches MyService again, and that newer intent is used.
        completeTask(shadowOf(activity).getNextStartedService(), "com.example.dailysteps");
        AppTest.waitFor(() -> wallet() == 20 + 8);

        // 86400000 ms is 24 hours; one second more makes the day-1 retention step due.
        BackendServer.advanceClock(86400000L + 1000);
        ViewGroup rows = ongoingRow().findViewById(R.id.optionPanel);
        assertEquals(3, rows.getChildCount()); // the install, then day 1 (due) and day 3
        rows.getChildAt(1).findViewById(R.id.verifyBtn).performClick();
        AppTest.waitFor(() -> "You earned 3 for keeping the app.".equals(ShadowToast.getTextOfLatestToast()));
        // The tab reloads its deals after the claim; the wait ends once the stored retention_data
        // shows that step as complete.
        AppTest.waitFor(() -> ongoingTab().deals.get(0).get("retention_data").toString().contains("\"complete\"")); // refreshed
        // 20 + 8 + 3 = 31: the starting balance, the install reward and the day-1 retention
        // reward; delta 0 because the wallet is a double.
        assertEquals(20 + 8 + 3, wallet(), 0);
    }

    @Test
    public void inProgressTaskVerifiedWhileInstalledSendsMissingReport() throws Exception {
        startTask(2);
        // Installing before the check makes the verify reply take the installed path rather than
        // the retry one.
        install("com.example.dailysteps");
        ongoingRow().findViewById(R.id.verifyBtn).performClick();
        AppTest.waitFor(() -> !dialogText().isEmpty());
        assertEquals("Your installation has been found and we are verifying it.", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btCancel).performClick(); // report
        AppTest.idle();
        // The report button of the following dialog sends the report.
        ShadowDialog.getLatestDialog().findViewById(R.id.reportTV).performClick();
        AppTest.waitFor(() -> dialogText().startsWith("Thank you, your report has been sent"));
    }

    /** A check, and then a retry, that get no reply end with the progress dialog gone. */
    @Test
    public void inProgressChecksWithoutReplyHideTheProgress() throws Exception {
        startTask(2);
        View row = ongoingRow();
        AppTest.noReply(() -> row.findViewById(R.id.verifyBtn).performClick(), () -> { });
        // The progress dialog lives in the activity's private progressDialog field.
        assertFalse(ReflectionHelpers.<Dialog>getField(activity, "progressDialog").isShowing());
        later(3000); // the button takes taps again
        row.findViewById(R.id.verifyBtn).performClick();
        AppTest.waitFor(() -> !dialogText().isEmpty());
        AppTest.noReply(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btCancel).performClick(), () -> { }); // retry
        assertFalse(ReflectionHelpers.<Dialog>getField(activity, "progressDialog").isShowing());
    }

    /** An offer page whose stall times out just as its screen is destroyed does nothing more. */
    @Test
    public void stalledOfferPageTimeoutAfterTheScreenIsGone() throws Exception {
        // Built through a controller, not AppTest.mainScreen, so that the test can pause, stop and
        // destroy the screen itself.
        ActivityController<MainFragmentActivity> screen = Robolectric.buildActivity(MainFragmentActivity.class, AppTest.signUp(null, email)).setup();
        activity = screen.get();
        AppTest.waitFor(() -> UserSession.offers.size() > 0);
        later(1500);
        // Type 21 is one of the web groups whose page opens in OfferWebFragment.
        groupRow(shown(FrontPageFragment.class).firstTab.offersList, 21).taskRow.performClick();
        WebView page = shown(OfferWebFragment.class).getView().findViewById(R.id.webview);
        // Tells the page's chrome client that loading reached 100, as WebView would.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        later(9000); // the watcher sees the stall and posts its timeout
        // Sleeps in real time, since later() moves only the main looper's clock.
        Thread.sleep(300);
        screen.pause().stop().destroy();
        // Runs whatever the destroyed screen left posted; the test passes as long as nothing
        // throws.
        AppTest.idle();
    }

    @Test
    public void socialTaskSharedThroughTwitterClaimsItsReward() throws Exception {
        offersTab();
        openTwitterTasks();
        SocialDealFragment social = shown(SocialDealFragment.class);
        // UserSession.deals is the static list that the social tasks page fills from its reply.
        AppTest.waitFor(() -> UserSession.deals.size() == 1);
        // The task list is the first child of the fragment's root view.
        ListView deals = (ListView) ((ViewGroup) social.getView()).getChildAt(0);
        // The row is built straight from the adapter, without laying the list out.
        View row = deals.getAdapter().getView(0, null, deals);
        assertEquals("Follow us on Twitter", text(row, R.id.tvApp));

        row.findViewById(R.id.btSelect).performClick();
        // the user signs in to Twitter: the result comes back through the button's callback
        e<u> signedIn = ReflectionHelpers.getField(row.findViewById(R.id.twitter_login_button), "callback");
        k<u> session = new k<>();
        session.a = new u();
        signedIn.a(session);
        // The tweet page is started for a result; handing RESULT_OK back to the activity is what
        // makes the app claim the reward.
        Intent tweet = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet"));
        shadowOf(activity).receiveResult(tweet, Activity.RESULT_OK, new Intent());
        AppTest.waitFor(() -> "You earned 5.".equals(dialogText()));
        // 20 + 5: a new account's 20 plus this task's reward of 5.
        assertEquals(20 + 5, wallet(), 0);
    }

    /** Replies that come after the social tasks page was left, its list and then a reward claim, are dropped. */
    @Test
    public void socialTaskRepliesAfterLeavingAreDropped() throws Exception {
        offersTab();
        AppTest.noReply(() -> {
            openTwitterTasks();
            AppTest.idle(); // the page asks for its list
        }, activity::onBackPressed);

        // The page is opened again, and this time it gets its list, so a task can be started.
        openTwitterTasks();
        AppTest.waitFor(() -> UserSession.deals.size() == 1);
        ListView deals = (ListView) ((ViewGroup) shown(SocialDealFragment.class).getView()).getChildAt(0);
        View row = deals.getAdapter().getView(0, null, deals);
        row.findViewById(R.id.btSelect).performClick();
        k<u> session = new k<>();
        session.a = new u();
        ReflectionHelpers.<e<u>>getField(row.findViewById(R.id.twitter_login_button), "callback").a(session);
        Intent tweet = shadowOf(activity).getNextStartedActivityForResult().intent;
        AppTest.noReply(() -> shadowOf(activity).receiveResult(tweet, Activity.RESULT_OK, new Intent()), activity::onBackPressed); // the claim
    }

    /** A refused reply keeps the listed offers and tasks and stores the server's message; a reply that is not JSON is not read. */
    @Test
    public void refusedRepliesKeepTheLists() {
        Context app = RuntimeEnvironment.getApplication();
        UserSession.offers.add(new Offer());
        ResponseParser parser = new ResponseParser();
        // org.json accepts single quotes and unquoted keys, so these short replies parse as JSON.
        parser.parseOffers("{status:'0',message:'refused'}", app);
        assertEquals("0", parser.status);
        assertEquals(1, UserSession.offers.size());
        assertEquals("refused", new UserSession(app).getMessage());

        // The tab is never attached to a screen; parse only needs its deals and status fields.
        DealsFragment4 tab = new DealsFragment4();
        tab.deals = new ArrayList<>(Collections.singletonList(new LinkedHashMap<>()));
        DealsResponseParser reader = new DealsResponseParser();
        // A refused reply still counts as read, so parse returns true; only text that is not JSON
        // gives false.
        assertTrue(reader.parse(app, "{status:'0',message:'busy'}", tab));
        assertEquals("0", tab.status);
        assertEquals(1, tab.deals.size());
        assertFalse(reader.parse(app, "<html>", tab));
    }

    // ---- steps ----

    /** Signs up, opens the main screen and waits for the offers tab's list, its first group opened. */
    private OffersFragment offersTab() throws Exception {
        // Signs up with this test's email and opens the main screen.
        activity = AppTest.mainScreen(email);
        FrontPageFragment front = shown(FrontPageFragment.class);
        AppTest.waitFor(() -> front.firstTab != null && UserSession.offers.size() > 0);
        // The 1.5 s lets the first group open by itself before rows are counted or tapped.
        later(1500);
        return front.firstTab;
    }

    /** Opens the social tasks group's second child, Twitter, from the offers tab on screen. */
    private void openTwitterTasks() {
        ExpandableRecyclerView list = shown(FrontPageFragment.class).firstTab.offersList;
        // Type 18 is the social tasks group; tapping its header expands it.
        groupRow(list, 18).taskRow.performClick();
        AppTest.idle();
        holder(list, 3).parentLayout.performClick();
    }

    /** Starts the task of the first group's child at that list position from its page; returns the user id. */
    private String startTask(int position) throws Exception {
        holder(offersTab().offersList, position).parentLayout.performClick();
        // The start button on the app's page begins the task.
        shown(NavigationTarget.class).getView().findViewById(R.id.navStartBtn).performClick();
        AppTest.idle();
        return new UserSession(activity).getUserId();
    }

    /** The package is installed, MyService runs, and the app comes to the front. */
    private void completeTask(Intent service, String pkg) throws Exception {
        install(pkg);
        // Creates the service with the intent the app started and runs one start command (flags 0,
        // start id 1).
        Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, 4242, new String[]{pkg});
        // The package's process is reported as in the foreground, the other condition for the
        // reward.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Robolectric's package manager then returns this package as installed when the app looks
        // it up.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Goes back to the front page, opens the in-progress tab and returns its first row once listed. */
    private View ongoingRow() throws Exception {
        // Presses back until the front page is on screen again.
        while (shown(FrontPageFragment.class) == null)
            activity.onBackPressed();
        // The pager is static on FrontPageFragment; page 1 is the in-progress tab.
        FrontPageFragment.pager.setCurrentItem(1);
        // The tab must have loaded one deal from a reply with status "1"; before that its row
        // would be stale or missing.
        AppTest.waitFor(() -> ongoingTab().deals.size() == 1 && "1".equals(ongoingTab().status));
        RecyclerView list = ongoingTab().getView().findViewById(R.id.dealsRV);
        layout(list);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private DealsFragment4 ongoingTab() {
        // The front page's second child fragment is taken to be the in-progress tab.
        return (DealsFragment4) shown(FrontPageFragment.class).getChildFragmentManager().getFragments().get(1);
    }

    /**
     * Finds a group header by matching the title of each offer of that type against the headers'
     * descText, since the offer list gives no list positions; throws AssertionError if no header
     * matches.
     */
    private OfferViewHolder groupRow(RecyclerView list, int type) {
        for (Offer offer : UserSession.offers)
            for (int p = 0; offer.getType() == type && p < list.getAdapter().getItemCount(); p++) {
                OfferViewHolder h = holder(list, p);
                // Child rows leave descText null, so only headers can match.
                if (h.descText != null && h.descText.getText().toString().equals(offer.title))
                    return h;
            }
        throw new AssertionError("no group of type " + type);
    }

    private static OfferViewHolder holder(RecyclerView list, int position) {
        // Without measure and layout, the list binds no holders, and
        // findViewHolderForAdapterPosition gives null.
        layout(list);
        return (OfferViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static void layout(View view) {
        // The exact 20000-pixel height lets many rows be laid out in one pass, so rows far down
        // the list get holders too.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    /** The fragment of that type on screen (after pending work runs), or null. */
    private <T extends Fragment> T shown(Class<T> type) {
        // Runs pending work first, so fragment transactions that were only posted have taken
        // effect.
        AppTest.idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded())
                return type.cast(f);
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog, "" when it has none (the progress dialog). */
    private static String dialogText() {
        // tvoldpass is the message view of the app's dialogs; when there is no dialog, or no such
        // view, the result is "".
        TextView message = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.tvoldpass);
        return message == null ? "" : message.getText().toString();
    }

    private static void later(long millis) {
        // Moves the main looper's clock on and runs each task that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private double wallet() {
        // The account's wallet is read as a string and parsed, with 0 when the field is missing.
        return Double.parseDouble(BackendServer.account(email).optString("wallet", "0"));
    }
}
