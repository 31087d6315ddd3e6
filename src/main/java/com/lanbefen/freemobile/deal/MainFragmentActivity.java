/*
 * Runs the app's main screen: a navigation drawer, a tabbed app bar, a frame that holds the
 * current content fragment, and a main floating button that fans out a recharge button and a data
 * button. onCreate picks the first fragment, requests the user's info, and wires up the buttons
 * and the app bar. showFragment swaps fragments into the frame, and onBackPressed walks back
 * through them, using public static flags that other classes can set. The balances in the header
 * are read from UserSession and are refreshed after the user-info reply and on every resume. Any
 * message sent to the static MessageHandler starts a version check, which can show an optional or
 * a forced update dialog.
 */
package com.lanbefen.freemobile.deal;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.services.ServiceUtils;
import com.lanbefen.freemobile.deal.utils.AdConfigStore;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.KeyboardUtils;
import com.lanbefen.freemobile.deal.utils.LocationHelper;
import com.lanbefen.freemobile.deal.utils.MenuController;
import com.lanbefen.freemobile.deal.utils.PageFactory;
import com.lanbefen.freemobile.deal.utils.ResponseParser;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.lanbefen.freemobile.deal.utils.WebLoader;
import com.lanbefen.freemobile.deal.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainFragmentActivity extends AppCompatActivity {
    /**
     * Set when the user picks continue on the optional update dialog. While it is true,
     * checkAppVersion shows neither update dialog. It is static, so it lasts for the whole process
     * rather than for one activity.
     */
    public static boolean updateSkipped;
    /**
     * Set true in onPause and false in onResume.
     */
    public static boolean paused = false;
    public static boolean remindRateLater;
    /**
     * When true, onBackPressed hands back presses to one of three web fragments chosen by the
     * flags below, instead of popping the stack or asking to exit.
     */
    public static boolean backStackHandled;
    /**
     * Checked last of the three flags. It makes back look up a WebViewFragment and call
     * goBackIfPossible on it.
     */
    public static boolean exitConfirmFragmentActive;
    /**
     * Checked second. It makes back look up an OfferWebFragment and call handleBack on it.
     */
    public static boolean walletFragmentActive;
    /**
     * Checked first. It makes back look up a WebViewFragment2 and call goBackIfPossible on it.
     */
    public static boolean historyFragmentActive;
    /**
     * Set true in onCreate. While it is false, onCreateOptionsMenu leaves the menu to the
     * superclass and menu_main is not inflated.
     */
    public static boolean optionsMenuEnabled;
    /**
     * Points to the most recently created activity, assigned in onCreate. This class never clears
     * it.
     */
    public static MainFragmentActivity instance;
    /**
     * When true, onCreate opens the front page even if PageFactory has a pending page. A fragment
     * restored from saved state still takes priority.
     */
    public static boolean useDefaultFragment = false;
    public boolean hasSeenWelcome;
    public PagerSlidingTabStrip slidingTabs;
    public MenuFragment navigationDrawer;
    /**
     * Created on the first tap of the recharge or data button. onActivityResult forwards request
     * codes 1000 to 1003 to it.
     */
    public RechargePayoutController offerManager;
    public MenuController menuController;
    private AppBarLayout appBar;
    public PagerSlidingTabStrip secondarySlidingTabs;
    public boolean activityReady;
    /**
     * Taken from the launching intent's isFirstTime extra. It stays false when that extra is
     * absent.
     */
    public boolean isFirstTime;
    /**
     * Replaced on every onCreate. Because it is built on the main thread with the no-argument
     * Handler constructor, its messages are handled on that thread.
     */
    static MessageHandler messageHandler;
    private final static String logTag = null;
    private FloatingActionButton mainFab;
    private FloatingActionButton rechargeFab;
    private FloatingActionButton dataFab;
    private TextView referText;
    private CoordinatorLayout mainContent;
    private TextView balanceText;
    private TextView dataBalanceText;
    private FrontPageFragment homeFragment;
    /**
     * Holds the last fragment passed to showFragment or chosen in onCreate. getCurrentFragment
     * instead scans the fragment manager for the visible fragment, so the two can differ.
     */
    private Fragment currentFragment;
    /**
     * Each animation is loaded as a separate object so the shared listener in setupFloatingButtons
     * can tell by identity which one ended, even where two come from the same resource.
     */
    private Animation showRechargeFabAnim;
    private Animation showDataFabAnim;
    private Animation closeRechargeFabAnim;
    private Animation closeDataFabAnim;
    private Animation rotateAnim;
    private UserSession settings;
    private AdConfigStore adHelper;
    /**
     * Built lazily on the first showProgressDialog call and then reused.
     */
    private Dialog progressDialog;
    private boolean stateSaved;
    /**
     * Captured from the app bar in onCreate. The offset listener restores it for every fragment
     * except the two that need a flat bar.
     */
    private float appBarElevation;
    /**
     * Created 4000 ms after onCreate, or earlier by the first checkAppVersion call if that comes
     * first.
     */
    private LocationHelper locationHelper;
    View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View clicked) {
            // Disables the tapped button for 1000 ms. A quick second tap therefore cannot start an
            // overlapping animation chain or open a second dialog.
            clicked.setEnabled(false);
            clicked.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (clicked != null)
                        clicked.setEnabled(true);
                }
            }, 1000);
            // The main button toggles the fan-out. While rechargeFab is visible it starts the
            // closing chain at dataFab; otherwise it starts the opening chain at rechargeFab, and
            // the animation listener in setupFloatingButtons finishes each chain.
            if (clicked == mainFab) {
                if (rechargeFab.getVisibility()==View.VISIBLE){
                    dataFab.startAnimation(closeDataFabAnim);
                }else {
                    rechargeFab.startAnimation(showRechargeFabAnim);
                    rechargeFab.setVisibility(View.VISIBLE);
                    mainFab.startAnimation(rotateAnim);
                    mainFab.setImageResource(R.drawable.cross);
                }
            }
            else if(clicked == rechargeFab) {
                if (offerManager ==null) offerManager = new RechargePayoutController();
                // The recharge only starts when hasMinBalance() passes; otherwise the
                // insufficient-balance message is shown instead.
                if (hasMinBalance()) offerManager.showRechargeDialog(MainFragmentActivity.this,null);
                else offerManager.showWalletDialog(MainFragmentActivity.this,false);
            }
            else if(clicked == dataFab) {
                // Uses the same balance check as the recharge button, but a pass opens the data
                // wallet instead of the recharge dialog.
                if (offerManager==null){ offerManager = new RechargePayoutController();
                }
                if(hasMinBalance()) offerManager.openDataWallet(MainFragmentActivity.this);
                else offerManager.showWalletDialog(MainFragmentActivity.this,false);
            }
        }
    };
    /**
     * Closes the drawer if it is open, then brings up page index 2 of the front page. If
     * FrontPageFragment is already showing and its pager has more than two pages, only the pager
     * moves. Otherwise a new FrontPageFragment is created with startPage 2 and shown through
     * showFragment.
     */
    View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (navigationDrawer.isDrawerOpen()) {
                navigationDrawer.toggleDrawer();
            }
            if (((CleanupFragment) getCurrentFragment()).getClass().equals(FrontPageFragment.class)){
                if (FrontPageFragment.pager !=null && FrontPageFragment.pager.getAdapter().getCount()>2) FrontPageFragment.pager.setCurrentItem(2);
            }else{
                FrontPageFragment front = new FrontPageFragment();
                front.startPage = 2;
                showFragment(front, true);
            }
        }
    };
    /**
     * Only the callback that takes an Intent does anything: it starts that intent as an activity.
     * The other two callbacks ignore their arguments.
     */
    com.fyber.h.d fyberListener = new com.fyber.h.d() {
        @Override
        public void a(Intent intent) {
            startActivity(intent);
        }

        @Override
        public void a(com.fyber.ads.b_2 format) {

        }

        @Override
        public void a(com.fyber.h.e error) {

        }
    };
    String fallbackUrl = null;

    /**
     * Returns the handler created by the latest onCreate, or null if no onCreate has run yet.
     */
    public static MessageHandler getMessageHandler() {
        return messageHandler;
    }

    /**
     * Must run after onCreate has found appBar, because its last step registers the app bar's
     * offset listener. It loads the five animations, attaches one shared listener to all of them,
     * finds the three buttons, sets their margins for the running API level, and gives all three
     * buttons fabClickListener.
     */
    private void setupFloatingButtons() {
        showRechargeFabAnim = AnimationUtils.loadAnimation(this, R.anim.start_anim);
        showDataFabAnim = AnimationUtils.loadAnimation(this, R.anim.start_anim);
        closeRechargeFabAnim = AnimationUtils.loadAnimation(this, R.anim.close_anim);
        closeDataFabAnim = AnimationUtils.loadAnimation(this, R.anim.close_anim);
        rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // The ends of rotateAnim and showDataFabAnim match none of the branches below, so they
            // lead to no further step.
            @Override
            public void onAnimationEnd(Animation animation) {
                // Opening chain: when rechargeFab finishes appearing, dataFab starts its own appear
                // animation.
                if (animation == showRechargeFabAnim) {
                    dataFab.startAnimation(showDataFabAnim);
                    dataFab.setVisibility(View.VISIBLE);
                } else if(animation==closeDataFabAnim){
                    // Closing chain: dataFab finishes first and is hidden, then rechargeFab closes.
                    // When that ends, rechargeFab is hidden and the main icon returns to the plus.
                    rechargeFab.startAnimation(closeRechargeFabAnim);
                    dataFab.setVisibility(View.GONE);
                }else if(animation==closeRechargeFabAnim){
                    rechargeFab.setVisibility(View.GONE);
                    mainFab.startAnimation(rotateAnim);
                    mainFab.setImageResource(R.drawable.plus);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        // All five animations share this listener. Only the ends of showRechargeFabAnim,
        // closeDataFabAnim and closeRechargeFabAnim drive the next step of a chain.
        showRechargeFabAnim.setAnimationListener(animationListener);
        showDataFabAnim.setAnimationListener(animationListener);
        closeRechargeFabAnim.setAnimationListener(animationListener);
        closeDataFabAnim.setAnimationListener(animationListener);
        rotateAnim.setAnimationListener(animationListener);

        mainFab = (FloatingActionButton) findViewById(R.id.fab);
        rechargeFab = (FloatingActionButton) findViewById(R.id.fab1);
        dataFab = (FloatingActionButton) findViewById(R.id.fab2);
        ViewGroup.MarginLayoutParams mainFabParams,rechargeFabParams;
        // On Lollipop and later the main button gets an equal margin on all four sides and
        // rechargeFab a top margin only. Earlier versions instead pull both buttons up by 20 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int marg = getResources().getDimensionPixelSize(R.dimen.abc_button_padding_horizontal_material);
            mainFabParams = (ViewGroup.MarginLayoutParams) mainFab.getLayoutParams();
            mainFabParams.setMargins(marg,marg,marg,marg);
            ( (ViewGroup.MarginLayoutParams)rechargeFab.getLayoutParams()).setMargins(0,marg,0,0);
        } else {
            mainFabParams = (ViewGroup.MarginLayoutParams) mainFab.getLayoutParams();
            rechargeFabParams = (ViewGroup.MarginLayoutParams) rechargeFab.getLayoutParams();
            // These are raw pixel values, so the 20 px shift is not scaled by screen density.
            mainFabParams.setMargins(0, -20, 0, 0);
            rechargeFabParams.setMargins(0, -20, 0, 0);
            // In this branch the changed params are handed back with setLayoutParams. The Lollipop
            // branch edits the existing params in place without doing so.
            mainFab.setLayoutParams(mainFabParams);         //set new params
            rechargeFab.setLayoutParams(rechargeFabParams);         //set new params
        }
        mainFab.setOnClickListener(fabClickListener);
        rechargeFab.setOnClickListener(fabClickListener);
        dataFab.setOnClickListener(fabClickListener);
        setupAppBarListener();
    }

    /**
     * The Runnable is posted through slidingTabs, so LocationHelper is built on the UI thread 4000
     * ms later. Until then a version check creates its own helper and sends nothing.
     */
    private void initUserDetailsDelayed() {
        slidingTabs.postDelayed(new Runnable() {
            @Override
            public void run() {
                locationHelper = new LocationHelper(MainFragmentActivity.this);
            }
        }, 4000);
    }

    /**
     * Used for a forced update. The dialog is not cancelable, so back or an outside tap does not
     * close it; only OK does, which opens the store listing and then dismisses the dialog.
     */
    private void showUpdateDialog() {
        ArrayList<Object> objects = DialogUtils.showInfoDialog(this, getString(R.string.app_newversion_avail));
        final Dialog myDialog = (Dialog) objects.get(0);
        Button OkButton = (Button) objects.get(1);
        OkButton.setText(getString(R.string.ok));
        myDialog.setCancelable(false);
        OkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uriRate = Build.MANUFACTURER.equalsIgnoreCase("amazon") ? Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.com.recharge.freemobile.freemobile.deal")
                        : Uri.parse("market://details?id=" + getPackageName());
                Intent rateNow = new Intent(Intent.ACTION_VIEW, uriRate);
                startActivity(rateNow);
                myDialog.dismiss();
            }
        });
    }

    /**
     * Scans every entry from getAllNetworkInfo and returns true if any entry typed WIFI, MOBILE or
     * Cellular (matched without regard to case) is connected. A connection of any other type does
     * not count.
     */
    private boolean isNetworkAvailable() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected()) haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected()) haveConnectedMobile = true;
            if (ni.getTypeName().equalsIgnoreCase("Cellular"))
                if (ni.isConnected()) haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Each time the app bar reports an offset change, its elevation is set to 0 while
     * FlatAppBarFragment or SettingFragment is visible, and back to appBarElevation for any other
     * fragment.
     */
    private void setupAppBarListener() {
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (getCurrentFragment().getClass() == FlatAppBarFragment.class || getCurrentFragment().getClass() == SettingFragment.class)
                    ViewCompat.setElevation(appBarLayout, 0);
                else
                    ViewCompat.setElevation(appBarLayout, appBarElevation);
            }
        });
    }

    /**
     * When no LocationHelper exists yet, the call only creates one and sends no request, so the
     * first message to MessageHandler can do nothing visible. Later calls post the device id,
     * country, state, city and serial to the version-check URL. A blank reply is ignored, and any
     * parse or package-lookup error is silently dropped.
     */
    private void checkAppVersion() {
        Map<String, String> params = new LinkedHashMap<>();
        if (locationHelper == null) locationHelper = new LocationHelper(this);
        else {
            params.put("imei", locationHelper.getDeviceId());
            params.put("country", locationHelper.getCountryCode());
            params.put("state", locationHelper.getAdminArea());
            params.put("city", locationHelper.getLocality());
            params.put("mobile", locationHelper.getSerialNumber());
            ApiClient.getInstance(this).post(settings.getBaseUrl() + settings.getVersionCheckPath(), params, new ApiCallback() {
                @Override
                public void onResponse(String response) {
                    if (response == null || response.trim().length() <= 0) return;
                    try {
                        JSONObject resp = new JSONObject(response);
                        String s = resp.getString("status");
                        // Status 2 ends in the session-expired dialog. Status 1 runs the version
                        // logic. Any other status does nothing.
                        if (s.equals("2")){
                            DialogUtils.showSessionExpiredDialog(MainFragmentActivity.this);
                        }
                        else if (s.equals("1")) {
                            ServiceUtils.startServices(MainFragmentActivity.this);
                            // Example: installed versionCode 12 and server version 14. With force
                            // 0 the optional dialog appears; with force 1 the forced dialog
                            // appears. A server version of 12 or lower shows nothing. The server
                            // version is stored in every status-1 case.
                            int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                            int force = resp.getInt("force");
                            settings.setLatestVersion(resp.getInt("version"));
                            if (currentVersion < settings.getLatestVersion()) {
                                if (force == 0 && !updateSkipped) {
                                    ArrayList<Object> objects = DialogUtils.showInfoDialog(MainFragmentActivity.this, getString(R.string.new_version_update));
                                    final Dialog myDialog = (Dialog) objects.get(0);
                                    Button OkButton = (Button) objects.get(1);
                                    Button cancelButton = (Button) objects.get(2);
                                    cancelButton.setText(getString(R.string.continue_txt));
                                    OkButton.setText(getString(R.string.ok));

                                    // Shows the second button of the shared info dialog so the
                                    // user can skip the update.
                                    cancelButton.setVisibility(View.VISIBLE);

                                    OkButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Uri uriRate = Build.MANUFACTURER.equalsIgnoreCase("amazon") ? Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.com.recharge.freemobile.freemobile.deal")
                                                    : Uri.parse("market://details?id=" + getPackageName());
                                            Intent rateNow = new Intent(Intent.ACTION_VIEW, uriRate);
                                            startActivity(rateNow);
                                            myDialog.dismiss();
                                        }
                                    });
                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The skip lasts for this process, and it also stops
                                            // later checks from showing the forced dialog.
                                            // onResume still shows the forced dialog if the force
                                            // flag is already stored.
                                            updateSkipped=true;
                                            myDialog.dismiss();
                                        }
                                    });
                                } else if (!updateSkipped) {
                                    // Storing the force flag makes onResume show the forced dialog
                                    // again on every resume, as long as the installed version
                                    // stays below the stored latest version.
                                    settings.setForceUpdate(true);
                                    showUpdateDialog();
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Does nothing until onCreate has found referTV. After that it shows the refer and balance
     * texts as HTML and the data balance with MB appended. It runs on resume and after every
     * user-info reply.
     */
    public void refreshBalances() {
        if (referText != null) {
            referText.setText(Html.fromHtml(settings.getReferText()));
            dataBalanceText.setText(settings.getDataBalance() + "MB");
            balanceText.setText(Html.fromHtml(settings.getBalanceText()));
        }
    }

    /**
     * Moves the content back to its offset before the swap when the fragment visible at the time
     * of the call is a FrontPageFragment. It replaces the frame's content, commits even after the
     * state has been saved (so the change can be lost if the activity is recreated), closes the
     * drawer and hides the keyboard.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack){
        currentFragment = fragment;
        if (getCurrentFragment().getClass() == FrontPageFragment.class) adjustContentOffset();
        FragmentTransaction xf = getSupportFragmentManager().beginTransaction();
        String fragTag = fragment.getClass().getName();
        // The fragment tag and the back-stack entry name are both the class name. onBackPressed
        // reads that name back to look the fragment up again.
        xf.replace(R.id.frame, fragment, fragTag).addToBackStack(fragment.getClass().getName()).commitAllowingStateLoss();
        if (navigationDrawer.isDrawerOpen())
            navigationDrawer.toggleDrawer();
        KeyboardUtils.hideKeyboard(this);
    }

    /**
     * The recharge and data buttons are not made visible here. They stay hidden until the main
     * button opens them again.
     */
    public void showMainViews(boolean show, boolean menuButton) {
        slidingTabs.setVisibility(View.VISIBLE);
        if (secondarySlidingTabs!=null) secondarySlidingTabs.setVisibility(View.GONE);
        findViewById(R.id.otherOffersTV).setVisibility(View.VISIBLE);
        mainFab.setVisibility(View.VISIBLE);
        // The tabs and the main button are always shown. The two flags only decide which
        // menuController controls appear.
        if (show && menuButton) {
            menuController.showMainControls();
            menuController.showMenuButton();
        } else if (show)
            menuController.showMainControls();

    }

    /**
     * Returns true for home, terms, privacy policy and about. Any other item returns false, so
     * onOptionsItemSelected passes it on to the superclass.
     */
    public boolean handleMenuItem(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                navigationDrawer.toggleDrawer();
                break;
            case R.id.action_tnc:
                try {
                    // The page opens on the stored terms URL. Any exception while building or
                    // showing it is swallowed, so the tap then does nothing.
                    OfferWebFragment offerWebFragment = new OfferWebFragment();
                    offerWebFragment.hasInitialUrl = true;
                    offerWebFragment.initialUrl = settings.getTermsUrl();
                    showFragment(offerWebFragment, true);
                    offerWebFragment.setTitle("T&C");
                } catch (Exception e) {
                }
                break;
            case R.id.action_privacy_policy:
                try {
                    OfferWebFragment offerWebFragment = new OfferWebFragment();
                    offerWebFragment.hasInitialUrl = true;
                    offerWebFragment.initialUrl = settings.getPrivacyPolicyUrl();
                    showFragment(offerWebFragment, true);
                    offerWebFragment.setTitle("Privacy Policy");

                } catch (Exception e) {
                }
                break;
            case R.id.action_about:
                showFragment(new AboutUsFragment(), true);
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Parses the last space-separated token of the balance text and compares it with the stored
     * minimum. Example: "Wallet 12.5" gives 12.5, which passes a minimum of 10. A token that does
     * not parse, such as "12.5MB", counts as 0.
     */
    public boolean hasMinBalance(){
        String[] parts = settings.getBalanceText().split(" ");
        String amountText = parts[parts.length-1];
        float credits = 0.0f;
        try{
            credits = Float.parseFloat(amountText);
        }catch(Exception e){}
        return credits >= settings.getMinBalance();
    }

    /**
     * The threshold is 100, the same figure refreshBalances shows with MB. Example: " 150 " is
     * trimmed, parses to 150 and passes; "99.9" fails; text that does not parse counts as 0 and
     * fails.
     */
    public boolean hasMinDataBalance(){
        String s = settings.getDataBalance().trim();
        float balance = 0.0f;
        try{
            balance = Float.parseFloat(s);
        }catch(Exception e){}
        return balance>=100;
    }

    /**
     * Posts userId, token and auth_token. A non-null reply is parsed into the session, and status
     * 2 brings up the session-expired dialog. A null reply is treated as a lost connection and
     * shows the no-internet dialog. Either way the header is refreshed from whatever the session
     * now holds.
     */
    public void loadUserInfo() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("userId", settings.getUserId());
        params.put("token", settings.getToken());
        params.put("auth_token", settings.getAuthToken());
        ApiClient.getInstance(this).post(settings.getBaseUrl() + settings.getUserInfoPath(), params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                ResponseParser rsp = new ResponseParser();
                if (response != null) {
                    rsp.parseUserInfo(response, MainFragmentActivity.this);
                    if (rsp.status.equals("2")){
                        DialogUtils.showSessionExpiredDialog(MainFragmentActivity.this);
                    }
                } else {
                    try {
                        DialogUtils.showNoInternetDialog(MainFragmentActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                refreshBalances();
            }
        });

    }

    public void showFyberOffers() {
        com.fyber.a_2.a(adHelper.getSponsorAppId(), this).b();
    }

    public void requestFyberRewards() {
        com.fyber.h.c_2.a(fyberListener).a(this);
    }

    public void requestFyberInterstitial() {
        com.fyber.h.g.a(fyberListener).a(this);
    }

    public void showAarkiOffers() {
        // The third argument joins the user id and the mojo_clone_number string with a dash. The
        // callback takes no action for any status.
        com.aarki.a_2.a(getApplicationContext(), adHelper.getAarkiPlacementId(), settings.getUserId() + "-" + getString(R.string.mojo_clone_number), new com.aarki.a_2.a_3() {
            @Override
            public void a(com.aarki.a_2.d status) {
                if (status == com.aarki.a_2.d.OK) {

                }
            }
        });
    }

    /**
     * Closes any progress dialog before popping, so a spinner started by the page being left does
     * not stay on screen over the page underneath.
     */
    public void popBackStackFragment() {
        hideProgressDialog();
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Returns the first visible fragment in the manager's list that is not the drawer. It returns
     * null when none is visible. Null entries in the list are skipped.
     */
    public Fragment getCurrentFragment() {
        for (Fragment frag:this.getSupportFragmentManager().getFragments()) {
            if (frag != null && frag.isVisible() && !frag.equals(navigationDrawer)) {
                return frag;
            }
        }
        return null;
    }

    /**
     * Hides the tabs, the label and all three floating buttons, but still calls showMainControls
     * on the menu controller.
     */
    public void hideMainViews() {
        slidingTabs.setVisibility(View.GONE);
        if (secondarySlidingTabs!=null) secondarySlidingTabs.setVisibility(View.GONE);
        findViewById(R.id.otherOffersTV).setVisibility(View.GONE);
        mainFab.setVisibility(View.GONE);
        rechargeFab.setVisibility(View.GONE);
        dataFab.setVisibility(View.GONE);
        menuController.showMainControls();
    }

    /**
     * Sets the content frame's offset to the app bar's full scroll range and the app bar's own
     * offset to 0, leaving the bar fully expanded with the content starting below it. Either step
     * is skipped when its behavior is null.
     */
    public void adjustContentOffset() {
        AppBarLayout.ScrollingViewBehavior fragBehavior = (AppBarLayout.ScrollingViewBehavior) ((CoordinatorLayout.LayoutParams) ((FrameLayout) findViewById(R.id.frame)).getLayoutParams()).getBehavior();
        if (fragBehavior != null) fragBehavior.setTopAndBottomOffset(appBar.getTotalScrollRange());
        AppBarLayout.Behavior abBehavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior();
        if (abBehavior != null) abBehavior.setTopAndBottomOffset(0);
    }

    public int getActionBarHeight() {
        return (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
    }

    /**
     * The dialog cannot be cancelled by the user, so only hideProgressDialog or
     * popBackStackFragment closes it. Calling this again while it is showing does not open a
     * second one.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new Dialog(this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(false);
            TextView message = (TextView) progressDialog.findViewById(R.id.message);
            message.setText(getString(R.string.please_wait) + "...");
            // Apply blue color on progress indeterminateDrawable
            ProgressBar mProgressBar = (ProgressBar) progressDialog.findViewById(R.id.progress);
            Drawable indeterminateDrawable = mProgressBar.getIndeterminateDrawable();
            indeterminateDrawable.setColorFilter(getResources().getColor(R.color.dark_blue), PorterDuff.Mode.SRC_IN);
        }
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean callSuper = true;
        // These six codes go to the visible fragment, tried first as a SocialDealFragment and then
        // as a FrontPageFragment. If both casts fail, the error is printed and the superclass
        // still receives the result.
        if (requestCode == 5533
                || requestCode == 5534
                || requestCode == 64207
                || requestCode == 64206
                || requestCode == 140 || requestCode == 141) {
            try {
                try {
                    ((SocialDealFragment) getCurrentFragment()).onActivityResult(requestCode, resultCode, intent);
                } catch (ClassCastException e) {
                    ((FrontPageFragment) getCurrentFragment()).onActivityResult(requestCode, resultCode, intent);
                }
                callSuper = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 1000 || requestCode == 1001
                || requestCode == 1002 || requestCode == 1003) {
            try {
                // For codes 1000 to 1003, callSuper stays true, so the superclass also receives
                // the result after offerManager.
                offerManager.handleActivityResult(requestCode, resultCode, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (callSuper) super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first. Back then only closes the drawer.
        if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.toggleDrawer();
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // With backStackHandled set, one of three flags picks the fragment type to look up by the
        // top entry's tag, or by the shown fragment's tag on an empty stack. That fragment first
        // tries to go back in its own history. If backStackHandled is set but none of the flags
        // is, back does nothing.
        if (backStackHandled) {
            // Example: if the top back-stack entry was added by showFragment(new
            // OfferWebFragment(), true), the tag is OfferWebFragment's class name, which is the
            // same tag that showFragment gave the fragment.
            String tag = fm.getBackStackEntryCount() == 0 ? getCurrentFragment().getTag()
                    : fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            WebViewFragment2 wb2;
            WebViewFragment wb;
            if (historyFragmentActive) {
                wb2 = (WebViewFragment2) fm.findFragmentByTag(tag);
                if (!wb2.goBackIfPossible()) {
                    if (getSupportFragmentManager().getBackStackEntryCount() != 0)
                        popBackStackFragment();
                    else {
                        // When the web fragment cannot go back and the stack is empty, this clears
                        // the Login preferences, opens LoginActivity and finishes. Back from the
                        // root in these modes therefore signs the user out.
                        getSharedPreferences("Login", MODE_PRIVATE).edit().clear().commit();
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                    }
                }
            } else if (walletFragmentActive) {
                OfferWebFragment wb3 = (OfferWebFragment) fm.findFragmentByTag(tag);
                if (!wb3.handleBack()) {
                    if (getSupportFragmentManager().getBackStackEntryCount() != 0)
                        popBackStackFragment();
                    else {
                        getSharedPreferences("Login", MODE_PRIVATE).edit().clear().commit();
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                    }
                }
            } else if (exitConfirmFragmentActive) {
                wb = (WebViewFragment) fm.findFragmentByTag(tag);
                if (!wb.goBackIfPossible()) {
                    if (getSupportFragmentManager().getBackStackEntryCount() != 0)
                        popBackStackFragment();
                    else {
                        getSharedPreferences("Login", MODE_PRIVATE).edit().clear().commit();
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                    }
                }
            }
        } else {//back conditions from any other Fragment
            // Outside the web modes, a non-empty stack is simply popped. The first fragment from
            // onCreate was added without a back-stack entry, so back from it reaches the exit
            // dialog.
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                popBackStackFragment();
                return;
            } else {
                ArrayList<Object> objects = DialogUtils.showInfoDialog(this, getString(R.string.exit_msg) + " " + getString(R.string.app_name) + "?");
                final Dialog myDialog = (Dialog) objects.get(0);
                Button OkButton = (Button) objects.get(1);
                Button cancelButton = (Button) objects.get(2);
                cancelButton.setText(getString(R.string.no));
                OkButton.setText(getString(R.string.yes));
                cancelButton.setVisibility(View.VISIBLE);

                OkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Yes finishes the activity. No only closes the dialog.
                        finish();
                        myDialog.dismiss();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateSaved = false;
        instance = this;
        settings = new UserSession(this);
        // A missing connection only shows a dialog. The screen is still built, and later requests
        // still go out.
        if (!isNetworkAvailable()) {
            try {
                DialogUtils.showNoInternetDialog(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setContentView(R.layout.framelay);
        slidingTabs = (PagerSlidingTabStrip) findViewById(R.id.slidingTabs);
        mainContent = (CoordinatorLayout) findViewById(R.id.main_content);
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        // Read before setupFloatingButtons registers the offset listener, which falls back to this
        // value.
        appBarElevation = appBar.getTargetElevation();
        hasSeenWelcome=false;
        optionsMenuEnabled = true;
        messageHandler = new MessageHandler();
        Bundle b = getIntent().getExtras();
        if (b!=null && b.containsKey("isFirstTime")){
            isFirstTime = b.getBoolean("isFirstTime");
        }
        // Logs a MojoHome event with the user id and email from the session.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("UserID", settings.getUserId());
        params.putString("UserEmail", settings.getUserEmail());
        mFirebaseAnalytics.logEvent("MojoHome", params);

        menuController = MenuController.create(this);
        // The drawer fragment is taken from the layout. showFragment, onBackPressed and both click
        // listeners call it, so it must be present in framelay.
        navigationDrawer = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        initUserDetailsDelayed();
        navigationDrawer.setupDrawer(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        homeFragment = new FrontPageFragment();
        PageFactory pages = PageFactory.getInstance();
        // createPage returns a pending page or null. The null case falls through to the front
        // page.
        CleanupFragment  cleanupFragment = pages.createPage(MainFragmentActivity.this);
        // Fragment choice, in order: restored instance, useDefaultFragment, pending page, home.
        // setPageType(0) consumes the pending page so it is not shown twice.
        if (savedInstanceState != null) {
            //Restore the fragment's instance
            currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }
        if (currentFragment == null) {
            if (useDefaultFragment)
                currentFragment = homeFragment;
            else if (cleanupFragment !=null) {
                // setPageType(0) clears the pending page so it is not shown again on a later
                // onCreate.
                pages.setPageType(0);
                currentFragment = cleanupFragment;
            }else
                currentFragment = homeFragment;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added without a back-stack entry and committed even if state was already saved, under
        // the class-name tag that onBackPressed also uses.
        transaction.replace(R.id.frame, currentFragment,currentFragment.getClass().getName()).commitAllowingStateLoss();

        adHelper = new AdConfigStore(this);
        settings = new UserSession(this);
        balanceText = (TextView) findViewById(R.id.balanceTV);
        dataBalanceText = (TextView) findViewById(R.id.dataBalTV);
        referText = (TextView) findViewById(R.id.referTV);
        // The request is asynchronous. refreshBalances below shows the stored values at once, and
        // the reply refreshes them again.
        loadUserInfo();
        activityReady = true;
        setupFloatingButtons();
        refreshBalances();
        // The Countly event is recorded only when the Countly SDK is already initialized. The
        // event name joins the app name, "main" and the clone number.
        if (ly.count.android.sdk.Countly.sharedInstance().isInitialized()) {
            ly.count.android.sdk.Countly.sharedInstance().recordEvent(getString(R.string.app_name) + "-main-" + getString(R.string.mojo_clone_number), 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (optionsMenuEnabled) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_main, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears the static WebLoader instance. Stopping location updates is wrapped in a try because
     * the helper may not exist yet, for example when the activity closes within the first 4000 ms.
     */
    @Override
    protected void onDestroy() {
        WebLoader.instance = null;
        try {
            locationHelper.stopLocationUpdates();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items that handleMenuItem does not handle go to the superclass.
        boolean result = handleMenuItem(item);
        if (!result)
            return super.onOptionsItemSelected(item);
        else return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also sets DealsFragment3.refreshPending to true and closes any progress dialog before
        // the screen is paused.
        paused = true;
        DealsFragment3.refreshPending = true;
        hideProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        int currentVersion=0;
        try {
            // If the package lookup fails, currentVersion stays 0, so any stored latest version
            // above 0 counts as newer.
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Example: installed 12, stored latest 14 and the force flag set means the forced dialog
        // appears on every resume until the app is updated.
        if (currentVersion < settings.getLatestVersion() && settings.isForceUpdate()) {
            showUpdateDialog();
        }
        refreshBalances();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Records that the state has been saved, then lets the superclass save it.
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the signed-in user id differs from the last one recorded, that id is stored and the
        // user cache is reset, so data cached for a different user id is not kept.
        if (!settings.getUserId().equals(settings.getLastUserId())) {
            settings.setLastUserId(settings.getUserId());
            settings.setUserCache("");
        }
        if (ly.count.android.sdk.Countly.sharedInstance().isInitialized())
            ly.count.android.sdk.Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Countly's onStop is called only when the SDK is initialized, and any exception it throws
        // is ignored.
        if (ly.count.android.sdk.Countly.sharedInstance().isInitialized()) {
            try {
                ly.count.android.sdk.Countly.sharedInstance().onStop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing when the dialog was never built or is already hidden.
     */
    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Every message, whatever its what or obj, runs checkAppVersion on the main thread. When no
     * LocationHelper exists yet, the first message only creates one, and a later message sends the
     * actual request.
     */
    public class MessageHandler extends Handler {
        MessageHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            checkAppVersion();
        }
    }
}
