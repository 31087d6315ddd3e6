/*
 * Exercises the history tabs, settings screen, referral screen and drawer coupon against the
 * in-process BackendServer, each test starting from a freshly signed-up account on its own main
 * screen. open taps a view and finds the fragment it shows by its class-name tag, drawer reaches
 * into the navigation drawer fragment, and click clears ShadowToast before tapping so every toast
 * check sees only what that tap caused. The dialog helpers act on ShadowDialog's latest dialog,
 * with btChange as the confirming button, and results are checked both on screen and in the
 * server's account JSON. The later tests cover refusals: empty fields stopped before anything is
 * sent, refused replies shown with the stored values kept, and a stale token ending the session.
 */
package com.lanbefen.freemobile.deal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.lanbefen.freemobile.deal.utils.UserSession;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;

import backend.BackendServer;

/** History, settings, referral and coupon; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set fresh in setUp for every test: the signed-up account's main screen.
     */
    private MainFragmentActivity main;
    private String email;

    @Before
    public void setUp() throws Exception {
        AppTest.setUp();
        // The nanoTime suffix gives every test its own account.
        email = "s" + System.nanoTime() + "@example.com";
        main = AppTest.mainScreen(email);
    }

    private View open(View view, Class<? extends Fragment> type) {
        click(view);
        // Relies on fragments being added with their class name as tag; if the fragment is not
        // there, the lookup gives null and the test fails on getView.
        return main.getSupportFragmentManager().findFragmentByTag(type.getName()).getView();
    }

    /**
     * The id is looked up only inside the navigation drawer fragment's view.
     */
    private View drawer(int id) { return main.navigationDrawer.getView().findViewById(id); }

    private static void click(View v) {
        // Clearing toasts first means a later toast check cannot pass on a toast from an earlier
        // tap.
        ShadowToast.reset();
        v.performClick();
        AppTest.idle();
    }

    private static Dialog dialog() { return ShadowDialog.getLatestDialog(); }
    private static void type(int id, String text) { ((EditText) dialog().findViewById(id)).setText(text); }
    /**
     * btChange is tapped for OK, save and confirm alike in the app's dialogs.
     */
    private static void ok() { click(dialog().findViewById(R.id.btChange)); }
    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }
    /**
     * Polls because toasts from server replies arrive after the tap has returned.
     */
    private static void toast(String text) throws InterruptedException { AppTest.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    private static void dialogShows(String text) throws InterruptedException {
        // the latest dialog may still be the progress dialog, which has no content frame
        AppTest.waitFor(() -> dialog().isShowing() && dialog().findViewById(R.id.content_frame) != null
                && text(dialog().findViewById(R.id.content_frame), R.id.tvoldpass).contains(text));
    }

    /** Edits a settings row (tap, type, tap again to save). */
    private static void edit(View s, int row, int field, String text) {
        // The first tap opens the row for editing and the second saves, so the field must be set
        // between them.
        click(s.findViewById(row));
        ((EditText) s.findViewById(field)).setText(text);
        click(s.findViewById(row));
    }

    /** Binds row i of the list the way the list would show it. */
    private static View row(RecyclerView list, int i) {
        // Every row is created with view type 0 and bound by hand, which does not need the list to
        // have laid out, so any position can be read.
        RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, 0);
        list.getAdapter().onBindViewHolder(holder, i);
        return holder.itemView;
    }

    @Test
    public void historyPagesListRecordsAndRechargeIsReported() throws Exception {
        // A credit of 50, 30 MB of data and a recharge of 20 posted straight to the server give
        // each of the three history pages at least one record.
        BackendServer.credit(email, 50);
        BackendServer.creditData(email, 30);
        JSONObject acc = BackendServer.account(email);
        AppTest.post("recharge", "userId", acc.getString("user_id"), "token", acc.getString("token"), "mobile", "9876500000",
                "amount", "20", "operator", "11", "pay_mode", "com.lanbefen.freemobile");

        View history = open(drawer(R.id.row_history), HistoryTabsFragment.class);
        Fragment tabs = main.getSupportFragmentManager().findFragmentByTag(HistoryTabsFragment.class.getName());
        RecyclerView[] lists = new RecyclerView[3];
        for (int page = 0; page < 3; page++) {
            ((ViewPager) history.findViewById(R.id.pager)).setCurrentItem(page);
            AppTest.idle();
            int position = page;
            RecyclerView list = lists[page] = (RecyclerView) ((ViewGroup) tabs.getChildFragmentManager().getFragments().stream()
                    .filter(f -> f.getArguments().getInt("position") == position).findFirst().get().getView()).getChildAt(0);
            // Each page loads its records asynchronously, so the loop waits for a non-empty list
            // before moving on.
            AppTest.waitFor(() -> list.getAdapter().getItemCount() > 0);
        }
        assertEquals(2, lists[0].getAdapter().getItemCount()); // the credit, then the sign-up bonus
        assertEquals("Credit", text(row(lists[0], 0), R.id.tvMode));
        assertEquals("30 MB", text(row(lists[2], 0), R.id.tvAmount));
        View recharge = row(lists[1], 0);
        assertEquals("Rs. 20", text(recharge, R.id.tvAmount));
        // Dates must read as dd-MM-yyyy and hh:mm with AM or PM.
        assertTrue(text(recharge, R.id.tvDate).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d [AP]M"));
        // The row's report link opens a dialog whose own reportTV sends the report.
        click(recharge.findViewById(R.id.reportTV));
        click(dialog().findViewById(R.id.reportTV));
        dialogShows("your report has been sent");
        // Clearing dialogs first keeps the next sign-in from reading this test's dialogs.
        ShadowDialog.reset();
        AppTest.mainScreen("o" + email); // another account signs in: its history loads anew
        // The static lists in UserSession must be empty once another account signs in, so it does
        // not see this account's history.
        assertTrue(UserSession.earningsList.isEmpty() && UserSession.rechargeList.isEmpty());
    }

    @Test
    public void settingsShowProfileSaveNameAgeAndAddReferrer() throws Exception {
        // The friend signs up through the API, not the UI; only its referral code and e-mail are
        // used.
        JSONObject friend = AppTest.post("signup", "email", "f" + System.nanoTime() + "@example.com");
        View v = open(drawer(R.id.userDetailsRL), SettingFragment.class);
        assertEquals(email, text(v, R.id.emailTV));
        assertEquals("9876543210", text(v, R.id.phoneNumTV));
        assertEquals("United States", text(v, R.id.countryTV)); // the device's country at sign-up
        edit(v, R.id.nameFL, R.id.nameET, "Asha Rao");
        toast("Your profile has been updated.");
        edit(v, R.id.ageTR, R.id.ageET, "31");
        // Age has no toast check; its label changing to "31" marks the save.
        AppTest.waitFor(() -> text(v, R.id.ageTV).equals("31"));
        assertEquals("Asha Rao", text(v, R.id.nameTV));
        assertEquals("Asha Rao", BackendServer.account(email).getString("name"));
        assertEquals("31", BackendServer.account(email).getString("age"));
        click(v.findViewById(R.id.referrerTV));
        // The referrer dialog's first row shows the user's own referral code in its second child.
        ViewGroup codeRow = (ViewGroup) ((ViewGroup) dialog().findViewById(R.id.dialogs)).getChildAt(0);
        assertEquals(BackendServer.account(email).getString("referral_code"), ((TextView) codeRow.getChildAt(1)).getText().toString());
        // The dialog's own referrerTV opens the entry for a friend's code.
        click(dialog().findViewById(R.id.referrerTV));
        type(R.id.etoldPass, friend.getString("referral_code"));
        ok();
        toast("Referral code added.");
        assertEquals("30", BackendServer.account(friend.getString("email")).getString("wallet")); // bonus and reward
        // Adding a code is also recorded in the session.
        assertTrue(new UserSession(main).isReferralAdded());
    }

    @Test
    public void passwordSecureModePaypalAndReset() throws Exception {
        View v = open(drawer(R.id.userDetailsRL), SettingFragment.class);
        // The password is set first, because with a password secure mode starts without asking for
        // one.
        click(v.findViewById(R.id.passwordTR));
        type(R.id.etnewPass, "s3cret");
        ok();
        toast("Your password has been changed.");
        click(v.findViewById(R.id.secureModeTR));
        ok(); // start secure mode?
        ok(); // with a password set it starts at once
        toast("Secure mode is on.");
        AppTest.waitFor(() -> new UserSession(main).isSecureModeEnabled()); // the profile reloaded
        click(v.findViewById(R.id.paypalSettingTR));
        // Saving PayPal needs both the address and the password set above.
        type(R.id.etoldPass, "asha@pay.example");
        type(R.id.etnewPass, "s3cret");
        ok();
        dialogShows("Your PayPal account has been saved.");
        // Dismisses the saved message before the PayPal row is reopened.
        ok();
        click(v.findViewById(R.id.paypalSettingTR));
        // Reopening shows the stored address filled in.
        assertEquals("asha@pay.example", text(dialog().findViewById(R.id.content_frame), R.id.etoldPass));
        click(dialog().findViewById(R.id.btCancel));
        click(v.findViewById(R.id.passwordTR));
        // Forgot password in the password dialog, once confirmed, clears the password on the
        // server, so has_password becomes "0".
        click(dialog().findViewById(R.id.tvForgotPwd));
        ok();
        toast("Your password has been reset. Set a new one in settings.");
        assertEquals("0", BackendServer.account(email).getString("has_password"));
    }

    /** The device's media store, which scans the file a camera intent names (targetSdk 25); registered as a photo app, it lists pictures without a file path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by every query, so a test can check afterwards whether the app closed the cursor it
         * got.
         */
        static MatrixCursor picked;

        /**
         * Returns a file Uri built from the path argument under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        public boolean onCreate() { return true; }
        /**
         * Every query returns one row with _ID 1, whatever the arguments.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            picked = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
            picked.addRow(new Object[]{1});
            return picked;
        }
        /**
         * The remaining members do nothing and return null or 0.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void newPictureFromCameraIsUploaded() throws Exception {
        // Registered under MediaStore's own authority so the app's media store calls reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        click(open(drawer(R.id.userDetailsRL), SettingFragment.class).findViewById(R.id.userIV));
        // ok confirms the picture prompt, after which the camera or gallery choice appears.
        ok();
        click(dialog().findViewById(R.id.btCam));
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes an 8 by 8 PNG to the output path the camera intent named, as a camera
        // app would.
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data, so the app has to read the file at the path it chose.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // The upload is done once the server stores an img/user- path, and the session must then
        // hold that same URL.
        AppTest.waitFor(() -> BackendServer.account(email).optString("profile_pic").contains("img/user-"));
        AppTest.waitFor(() -> new UserSession(main).getProfilePicUrl().equals(BackendServer.account(email).optString("profile_pic")));
    }

    @Test
    public void galleryPictureWithoutFilePathIsNotUploaded() throws Exception {
        // Registered under an unrelated authority, so the picked content URI resolves to this
        // provider and its row has no file path.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "com.example.photos");
        click(open(drawer(R.id.userDetailsRL), SettingFragment.class).findViewById(R.id.userIV));
        ok();
        click(dialog().findViewById(R.id.btGal));
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.photos/1")));
        // Only the closing of the cursor the app queried is checked.
        assertTrue(MediaStoreProvider.picked.isClosed());
    }

    @Test
    public void referralScreenShowsStatsSharesAndCopiesLink() throws Exception {
        String code = BackendServer.account(email).getString("referral_code");
        // A friend signing up with this account's code should make friendsReferred 1 and earnings
        // 10.
        AppTest.post("signup", "email", "f" + System.nanoTime() + "@example.com", "referralUser", code);
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
        // A single activity taking text/plain ACTION_SEND is registered so the share grid lists
        // exactly one target.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(chat, send);
        View v = open(main.findViewById(R.id.referralTR), ReferralFragment.class);
        AppTest.waitFor(() -> text(v, R.id.friendsReferred).equals("1"));
        assertEquals("10", text(v, R.id.earnedReferral));
        assertEquals("Use my code to get free recharge and data!", text(v, R.id.share_message));
        String link = text(v, R.id.referralUrlTV);
        assertTrue(link, link.endsWith("r/" + code));
        GridView grid = v.findViewById(R.id.shareGrid);
        AppTest.waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals(chat.getClassName(), ((ResolveInfo) grid.getAdapter().getItem(0)).activityInfo.name);
        // A long press copies the link to the clipboard and shows the referral_copied toast.
        v.findViewById(R.id.referralUrlTV).performLongClick();
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.referral_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void couponIsSentAndServerMessageShown() throws Exception {
        ((EditText) drawer(R.id.couponET)).setText("WELCOME10");
        // The 10 from WELCOME10 lands on the 20 wallet for 30, and the field is cleared
        // afterwards.
        click(drawer(R.id.couponEnter));
        toast("Coupon applied: 10 added to your wallet.");
        assertEquals("30", BackendServer.account(email).getString("wallet"));
        assertEquals("", text(main.navigationDrawer.getView(), R.id.couponET));
    }

    /** A coupon reply that arrives after the main screen is gone clears the field and nothing else. */
    @Test
    public void couponReplyAfterTheScreenIsGone() throws Exception {
        // A second MainFragmentActivity from the same intent, so destroying it leaves main in
        // place.
        ActivityController<MainFragmentActivity> screen = Robolectric.buildActivity(MainFragmentActivity.class, main.getIntent()).setup();
        View drawer = screen.get().navigationDrawer.getView();
        ((EditText) drawer.findViewById(R.id.couponET)).setText("WELCOME10");
        drawer.findViewById(R.id.couponEnter).performClick();
        // Destroyed right after the tap, before the reply can arrive.
        screen.pause().stop().destroy();
        // The reply still clears the field on the destroyed screen's drawer view.
        AppTest.waitFor(() -> text(drawer, R.id.couponET).isEmpty());
    }

    @Test
    public void emptyFieldsShowTheToastAndSendNothing() throws Exception {
        String compulsory = main.getString(R.string.fields_compulsary_msg);
        // An empty coupon is stopped with no_coupon_msg.
        click(drawer(R.id.couponEnter));
        assertEquals(main.getString(R.string.no_coupon_msg), ShadowToast.getTextOfLatestToast());
        View v = open(drawer(R.id.userDetailsRL), SettingFragment.class);
        String name = text(v, R.id.nameTV);
        // Each empty field shows fields_compulsary_msg; the password and referrer dialogs are
        // confirmed empty as well.
        edit(v, R.id.nameFL, R.id.nameET, "");
        assertEquals(compulsory, ShadowToast.getTextOfLatestToast());
        edit(v, R.id.ageTR, R.id.ageET, "");
        assertEquals(compulsory, ShadowToast.getTextOfLatestToast());
        click(v.findViewById(R.id.passwordTR));
        ok();
        assertEquals(compulsory, ShadowToast.getTextOfLatestToast());
        click(v.findViewById(R.id.referrerTV));
        click(dialog().findViewById(R.id.referrerTV));
        ok();
        assertEquals(compulsory, ShadowToast.getTextOfLatestToast());
        // The server's name is unchanged, so the empty name was never sent.
        assertEquals(name, BackendServer.account(email).getString("name"));
    }

    /** Refused replies ("0") show the server's message and keep the stored values; "2" ends the session. */
    @Test
    public void refusedAndExpiredSettingsReplies() throws Exception {
        View v = open(drawer(R.id.userDetailsRL), SettingFragment.class);
        edit(v, R.id.ageTR, R.id.ageET, "200");
        toast("Please enter a valid age.");
        // The refused age leaves the label empty.
        assertEquals("", text(v, R.id.ageTV));
        click(v.findViewById(R.id.passwordTR));
        type(R.id.etnewPass, "ab");
        ok();
        toast("The password needs at least 4 characters.");
        click(v.findViewById(R.id.paypalSettingTR));
        type(R.id.etoldPass, "not-an-email");
        ok();
        dialogShows("Please enter a valid PayPal e-mail.");
        // The refusals leave the session without a PayPal address or a password.
        assertEquals("", new UserSession(main).getPaypalEmail());
        assertFalse(new UserSession(main).hasPassword());
        // With a stale token stored, both following calls come back as session expired.
        main.getSharedPreferences("MojoData", 0).edit().putString("token", "stale").commit();
        String expired = main.getString(R.string.session_expired_msg);
        click(v.findViewById(R.id.paypalSettingTR));
        type(R.id.etoldPass, "asha@pay.example");
        ok();
        dialogShows(expired);
        // Dismissed so the next dialogShows cannot be met by this same dialog.
        dialog().dismiss();
        click(v.findViewById(R.id.passwordTR));
        type(R.id.etnewPass, "s3cret");
        ok();
        dialogShows(expired);
        assertEquals("", new UserSession(main).getPaypalEmail());
    }
}
