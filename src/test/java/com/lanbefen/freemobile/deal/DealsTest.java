/*
 * Robolectric tests that sign a new account up against the local backend and open tabs of the main
 * screen. They check what the deal, shop, deal-pager and free-data views show. They also check
 * what the backend and the device's stored campaign data hold afterwards. Helpers find tab
 * fragments, shown fragments, laid-out list rows and views by text. stored parses the device's
 * campaign store, whose first element is the id list followed by one object per id. Each test
 * first puts the backend and Wi-Fi in place through AppTest.setUp.
 */
package com.lanbefen.freemobile.deal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanbefen.freemobile.deal.reciever.DataUsageCalculatorService;
import com.lanbefen.freemobile.deal.utils.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import backend.BackendServer;

/** Deals, shops, deal pager, free data; the usage sync's encryption and stored-campaign rules. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {
    /**
     * Page links the backend hands out start with this base, so assertions compare full URLs
     * against it.
     */
    private static final String BASE = "http://127.0.0.1:" + AppTest.PORT + "/";

    /** The device's per-uid traffic counters (Robolectric reports none): bytes for the one app's uid. */
    @Implements(TrafficStats.class)
    public static class ShadowUidTraffic {
        /**
         * The uid that install gives the test app, so its traffic is the only traffic counted.
         */
        static final int UID = 10123;
        /**
         * Written by the test thread and read by the usage service's thread, hence volatile.
         */
        static volatile long bytes;

        /**
         * Any other uid gets -1, the value TrafficStats returns when counts are unsupported.
         */
        @Implementation protected static long getUidRxBytes(int uid) { return uid == UID ? bytes : -1; }
        /**
         * Sent bytes stay 0 for the test uid, so only the received count changes.
         */
        @Implementation protected static long getUidTxBytes(int uid) { return uid == UID ? 0 : -1; }
    }

    @Before
    public void setUp() throws Exception {
        AppTest.setUp();
    }

    /**
     * nanoTime makes every address new, so each test signs up an account that no earlier test on
     * the shared backend has used.
     */
    private static String email() { return "d" + System.nanoTime() + "@example.com"; }

    /** Brings the front page's tab at that position forward and returns its fragment. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(MainFragmentActivity a, int position, Class<T> type) {
        // The pager is reached through FrontPageFragment's static field; idle lets the chosen
        // tab's fragment attach.
        FrontPageFragment.pager.setCurrentItem(position);
        AppTest.idle();
        FrontPageFragment front = (FrontPageFragment) a.getSupportFragmentManager().findFragmentByTag(FrontPageFragment.class.getName());
        // Returns the first child fragment of the wanted class and fails the test if the tab has
        // none.
        for (Fragment f : front.getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(MainFragmentActivity a, Class<T> type) {
        AppTest.idle();
        // Fragments are tagged with their class name; the result is null when none is shown.
        return (T) a.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /** The list's row at that position, laid out. */
    private static View row(RecyclerView list, int position) throws InterruptedException {
        // Waits until the adapter holds position + 1 items, since rows arrive from the backend.
        AppTest.waitFor(() -> list.getAdapter().getItemCount() > position);
        // The list is measured and laid out at 1080 by 1920 so that it creates view holders;
        // before layout findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** The first view under root whose text is the given one. */
    private static View withText(View root, String text) {
        // The search is depth-first in child order, and the match must be exact.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    private static String loadedUrl(Fragment web) { return shadowOf((WebView) web.getView().findViewById(R.id.webview)).getLastLoadedUrl(); }

    @Test
    public void dealsFeedCardOpensDetailsAndBuyOpensClickUrl() throws Exception {
        MainFragmentActivity a = AppTest.mainScreen(email());
        // Position 2 of the front page is the deals feed, whose data comes from the outside host
        // routed to the local backend.
        DealsFragment2 deals = tab(a, 2, DealsFragment2.class);
        View card = row((RecyclerView) deals.getView().findViewById(R.id.dealsRV), 0);
        assertEquals("Wireless earbuds, 40% off", text(card, R.id.dealDesc1));

        card.findViewById(R.id.dealsCV).performClick();
        View details = shown(a, DealDetailsFragment.class).getView();
        assertEquals("SoundShop", text(details, R.id.dealName));
        assertEquals("40% off", text(details, R.id.dealDesc2));

        details.findViewById(R.id.buyTV).performClick();
        // Buy opens the deal's click URL in the web view fragment.
        assertEquals(BASE + "page/deal?id=f1", loadedUrl(shown(a, WebViewFragment.class)));
    }

    @Test
    public void shopTapOpensItsLink() throws Exception {
        MainFragmentActivity a = AppTest.mainScreen(email());
        DealsFragment5 shops = tab(a, 3, DealsFragment5.class);
        RecyclerView grid = shops.getView().findViewById(R.id.dealsRV);
        View second = row(grid, 1);
        // The shop grid holds exactly three shops; the second one is tapped.
        assertEquals(3, grid.getAdapter().getItemCount());
        second.performClick();
        assertEquals(BASE + "page/shop?id=musicstream", loadedUrl(shown(a, WebViewFragment.class)));
    }

    /** A stored tab list that starts with the shops shows them on the first page. */
    @Test
    public void shopsAsFirstStoredTabAreListed() throws Exception {
        Intent main = AppTest.signUp(null, email());
        // The tab list is stored before the main screen is built, so the front page reads it.
        // org.json accepts the unquoted keys and single quotes.
        RuntimeEnvironment.getApplication().getSharedPreferences("MojoData", 0).edit()
                .putString("tabs", "[{id:'4',name:'SHOPS'},{id:'1',name:'NEW'}]").commit();
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class, main).setup().get();
        RecyclerView grid = tab(a, 0, DealsFragment5.class).getView().findViewById(R.id.dealsRV);
        // The count is awaited, not asserted, because shops load asynchronously.
        AppTest.waitFor(() -> grid.getAdapter().getItemCount() == 3);
    }

    /** A load error the page reports after back has closed it is dropped. */
    @Test
    public void pageErrorAfterBackIsDropped() throws Exception {
        MainFragmentActivity a = AppTest.mainScreen(email());
        row((RecyclerView) tab(a, 3, DealsFragment5.class).getView().findViewById(R.id.dealsRV), 0).performClick();
        WebView web = shown(a, WebViewFragment.class).getView().findViewById(R.id.webview);
        // Back closes the page before the error arrives.
        a.onBackPressed();
        AppTest.idle();
        // The error is delivered to the closed page's own client, as a late callback would be.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", BASE + "page/shop");
        // The dropped error neither reopens the page nor crashes the screen.
        assertEquals(null, shown(a, WebViewFragment.class));
    }

    @Test
    public void dealPageRedeemsGiftCard() throws Exception {
        String email = email();
        MainFragmentActivity a = AppTest.mainScreen(email);
        // After a credit of 180 the balance reaches 200, so the new account already held 20.
        BackendServer.credit(email, 180);
        // Reloads the user's data, so the session picks up the credited balance.
        a.loadUserInfo();
        AppTest.waitFor(() -> new UserSession(a).getWalletBalance() == 200);

        DealsFragment pager = tab(a, 4, DealsFragment.class);
        // The pager fills its child pages only once the offers load.
        AppTest.waitFor(() -> pager.getChildFragmentManager().getFragments().size() > 0);
        View page = pager.getChildFragmentManager().getFragments().get(0).getView();
        assertEquals("An Amazon gift card worth Rs. 100", text(page, R.id.descTV));

        // Tapping the offer opens a dialog, and its two buttons confirm the redemption in turn.
        page.findViewById(R.id.offerIV).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvUpdateAge).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btChange).performClick();
        // 200 minus the card's 100 leaves 100 on the backend.
        AppTest.waitFor(() -> BackendServer.account(email).optDouble("wallet") == 100);
    }

    @Test
    @Config(shadows = ShadowUidTraffic.class)
    public void freeDataJoinLaunchesAppAndMeasuredUsageSyncs() throws Exception {
        String email = email();
        // Installed before the main screen opens, so the first campaign's app counts as present.
        install("com.example.newstoday", ShadowUidTraffic.UID);
        MainFragmentActivity a = AppTest.mainScreen(email);
        // Usage is measured on mobile data, so the network switches away from Wi-Fi after sign-up.
        AppTest.network(ConnectivityManager.TYPE_MOBILE);
        DealsFragment3 freeData = tab(a, 5, DealsFragment3.class);
        RecyclerView list = freeData.getView().findViewById(R.id.dealsRV);
        assertEquals("Use 50MB & Get 50MB back", text(row(list, 0), R.id.appDescTV));
        assertEquals("Install & use to get 100MB back", text(row(list, 1), R.id.appDescTV));

        row(list, 0).findViewById(R.id.parentCV).performClick();
        // Confirms the join dialog by its OK label, since the button has no id used here.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
        Intent launched = LoginTest.mainScreenOf(a);
        // The next started activity is the installed app's launcher.
        assertEquals("com.example.newstoday", launched.getComponent().getPackageName());
        // Joining also starts the usage service, whose intent is reused below.
        Intent service = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(DataUsageCalculatorService.class.getName(), service.getComponent().getClassName());

        // The service counts what the app used after its first pass: 2 MB.
        ShadowUidTraffic.bytes = 5000;
        DataUsageCalculatorService device = Robolectric.buildIntentService(DataUsageCalculatorService.class, service).create().get();
        // onHandleIntent keeps looping until stopped, so it runs on its own thread; as a daemon it
        // cannot keep the JVM alive.
        Thread run = new Thread(() -> ReflectionHelpers.callInstanceMethod(device, "onHandleIntent", ClassParameter.from(Intent.class, service)));
        run.setDaemon(true);
        run.start();
        // The first pass records 5000 bytes as its baseline in the campaign object, which is
        // element 1 after the id list.
        AppTest.waitFor(() -> stored(a).optJSONObject(1).optLong("last_data_count") == 5000);
        ShadowUidTraffic.bytes = 5000 + 2048000;
        AppTest.waitFor(() -> stored(a).optJSONObject(1).optLong("data") > 0);
        // The static flag ends the service's loop, and join waits for its last pass.
        DataUsageCalculatorService.stopped = true;
        run.join();
        // Usage is the new count minus the baseline: 2053000 − 5000 = 2048000.
        assertEquals(2048000, stored(a).getJSONObject(1).getLong("data"));

        // The next main screen syncs the usage: the backend adds it, the device resets it.
        MainFragmentActivity again = Robolectric.buildActivity(MainFragmentActivity.class, a.getIntent()).setup().get();
        // The backend reports 2048000 bytes as "2", that is 1024000 bytes per MB.
        AppTest.waitFor(() -> BackendServer.account(email).optString("total_data").equals("2"));
        // The default of -1 keeps a missing key from passing as a reset.
        AppTest.waitFor(() -> stored(again).optJSONObject(1).optLong("data", -1) == 0);

        // An app not installed opens its campaign, loaded from the backend by its key.
        row(tab(again, 5, DealsFragment3.class).getView().findViewById(R.id.dealsRV), 1).findViewById(R.id.parentCV).performClick();
        AppTest.waitFor(() -> again.findViewById(R.id.navAppNameTV) != null && text(again.getWindow().getDecorView(), R.id.navAppNameTV).equals("Music Stream"));
    }

    /** The sync sends each campaign's MB encrypted by CryptoHelper, which the backend reads; counts reset, gone apps dropped. */
    @Test
    public void usageSyncReportsEveryCampaignAndDropsGoneApps() throws Exception {
        String email = email();
        MainFragmentActivity a = AppTest.mainScreen(email);
        for (String camp : new String[]{"fd1", "fd2", "fd3"}) join(a, camp);
        // Three campaigns with usage: fd1 and fd2 marked as apps, fd3 not.
        new UserSession(a).setCampaignData(new JSONArray().put(new JSONArray().put("fd1").put("fd2").put("fd3"))
                .put(new JSONObject().put("campaignKey", "fd1").put("data", 1536000).put("isApp", 1))
                .put(new JSONObject().put("campaignKey", "fd2").put("data", 2048000).put("isApp", 1))
                .put(new JSONObject().put("campaignKey", "fd3").put("data", 1024000).put("isApp", 0)).toString());

        MainFragmentActivity again = Robolectric.buildActivity(MainFragmentActivity.class, a.getIntent()).setup().get();
        // 1536000 + 2048000 + 1024000 bytes at 1024000 per MB is 1.5 + 2 + 1 = 4.5 MB.
        AppTest.waitFor(() -> BackendServer.account(email).optString("data_usage").startsWith("4.5 MB"));
        // Length 2 is the id list plus a single object: fd1 and fd2 are dropped because they are
        // apps not installed on the device, and fd3 is kept.
        AppTest.waitFor(() -> stored(again).length() == 2);
        JSONArray data = stored(again);
        assertEquals("[\"fd3\"]", data.getJSONArray(0).toString());
        assertEquals("fd3", data.getJSONObject(1).getString("campaignKey"));
        // The synced count is reset to 0.
        assertEquals(0, data.getJSONObject(1).getLong("data"));
    }

    /** Listing the apps stores a campaign the backend has started and drops one it has not started or no longer lists (JsonUtils). */
    @Test
    public void listingKeepsStoredCampaignsInStepWithBackend() throws Exception {
        MainFragmentActivity a = AppTest.mainScreen(email());
        // The backend has started fd1 and fd3 for this user, while the device stores fd1, fd2 and
        // old7.
        join(a, "fd1");
        join(a, "fd3");
        new UserSession(a).setCampaignData(new JSONArray().put(new JSONArray().put("fd1").put("fd2").put("old7"))
                .put(new JSONObject().put("campaignKey", "fd1").put("data", 100))
                .put(new JSONObject().put("campaignKey", "fd2").put("data", 300))
                .put(new JSONObject().put("campaignKey", "old7").put("data", 200)).toString());

        tab(a, 5, DealsFragment3.class);
        // Once the list loads, the ids become fd1 then fd3: fd2 and old7 are dropped and fd3 is
        // added.
        AppTest.waitFor(() -> stored(a).optJSONArray(0).toString().equals("[\"fd1\",\"fd3\"]"));
        JSONArray data = stored(a);
        // Three elements are the id list plus the objects for fd1 and fd3.
        assertEquals(3, data.length());
        // fd1 keeps the usage it already had stored.
        assertEquals(100, data.getJSONObject(1).getLong("data"));
        assertEquals("fd3", data.getJSONObject(2).getString("campaignKey"));
        // The newly added fd3 starts at zero usage.
        assertEquals(0, data.getJSONObject(2).getLong("data"));
    }

    /** Joins a free-data campaign on the backend for the signed-in user (as a join from another device would), once the start's sync is back. */
    private static void join(MainFragmentActivity a, String campId) throws Exception {
        // The free-data page's first sync (from the main screen's start) writes the store when its reply comes.
        AppTest.waitFor(() -> a.getSharedPreferences("MojoData", 0).contains("campaign_data"));
        UserSession s = new UserSession(a);
        // A status of "1" is the backend's success reply to the join.
        assertEquals("1", AppTest.post("join_campaign", "userId", s.getUserId(), "token", s.getToken(),
                "auth_token", s.getAuthToken(), "campId", campId).getString("status"));
    }

    /** Installs an app with a launcher activity under that uid. */
    private static void install(String pkg, int uid) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The uid ties the app to ShadowUidTraffic's counters.
        info.applicationInfo.uid = uid;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // A MAIN/LAUNCHER filter on the activity lets the app be resolved as launchable.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** The stored free-data campaigns: the id list, then one object per id. */
    private static JSONArray stored(MainFragmentActivity a) {
        // Unparseable store contents fail the test instead of throwing a checked exception.
        try { return new JSONArray(new UserSession(a).getCampaignData()); } catch (JSONException e) { throw new AssertionError(e); }
    }
}
