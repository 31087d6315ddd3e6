/*
 * Wraps one SharedPreferences file in typed getters and setters, alongside the static lists and
 * values that the screens share in memory. Every write uses commit, so it is on disk when the
 * setter returns; text reads default to "", flags to false and numbers to 0. A session needs a
 * Context and reads the base URL from resources when it is built, which also refreshes the static
 * web URL. ResponseParser writes through the package-private store and setSpecialReward, using the
 * key names here, while the screens use the public accessors.
 */
package com.lanbefen.freemobile.deal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.lanbefen.freemobile.deal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The user's session, kept in the "MojoData" preferences (LoginActivity clears that file before
 * each login). Each value has one key; a value read under several names reads that one key. Text
 * getters give "" rather than null. The static lists are shared by the screens and filled by
 * ResponseParser.
 */
public class UserSession {
    /**
     * The file every value is stored in; renaming it would leave the values an installed app
     * already stored unread.
     */
    private static final String PREFS_NAME = "MojoData";

    /**
     * Package-private so ResponseParser can use them; for the user values each name is both the
     * reply field and the preference key.
     */
    static final String USER_ID = "user_id";
    static final String TOKEN = "token";
    static final String AUTH_TOKEN = "auth_token";
    static final String MESSAGE = "message";
    static final String NAME = "name";
    static final String AGE = "age";
    static final String EMAIL = "email";
    static final String PHONE = "phone";
    static final String COUNTRY = "country";
    static final String PROFILE_PIC = "profile_pic";
    static final String CURRENCY = "currency";
    static final String WALLET = "wallet";
    static final String TOTAL_DATA = "total_data";
    static final String DATA_USAGE = "data_usage";
    static final String REFER_TEXT = "refer_text";
    static final String MIN_BALANCE = "min_balance";
    static final String TABS = "tabs";
    static final String RECHARGE_MODE = "recharge_mode";
    static final String SECURE_MODE = "secure_mode";
    static final String HAS_PASSWORD = "has_password";
    static final String MOBILE_VERIFIED = "mobile_verified";
    static final String EMAIL_VERIFIED = "email_verified";
    static final String EMAIL_VERIFY_CODE = "email_verify_code";
    static final String MOBILE_CODE = "mobile_code";
    static final String ACCOUNT_MOBILE = "account_mobile";
    /**
     * The only camelCase key, matching the reply field that storeUser copies it from.
     */
    static final String PAYOUT_VERIFICATION_TYPE = "payoutVerificationType";
    static final String PAYPAL = "paypal";
    static final String REFERRAL_CODE = "referral_code";
    static final String REFERRAL_ADDED = "referral_added";
    static final String REFERRAL_REWARD = "referral_reward";
    static final String SHARE_LINK = "share_link";
    static final String SHARE_TEXT = "share_text";
    static final String FRIEND_REFERRED = "friend_referred";
    static final String EARNED_REFERRALS = "earned_referrals";
    static final String INACTIVE_FRIEND = "inactive_friend";
    static final String LATEST_VERSION = "latest_version";
    static final String FORCE_UPDATE = "force_update";
    static final String LAST_USER_ID = "last_user_id";
    static final String USER_CACHE = "user_cache";
    static final String APP_RATED = "app_rated";
    static final String CAMPAIGN_DATA = "campaign_data";
    static final String EVERBADGE_URL = "everbadge_url";
    static final String ADWORKS_URL = "adworks_url";
    static final String ADSCENDMEDIA_URL = "adscendmedia_url";
    // the task in progress (OfferListAdapter, NavigationTarget, MyService)
    static final String UNIQUE_ID = "unique_id";
    static final String TRACKING_ID = "tracking_id";
    static final String OFFER_TYPE = "offer_type";
    static final String CAMP_ID = "camp_id";
    static final String PAYOUT = "payout";
    static final String CURRENT_PACKAGE = "current_package";
    static final String STATUS = "status";
    static final String RUNNING = "running";
    static final String PROCESSING = "processing";
    static final String PENDING_COUNT = "pending_count";
    // the special campaign (LoginActivity extra campId), filled by ResponseParser.parseSpecialCamp
    static final String SPECIAL_CAMP = "special_camp";
    static final String SPECIAL_IMAGE = "special_image";
    static final String SPECIAL_APP_NAME = "special_app_name";
    static final String SPECIAL_REWARD = "special_reward";
    static final String SPECIAL_DESCRIPTION = "special_description";
    static final String SPECIAL_CLICK_URL = "special_click_url";

    /**
     * Shared lists that the parsers refill in place; reassigning a field would leave whatever
     * holds the old list showing stale rows.
     */
    public static ArrayList<Offer> offers = new ArrayList<Offer>();
    /**
     * Children of the offer groups by offer type: CampaignModel entries, RewardItem for type 18.
     */
    public static LinkedHashMap<Integer, ArrayList<?>> offerSections = new LinkedHashMap<Integer, ArrayList<?>>();
    public static ArrayList<DealItem> deals = new ArrayList<DealItem>();
    public static ArrayList<HistoryItem> earningsList = new ArrayList<HistoryItem>();
    public static ArrayList<HistoryItem> rechargeList = new ArrayList<HistoryItem>();
    public static ArrayList<LinkedHashMap<String, Object>> allGifts = new ArrayList<LinkedHashMap<String, Object>>();
    public static ArrayList<LinkedHashMap<String, Object>> filteredGifts = new ArrayList<LinkedHashMap<String, Object>>();
    public static String specialPackage = "";
    public static String specialCampId = "";
    public static String specialCampKey = "";
    public static String specialButtonText = "";
    /**
     * Refreshed from the base URL each time any UserSession is built, so getWebUrl returns ""
     * until the first session exists.
     */
    private static String webUrl = "";

    private Context context;
    /**
     * Looked up once per session object and reused by every accessor.
     */
    private SharedPreferences prefs;

    public UserSession(Context context) {
        setContext(context);
    }

    public void setContext(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Everything else needs context and prefs, which are null until this runs; the constructor
        // calls it.
        webUrl = getBaseUrl();
    }

    /**
     * Missing text reads as "", so callers can compare with equals without a null check.
     */
    private String get(String key) {
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        // null is stored as "", so text reads are never null; commit blocks until the write is on
        // disk.
        prefs.edit().putString(key, value == null ? "" : value).commit();
    }

    private boolean getFlag(String key) {
        return prefs.getBoolean(key, false);
    }

    private void putFlag(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Used for numeric text: spaces around the number are trimmed, and empty, non-numeric or null
     * text gives 0, e.g. " 12.5 " gives 12.5 and "abc" gives 0.
     */
    private float toFloat(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Stores a text value under its key; the parsers use it with the keys of this class. */
    void store(String key, String value) {
        put(key, value);
    }

    // ---------------------------------------------------------------- settings

    public String getBaseUrl() {
        // Every path below is relative to this string resource, so it has to end with a slash for
        // the joined URLs to be valid.
        return context.getString(R.string.base_url);
    }

    public String getApiBase() {
        return getBaseUrl();
    }

    /**
     * Static, so code without a Context can read the base URL the last session loaded.
     */
    public static String getWebUrl() {
        return webUrl;
    }

    public String getTermsUrl() {
        return getBaseUrl() + "mojo/terms.html";
    }

    public String getPrivacyPolicyUrl() {
        return getBaseUrl() + "mojo/privacy.html";
    }

    /**
     * Where the camera writes a new profile picture (SettingFragment reads it back).
     */
    public String getImagePath() {
        // The app's external files folder when storage is available, else its cache folder, so a
        // path is always returned.
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getCacheDir();
        return new File(dir, "profile_picture.jpg").getPath();
    }

    /**
     * The device's own country (SIM, else locale), sent with the login.
     */
    public String getAdditionalCountry() {
        String country = "";
        try {
            // Any failure here (no telephony service, no SIM) is swallowed and falls through to
            // the locale.
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country = manager.getSimCountryIso();
        } catch (Exception e) {
        }
        // E.g. with no SIM and locale en_IN the result is "IN"; SIM codes usually come in lower
        // case and locale codes in upper case, and either is returned as found.
        if (country == null || country.length() == 0)
            country = context.getResources().getConfiguration().locale.getCountry();
        return country == null ? "" : country;
    }

    /**
     * No advertising id service is part of this build, so the click URLs get an empty id.
     */
    public String getGoogleAid() {
        return "";
    }

    // ---------------------------------------------------------------- endpoint paths

    public String getLoginPath() { return "mojo/login.json"; }
    public String getSignupPath() { return "mojo/signup.json"; }
    public String getUserInfoPath() { return "mojo/user_info.json"; }
    public String getVersionCheckPath() { return "mojo/version_check.json"; }
    public String getOffersPath() { return "mojo/offers.json"; }
    public String getJoinEndpoint() { return "mojo/user_type.json"; }
    public String getCampaignEndpoint() { return "mojo/campaign_click.json"; }
    public String getCampaignDetailsPath() { return "mojo/campaign_details.json"; }
    public String getDealsPath() { return "mojo/deals.json"; }
    public String getJoinCampaignPath() { return "mojo/join_campaign.json"; }
    public String getSyncDataPath() { return "mojo/sync_data.json"; }
    public String getOngoingDealsPath() { return "mojo/ongoing.json"; }
    public String getRetryCampaignPath() { return "mojo/retry_campaign.json"; }
    public String getCheckInstallPath() { return "mojo/check_install.json"; }
    public String getRetentionClaimPath() { return "mojo/retention_claim.json"; }
    public String getRewardPath() { return "mojo/reward.json"; }
    public String getSocialProfilePath() { return "mojo/social_profile.json"; }
    public String getSocialDealsPath() { return "mojo/social_deals.json"; }
    public String getSocialClaimPath() { return "mojo/social_claim.json"; }
    public String getEarningsEndpoint() { return "mojo/earnings.json"; }
    public String getRechargesEndpoint() { return "mojo/recharges.json"; }
    public String getDataHistoryEndpoint() { return "mojo/data_history.json"; }
    public String getReportRechargeEndpoint() { return "mojo/report_recharge.json"; }
    public String getReportMojoEndpoint() { return "mojo/report_mojo.json"; }
    public String getCouponPath() { return "mojo/coupon.json"; }
    public String getReferralPath() { return "mojo/referral.json"; }
    public String getProfileUrl() { return "mojo/profile.json"; }
    public String getUpdateProfileUrl() { return "mojo/update_profile.json"; }
    public String getPaypalUrl() { return "mojo/paypal.json"; }
    public String getChangePasswordUrl() { return "mojo/change_password.json"; }
    public String getResetPasswordUrl() { return "mojo/reset_password.json"; }
    public String getSecurePasswordUrl() { return "mojo/secure_password.json"; }
    public String getUploadPicturePath() { return "mojo/upload_picture.json"; }
    public String getRedeemDataPath() { return "mojo/redeem_data.json"; }
    public String getDataPlansPath() { return "mojo/data_plans.json"; }
    public String getMojoPayoutPath() { return "mojo/mojo_payout.json"; }
    public String getPaypalPayoutPath() { return "mojo/paypal_payout.json"; }
    public String getGiftcardPayoutPath() { return "mojo/giftcard_payout.json"; }
    public String getCountriesPath() { return "mojo/countries.json"; }
    public String getOperatorsPath() { return "mojo/operators.json"; }
    public String getRechargeValuesPath() { return "mojo/recharge_values.json"; }
    public String getRechargePath() { return "mojo/recharge.json"; }

    // ---------------------------------------------------------------- login

    public String getUserId() { return get(USER_ID); }
    public String getToken() { return get(TOKEN); }
    public String getAuthToken() { return get(AUTH_TOKEN); }

    /**
     * True while the user's phone is not verified.
     */
    public boolean needsVerification() {
        // Anything but "1", including "" before any user info has arrived, counts as unverified.
        return !getMobileVerified().equals("1");
    }

    public String getLastUserId() { return get(LAST_USER_ID); }
    public void setLastUserId(String userId) { put(LAST_USER_ID, userId); }
    public void setUserCache(String cache) { put(USER_CACHE, cache); }

    // ---------------------------------------------------------------- message

    public void setMessage(String message) { put(MESSAGE, message); }
    public String getMessage() { return get(MESSAGE); }
    /**
     * Three names for the one stored message, which every parsed reply overwrites.
     */
    public String getErrorMessage() { return get(MESSAGE); }
    public String getGenericError() { return get(MESSAGE); }

    // ---------------------------------------------------------------- profile

    public String getName() { return get(NAME); }
    public void setName(String name) { put(NAME, name); }
    public String getAge() { return get(AGE); }
    public void setAge(String age) { put(AGE, age); }
    public String getEmail() { return get(EMAIL); }
    public String getUserEmail() { return get(EMAIL); }
    public String getProfilePicUrl() { return get(PROFILE_PIC); }
    public String getProfileImageUrl() { return get(PROFILE_PIC); }
    public void setPhoneNumber(String phone) { put(PHONE, phone); }
    public String getPhone() { return get(PHONE); }
    public String getPhoneNumber() { return get(PHONE); }
    public void setCountry(String country) { put(COUNTRY, country); }
    public String getCountryCode() { return get(COUNTRY); }
    public String getDataUsage() { return get(DATA_USAGE); }
    /**
     * storeUser stores this as text; only the text "1" counts as true.
     */
    public boolean hasPassword() { return get(HAS_PASSWORD).equals("1"); }

    /**
     * Secure mode asks for the password on every payout.
     */
    public boolean isSecureModeEnabled() { return get(SECURE_MODE).equals("1"); }
    /**
     * Another name for the secure-mode check.
     */
    public boolean isPasswordRequired() { return isSecureModeEnabled(); }

    public void setPaypalAccount(String account) { put(PAYPAL, account); }
    public String getPaypalEmail() { return get(PAYPAL); }

    // ---------------------------------------------------------------- balances

    public String getCurrency() { return get(CURRENCY); }
    public String getCurrencyCode() { return get(CURRENCY); }
    public String getCurrencyLabel() { return get(CURRENCY); }
    public String getCurrencyName() { return get(CURRENCY); }

    public void setWalletBalance(String balance) { put(WALLET, balance); }

    /**
     * Parsed from the stored text; an empty or non-numeric wallet gives 0.
     */
    public float getWalletBalance() {
        return toFloat(get(WALLET));
    }

    /**
     * The wallet with its currency in front, e.g. "Rs. 120"; the amount is the last word.
     */
    public String getBalanceText() {
        // With currency "USD" and no wallet stored the result is "USD 0"; with no currency and
        // wallet "7.5" it is just "7.5".
        String balance = get(WALLET).length() > 0 ? get(WALLET) : "0";
        return getCurrency().length() > 0 ? getCurrency() + " " + balance : balance;
    }

    /**
     * Returns the same plain text; no markup is added.
     */
    public String getBalanceHtml() {
        return getBalanceText();
    }

    public void setTotalData(String data) { put(TOTAL_DATA, data); }

    /**
     * An empty data total reads as "0", so the balance never shows as blank.
     */
    public String getDataBalance() {
        return get(TOTAL_DATA).length() > 0 ? get(TOTAL_DATA) : "0";
    }

    public String getDataBalanceMb() {
        return getDataBalance();
    }

    public String getReferText() { return get(REFER_TEXT); }

    public int getMinBalance() {
        // The cast truncates, e.g. "99.9" gives 99, and empty text gives 0.
        return (int) toFloat(get(MIN_BALANCE));
    }

    /**
     * The front-page tabs, a JSON array of {"id","name"}.
     */
    public String getTabs() { return get(TABS); }

    /**
     * Both read the same recharge_mode text, so at most one is true, and any other value makes
     * both false.
     */
    public boolean isCircleMode() { return get(RECHARGE_MODE).equals("circle"); }
    public boolean isInternational() { return get(RECHARGE_MODE).equals("international"); }

    // ---------------------------------------------------------------- verification

    public String getMobileVerified() { return get(MOBILE_VERIFIED); }
    /**
     * Stored under email_verified, so getEmailVerified returns this account name.
     */
    public void setGoogleAccount(String account) { put(EMAIL_VERIFIED, account); }
    public String getEmailVerified() { return get(EMAIL_VERIFIED); }
    public String getEmailVerifyCode() { return get(EMAIL_VERIFY_CODE); }
    /**
     * Any non-empty id stored here lets DealRedeemer pass without the verify dialog.
     */
    public void setDigitsId(String id) { put(MOBILE_CODE, id); }
    public String getMobileCode() { return get(MOBILE_CODE); }
    /**
     * Kept under its own key, apart from the profile phone.
     */
    public void saveMobileNumber(String mobile) { put(ACCOUNT_MOBILE, mobile); }
    public String getAccountMobile() { return get(ACCOUNT_MOBILE); }

    /**
     * "1" a Google account, "2" a phone (Digits) confirms payouts.
     */
    public void setPayoutVerificationType(String type) { put(PAYOUT_VERIFICATION_TYPE, type); }
    public String getAccountProvider() { return get(PAYOUT_VERIFICATION_TYPE); }

    // ---------------------------------------------------------------- referral

    public String getReferralCode() { return get(REFERRAL_CODE); }
    /**
     * Kept as a boolean, unlike most values; storeUser writes it from the reply's referral_added.
     */
    public void setReferralUpdated(boolean added) { putFlag(REFERRAL_ADDED, added); }
    public boolean isReferralAdded() { return getFlag(REFERRAL_ADDED); }
    public void setReferralReward(String reward) { put(REFERRAL_REWARD, reward); }
    public void setShareLink(String link) { put(SHARE_LINK, link); }
    public String getShareLink() { return get(SHARE_LINK); }
    public void setShareText(String text) { put(SHARE_TEXT, text); }
    public String getShareText() { return get(SHARE_TEXT); }
    public void setFriendReferred(String count) { put(FRIEND_REFERRED, count); }
    public String getFriendReferred() { return get(FRIEND_REFERRED); }
    public void setEarnedReferrals(String earned) { put(EARNED_REFERRALS, earned); }
    public String getEarnedReferrals() { return get(EARNED_REFERRALS); }
    public void setInactiveFriend(String count) { put(INACTIVE_FRIEND, count); }
    public String getInactiveFriend() { return get(INACTIVE_FRIEND); }

    // ---------------------------------------------------------------- app version, rating

    public void setLatestVersion(int version) { prefs.edit().putInt(LATEST_VERSION, version).commit(); }
    public int getLatestVersion() { return prefs.getInt(LATEST_VERSION, 0); }
    public void setForceUpdate(boolean force) { putFlag(FORCE_UPDATE, force); }
    public boolean isForceUpdate() { return getFlag(FORCE_UPDATE); }
    public void setAppRated(boolean rated) { putFlag(APP_RATED, rated); }
    public boolean isAppRated() { return getFlag(APP_RATED); }

    // ---------------------------------------------------------------- offer walls

    public void setEverbadgeUrl(String url) { put(EVERBADGE_URL, url); }
    public String getStartUrl() { return get(EVERBADGE_URL); }
    public void setAdworksUrl(String url) { put(ADWORKS_URL, url); }
    public String getAdworksUrl() { return get(ADWORKS_URL); }
    public void setAdscendmediaUrl(String url) { put(ADSCENDMEDIA_URL, url); }
    public String getAdscendmediaUrl() { return get(ADSCENDMEDIA_URL); }

    // ---------------------------------------------------------------- free data campaigns

    /**
     * A JSON array: element 0 the joined campaign ids, then one campaign object per id.
     */
    public String getCampaignData() {
        // An empty store reads as "[]", so a fresh install gets an empty JSON array rather than
        // empty text.
        return get(CAMPAIGN_DATA).length() > 0 ? get(CAMPAIGN_DATA) : "[]";
    }

    public void setCampaignData(String data) { put(CAMPAIGN_DATA, data); }

    // ---------------------------------------------------------------- the task in progress

    public void setUniqueId(String id) { put(UNIQUE_ID, id); }
    public String getUniqueId() { return get(UNIQUE_ID); }
    public void setTrackingId(String id) { put(TRACKING_ID, id); }
    public void setOfferType(String type) { put(OFFER_TYPE, type); }
    public void setCampId(String id) { put(CAMP_ID, id); }
    public String getCampId() { return get(CAMP_ID); }

    /**
     * The task's reward, reported by MyService.
     */
    public void setPayout(float payout) { prefs.edit().putFloat(PAYOUT, payout).commit(); }
    /**
     * Reads the float that setPayout wrote under the payout key; 0 until a task sets it.
     */
    public float getReward() { return prefs.getFloat(PAYOUT, 0); }

    public void setCurrentPackage(String packageName) { put(CURRENT_PACKAGE, packageName); }
    public String getCurrentPackage() { return get(CURRENT_PACKAGE); }
    /**
     * Another name for the current package.
     */
    public String getProcessName() { return get(CURRENT_PACKAGE); }

    /**
     * "start" while a task runs, then "complete" or "fail".
     */
    public void setStatus(String status) { put(STATUS, status); }
    public String getStatus() { return get(STATUS); }

    /**
     * MyService watches the task's package while this is set.
     */
    public void setRunning(boolean running) { putFlag(RUNNING, running); }
    public boolean isRunning() { return getFlag(RUNNING); }

    /**
     * Set while a started task waits for its reward; another app's task can't start meanwhile.
     */
    public void setProcessing(boolean processing) { putFlag(PROCESSING, processing); }
    public boolean hasPendingTask() { return getFlag(PROCESSING); }

    /**
     * How many times the task's app must come to the front (CampaignModel.timeOpenedApp).
     */
    public void setPendingCount(int count) { prefs.edit().putInt(PENDING_COUNT, count).commit(); }
    /**
     * 0 when unset, which means no opens are awaited.
     */
    public int getPendingCount() { return prefs.getInt(PENDING_COUNT, 0); }

    // ---------------------------------------------------------------- special campaign

    /**
     * Set by the special campaign's parse, cleared when the offers list loads.
     */
    public void setSpecialCamp(boolean loaded) { putFlag(SPECIAL_CAMP, loaded); }
    public String getSpecialImageUrl() { return get(SPECIAL_IMAGE); }
    public String getSpecialAppName() { return get(SPECIAL_APP_NAME); }
    /**
     * Written as an int by parseSpecialCamp through setSpecialReward; 0 when no special campaign
     * has loaded.
     */
    public int getSpecialReward() { return prefs.getInt(SPECIAL_REWARD, 0); }
    public String getSpecialDescription() { return get(SPECIAL_DESCRIPTION); }
    public String getSpecialClickUrl() { return get(SPECIAL_CLICK_URL); }

    /**
     * Package-private, so only code in this package, the parser among it, writes the reward.
     */
    void setSpecialReward(int reward) { prefs.edit().putInt(SPECIAL_REWARD, reward).commit(); }

    /**
     * The user values the login, user info and profile replies carry, under their reply keys.
     */
    static final String[] USER_KEYS = {NAME, AGE, EMAIL, PHONE, COUNTRY, PROFILE_PIC, CURRENCY, WALLET,
            TOTAL_DATA, DATA_USAGE, REFER_TEXT, MIN_BALANCE, TABS, RECHARGE_MODE, SECURE_MODE, HAS_PASSWORD,
            MOBILE_VERIFIED, EMAIL_VERIFY_CODE, PAYOUT_VERIFICATION_TYPE, PAYPAL, REFERRAL_CODE};
}
