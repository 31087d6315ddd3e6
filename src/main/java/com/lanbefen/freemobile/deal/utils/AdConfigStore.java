/*
 * Copies identifiers, keys and URLs from string resources into storage every time an instance is
 * built, so other code can read them back later. Most values go into the private preference file
 * MojoData under fixed keys, while three URLs are handed to UserSession instead, one of them after
 * a placeholder substitution. Each setter puts one key through the shared editor and commits it at
 * once, so building an instance performs one synchronous commit per value. Each getter returns the
 * empty string for a key that was never written.
 */
package com.lanbefen.freemobile.deal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanbefen.freemobile.deal.R;

public class AdConfigStore {
    /**
     * Created once from prefs and reused by every setter; because each setter commits right away,
     * no writes are batched between calls.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    public AdConfigStore(Context context) {
        this.prefs = context.getSharedPreferences("MojoData", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
        // Built before the URL steps below, which read the user id from it and store URLs through
        // it.
        UserSession userSession = new UserSession(context);

        String sponsorAppId = context.getString(R.string.sponsor_appid);
        String securityToken = context.getString(R.string.sponsor_security_token);
        setSponsorAppId(sponsorAppId);
        setSponsorSecurityToken(securityToken);

        String adColonyAppId = context.getString(R.string.adcolony_appid);
        String adColonyZoneId = context.getString(R.string.adcolony_zoneid);
        setAppId(adColonyAppId);
        setZoneId(adColonyZoneId);

        String tokenAdsAppId = context.getString(R.string.tokenads_appid);
        String tokenAdsSecretKey = context.getString(R.string.tokenads_secret_key);
        setTokenAdsAppId(tokenAdsAppId);
        setTokenAdsSecretKey(tokenAdsSecretKey);

        String radiumOneAppId = context.getString(R.string.radiumone_appid);
        setRadiumOneAppId(radiumOneAppId);

        String everbadgeUrl = context.getString(R.string.everbadge_url);

        // Every {sub_id} in the URL becomes the user id, a hyphen and the clone number, so user id
        // 42 and clone number 7 give 42-7; a URL without the placeholder is stored unchanged.
        userSession.setEverbadgeUrl(everbadgeUrl.replace("{sub_id}", userSession.getUserId() + "-" + context.getString(R.string.mojo_clone_number)));

        //Aarki
        String aarkiPlacementId = context.getString(R.string.aarki_placementid);
        String aarkiSecretKey = context.getString(R.string.aarki_secretkey);
        setAarkiPlacementId(aarkiPlacementId);
        setAarkiSecretKey(aarkiSecretKey);

        //Supersonic
        String supersonicAppId = context.getString(R.string.supersonic_appid);
        setSupersonicAppId(supersonicAppId);

        // This URL and the next one are stored through UserSession as they are, not in MojoData.
        String adworksUrl = context.getString(R.string.adworks_url);
        userSession.setAdworksUrl(adworksUrl);

        String adscendmediaUrl = context.getString(R.string.adscendmedia_url);
        userSession.setAdscendmediaUrl(adscendmediaUrl);


        String personalHashKey = context.getString(R.string.personal_hashkey);
        setPersonalHash(personalHashKey);

        //Woobi
        String woobiAppId = context.getString(R.string.woobi_appid);
        setWoobiAppId(woobiAppId);

        //NativeX
        String nativexAppId = context.getString(R.string.nativex_appid);
        setNativexAppId(nativexAppId);
    }

    public String getSponsorAppId() {
        return this.prefs.getString("SPONSOR_APP_ID", "");
    }

    public void setSponsorAppId(String sponsorAppId) {
        // commit writes synchronously and returns whether it succeeded; that result is ignored
        // here and in every other setter.
        this.editor.putString("SPONSOR_APP_ID", sponsorAppId).commit();
    }

    public void setSponsorSecurityToken(String token) {
        this.editor.putString("SPONSOR_SECURITY_TOKEN", token).commit();
    }

    public void setAppId(String appId) {
        // APP_ID and ZONE_ID carry no network prefix, unlike most other keys written here.
        this.editor.putString("APP_ID", appId).commit();
    }

    public void setZoneId(String zoneId) {
        this.editor.putString("ZONE_ID", zoneId).commit();
    }

    /**
     * Keys that have no getter in this class, like this one, can be read only by opening MojoData
     * with the same key string.
     */
    public void setTokenAdsAppId(String appId) {
        this.editor.putString("TokenAdsAppId", appId).commit();
    }

    public void setTokenAdsSecretKey(String secretKey) {
        this.editor.putString("TokenAdsSecretKey", secretKey).commit();
    }

    public void setRadiumOneAppId(String appId) {
        this.editor.putString("RadiumOneAppId", appId).commit();
    }

    public String getAarkiPlacementId() {
        // Defaults to the empty string, so a read before any instance was built yields empty
        // rather than null.
        return this.prefs.getString("aarkiPlacementId", "");
    }

    public String getAarkiSecretKey() {
        return this.prefs.getString("aarkiSecretKey", "");
    }

    public void setAarkiPlacementId(String value) {
        this.editor.putString("aarkiPlacementId", value).commit();
    }

    public void setAarkiSecretKey(String value) {
        this.editor.putString("aarkiSecretKey", value).commit();
    }

    public void setSupersonicAppId(String appId) {
        this.editor.putString("supersonicAppId", appId).commit();
    }

    public String getWoobiAppId() {
        return this.prefs.getString("woobiAppId", "");
    }

    public void setWoobiAppId(String value) {
        this.editor.putString("woobiAppId", value).commit();
    }

    public String getNativexAppId() {
        return this.prefs.getString("nativexAppId", "");
    }

    public void setNativexAppId(String value) {
        this.editor.putString("nativexAppId", value).commit();
    }

    public void setPersonalHash(String value) {
        this.editor.putString("personalHash", value).commit();
    }

    public String getPersonalHash() {
        return this.prefs.getString("personalHash", "");
    }
}
