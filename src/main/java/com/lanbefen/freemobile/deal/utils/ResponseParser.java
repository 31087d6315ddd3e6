/*
 * Turns the server's JSON replies into stored session values, the static lists of UserSession and
 * fields of the calling screens. Every parse starts with read, which parses the text, records
 * status on this parser and stores the reply's message before anything else. Lists are emptied and
 * refilled in place, so objects that hold them see the new rows. Exceptions never leave a parse:
 * they are logged, and the method returns its failure value or nothing, so callers check status or
 * the result.
 */
package com.lanbefen.freemobile.deal.utils;

import android.content.Context;

import com.lanbefen.freemobile.deal.RechargePayoutController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads the server's replies. Every reply is a JSON object with "status" ("1" ok, "0" refused
 * with "message", "2" session expired); each parse sets status, stores the message in the
 * session and puts what the reply carries where the screens read it. A reply that is not JSON
 * leaves status "".
 */
public class ResponseParser {
    /**
     * Written only by read, after the text has parsed as JSON.
     */
    public String status = "";

    /**
     * The shared first step: text that does not parse throws here, before status or the stored
     * message change. A reply with no status or message yields "" for each, and the stored message
     * is overwritten even with "".
     */
    private JSONObject read(String response, Context context) throws Exception {
        JSONObject json = new JSONObject(response);
        status = json.optString("status");
        new UserSession(context).setMessage(json.optString("message"));
        return json;
    }

    /**
     * Stores the user values the reply carries; values it does not carry keep what is stored.
     */
    private void storeUser(JSONObject json, UserSession session) {
        // Only keys the reply carries are written, so a partial reply (say a payout reply with
        // just wallet) leaves the other stored values as they were; each value is stored as text,
        // e.g. the number 120 becomes "120".
        for (String key : UserSession.USER_KEYS) {
            if (json.has(key))
                session.store(key, json.optString(key));
        }
        // Kept as a boolean flag rather than text: true only for the text "1", so 1 or "1" sets it
        // and anything else, "true" included, clears it.
        if (json.has(UserSession.REFERRAL_ADDED))
            session.setReferralUpdated(json.optString(UserSession.REFERRAL_ADDED).equals("1"));
    }

    /**
     * Login or sign-up. On status "1" stores the user id, both tokens and the user values, and
     * returns true.
     */
    public boolean handleResponse(String response, Context context) {
        try {
            JSONObject json = read(response, context);
            // On any other status nothing is stored and false is returned; the message read stored
            // explains the refusal.
            if (status.equals("1")) {
                UserSession session = new UserSession(context);
                // The ids and tokens are written even when the reply lacks them, as "", unlike the
                // user values, which keep their earlier value.
                session.store(UserSession.USER_ID, json.optString(UserSession.USER_ID));
                session.store(UserSession.TOKEN, json.optString(UserSession.TOKEN));
                session.store(UserSession.AUTH_TOKEN, json.optString(UserSession.AUTH_TOKEN));
                storeUser(json, session);
                // the lists of the account signed in before are loaded again for this one
                UserSession.earningsList.clear();
                UserSession.rechargeList.clear();
                UserSession.offers.clear();
                return true;
            }
        } catch (Exception e) {
            AppLogger.logError(e.getMessage());
        }
        // Reached both for a refusal and for text that did not parse; in the second case status
        // still holds the previous reply's value.
        return false;
    }

    /**
     * User info: balances, currency, refer text, front-page tabs and the rest of the user values.
     */
    public void parseUserInfo(String response, Context context) {
        try {
            JSONObject json = read(response, context);
            // A refused reply leaves every stored user value unchanged.
            if (status.equals("1"))
                storeUser(json, new UserSession(context));
        } catch (Exception e) {
            AppLogger.logError(e.getMessage());
        }
    }

    public void parseProfile(String response, Context context) {
        // Goes through the user info path, so a profile reply stores every user key it carries.
        parseUserInfo(response, context);
    }

    /**
     * A reply with only a status and message; a new picture's URL or a new balance is stored
     * when the reply carries it.
     */
    public void parseStatus(String response, Context context) {
        // A refused reply stores nothing besides the message.
        parseUserInfo(response, context);
    }

    public void parsePaypal(String response, Context context) {
        parseStatus(response, context);
    }

    public void parseReset(String response, Context context) {
        parseStatus(response, context);
    }

    /**
     * Payout replies: status, message, and the payout verification type and wallet balance when
     * carried ("3": the verification account must be picked again).
     */
    public void parsePayout(String response, Context context) {
        try {
            JSONObject json = read(response, context);
            // Unlike the other user parses, this stores carried values whatever the status, so a
            // refused payout can still update the wallet or the verification type.
            storeUser(json, new UserSession(context));
        } catch (Exception e) {
            AppLogger.logError(e.getMessage());
        }
    }

    /**
     * Social tasks of the requested type into UserSession.deals.
     */
    public void parse(Context context, String response) {
        try {
            JSONObject json = read(response, context);
            // Emptied before the status check, so a refused or expired reply leaves no tasks from
            // the previous request; text that does not parse keeps them, because read throws
            // first.
            UserSession.deals.removeAll(UserSession.deals);
            if (status.equals("1")) {
                // getJSONArray throws when "response" is missing or not an array, which ends the
                // parse with an empty list.
                JSONArray array = json.getJSONArray("response");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    DealItem deal = new DealItem();
                    // readDeal fills the Deal part first; the lines after add the social task's
                    // own text fields.
                    readDeal(item, deal);
                    deal.id = item.optString("id");
                    deal.url = item.optString("url");
                    deal.description = item.optString("description");
                    deal.details = item.optString("details");
                    deal.reward = item.optString("reward");
                    deal.iconUrl = item.optString("iconUrl");
                    deal.shareTitle = item.optString("shareTitle");
                    deal.shareUrl = item.optString("shareUrl");
                    UserSession.deals.add(deal);
                }
            }
        } catch (Exception e) {
            AppLogger.logError(e.getMessage());
        }
    }

    /**
     * Missing numbers read as 0 and missing text as ""; a number sent as text, e.g. "25", still
     * reads as 25 because optInt converts it.
     */
    private void readDeal(JSONObject item, Deal deal) {
        deal.goalId = item.optInt("goalId");
        deal.goalType = item.optString("goalType");
        deal.payType = item.optString("payType");
        deal.title = item.optString("title");
        deal.iconText = item.optString("iconText");
        deal.offerUrl = item.optString("offerUrl");
        deal.countries = item.optString("countries");
        deal.amount = item.optInt("amount");
    }

    /**
     * Payout countries (name to code, in the reply's order) into the controller's countryCodes;
     * the gift card groups of type "gifts" into its giftCards (products tab), those of type
     * "recharges" into UserSession.allGifts (gift card tab). Each group is a map with "name",
     * "country", "imgUrl" and "value", its list of Deal.
     */
    public void parseCountries(Context context, String response, RechargePayoutController controller) {
        try {
            JSONObject json = read(response, context);
            if (status.equals("1")) {
                // The names are the map's keys, so a later country with the same name overwrites
                // the earlier code.
                controller.countryCodes.clear();
                JSONArray countries = json.getJSONArray("countries");
                for (int i = 0; i < countries.length(); i++) {
                    JSONObject country = countries.getJSONObject(i);
                    controller.countryCodes.put(country.optString("name"), country.optString("code"));
                }
                // Both lists are emptied only after a "1" status; a refused reply leaves the
                // previous groups shown.
                controller.giftCards.removeAll(controller.giftCards);
                UserSession.allGifts.removeAll(UserSession.allGifts);
                JSONArray groups = json.getJSONArray("giftcards");
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject group = groups.getJSONObject(i);
                    ArrayList<Deal> deals = new ArrayList<Deal>();
                    // getJSONArray throws on a group without "value", which stops the loop and
                    // keeps only the groups before it.
                    JSONArray values = group.getJSONArray("value");
                    // DealItem, since the deal pager's pages (DealFragment) show these groups too
                    for (int j = 0; j < values.length(); j++) {
                        DealItem deal = new DealItem();
                        readDeal(values.getJSONObject(j), deal);
                        // Of DealItem's own fields only url and description are read here; the
                        // rest keep their "" defaults.
                        deal.url = values.getJSONObject(j).optString("url");
                        deal.description = values.getJSONObject(j).optString("description");
                        deals.add(deal);
                    }
                    LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                    map.put("name", group.optString("name"));
                    map.put("country", group.optString("country"));
                    map.put("imgUrl", group.optString("imgUrl"));
                    map.put("value", deals);
                    // The group type is compared with the controller's two values: a group
                    // matching neither is read but dropped, and one matching both goes only to
                    // giftCards.
                    if (group.optString("type").equals(controller.giftsType))
                        controller.giftCards.add(map);
                    else if (group.optString("type").equals(controller.rechargesType))
                        UserSession.allGifts.add(map);
                }
            }
        } catch (Exception e) {
            AppLogger.logError(e.getMessage());
        }
    }

    /**
     * Shared by the earnings and recharges parses, which differ only in the list. The list is
     * emptied as soon as the reply parses, so a refused reply shows no rows, while text that does
     * not parse keeps the old ones.
     */
    private void readHistory(String response, Context context, ArrayList<HistoryItem> list) {
        try {
            JSONObject json = read(response, context);
            list.removeAll(list);
            if (status.equals("1")) {
                JSONArray array = json.getJSONArray("response");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    list.add(new HistoryItem(item.optString("id"), item.optString("title"),
                            item.optString("app_name"), item.optString("date"),
                            item.optString("amount"), item.optString("mojo")));
                }
            }
        } catch (Exception e) {
            AppLogger.logError(e.getMessage());
        }
    }

    public void parseEarnings(String response, Context context) {
        // Refills UserSession.earningsList, which handleResponse also empties on a new login.
        readHistory(response, context, UserSession.earningsList);
    }

    public void parseRecharges(String response, Context context) {
        readHistory(response, context, UserSession.rechargeList);
    }

    /** A campaign of the offers list (also the campaign of a details reply). */
    public CampaignModel readCampaign(JSONObject item) {
        CampaignModel campaign = new CampaignModel();
        campaign.campaignId = item.optString("campaignId");
        // With no campaignKey the key falls back to the id, e.g. {"campaignId":"42"} gives key
        // "42".
        campaign.campaignKey = item.optString("campaignKey", campaign.campaignId);
        campaign.appName = item.optString("appName");
        campaign.description = item.optString("description");
        campaign.imageUrl = item.optString("imageUrl");
        campaign.packageName = item.optString("packageName");
        campaign.clickUrl = item.optString("clickUrl");
        campaign.tracking = item.optString("tracking");
        campaign.offerType = item.optString("offerType");
        campaign.reward = item.optString("reward");
        // Defaults to "0" rather than "", so a campaign without a payout still reads as a number.
        campaign.payout = item.optString("payout", "0");
        campaign.buttonText = item.optString("buttonText");
        campaign.freeLabel = item.optString("freeLabel");
        campaign.freeFlag = item.optString("freeFlag");
        campaign.retentionText = item.optString("retentionText");
        // Derived, not read: a campaign counts as having retention exactly when it has retention
        // text.
        campaign.hasRetention = campaign.retentionText.length() > 0;
        campaign.isIntentView = item.optInt("isIntentView");
        // Missing integers read as 0; for timeOpenedApp that means no opens are awaited.
        campaign.timeOpenedApp = item.optInt("timeOpenedApp");
        return campaign;
    }

    /**
     * The offer groups into UserSession.offers and each group's children ("items") into
     * UserSession.offerSections under its type: campaigns, or reward rows for type 18. Both are
     * refilled in place, since OfferListAdapter holds them.
     */
    public void parseOffers(String response, Context context) {
        try {
            JSONObject json = read(response, context);
            if (status.equals("1")) {
                // Both containers are emptied only on success, so a refused reply leaves the
                // previous offers shown.
                UserSession.offers.removeAll(UserSession.offers);
                UserSession.offerSections.clear();
                JSONArray array = json.getJSONArray("offers");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    Offer offer = new Offer();
                    offer.type = item.optInt("type");
                    offer.title = item.optString("title");
                    offer.imageUrl = item.optString("imageUrl");
                    offer.eventType = item.optString("eventType");
                    UserSession.offers.add(offer);

                    // optJSONArray gives null when "items" is missing, so a group without children
                    // adds no section and offerSections has no entry for its type.
                    JSONArray children = item.optJSONArray("items");
                    if (children != null && children.length() > 0) {
                        ArrayList<Object> section = new ArrayList<Object>();
                        for (int j = 0; j < children.length(); j++) {
                            JSONObject child = children.getJSONObject(j);
                            // The group's type decides the child class: type 18 children become
                            // RewardItem, any other type a CampaignModel from readCampaign, so one
                            // section never mixes the two.
                            if (offer.type == 18) {
                                RewardItem reward = new RewardItem();
                                reward.description = child.optString("description");
                                reward.imageUrl = child.optString("imageUrl");
                                reward.loginType = child.optInt("loginType");
                                section.add(reward);
                            } else
                                section.add(readCampaign(child));
                        }
                        // Keyed by type, so when two groups share a type only the later group's
                        // children are kept, while both groups still appear in offers.
                        UserSession.offerSections.put(offer.type, section);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError(e.getMessage());
        }
    }

    /**
     * The special campaign ("campaign") into the session's special values. Returns the status as
     * a number: 1 found, 0 refused (message stored), 3 already completed; -1 for no reply.
     */
    public int parseSpecialCamp(String response, Context context) {
        try {
            JSONObject json = read(response, context);
            // Only status "1" writes the special values; on any other status the previous ones
            // stay stored.
            if (status.equals("1")) {
                UserSession session = new UserSession(context);
                // getJSONObject throws when "campaign" is missing, so the method returns -1 even
                // though status was "1".
                CampaignModel campaign = readCampaign(json.getJSONObject("campaign"));
                session.store(UserSession.SPECIAL_IMAGE, campaign.imageUrl);
                session.store(UserSession.SPECIAL_APP_NAME, campaign.appName);
                // Read as an int straight from the reply, where readCampaign keeps text: "50"
                // becomes 50, and "12.5" becomes 12 because optInt truncates.
                session.setSpecialReward(json.getJSONObject("campaign").optInt("reward"));
                session.store(UserSession.SPECIAL_DESCRIPTION, campaign.description);
                session.store(UserSession.SPECIAL_CLICK_URL, campaign.clickUrl);
                session.setSpecialCamp(true);
                // These four live in static fields rather than preferences, so they last only as
                // long as the process.
                UserSession.specialPackage = campaign.packageName;
                UserSession.specialCampId = campaign.campaignId;
                UserSession.specialCampKey = campaign.campaignKey;
                UserSession.specialButtonText = campaign.buttonText;
            }
            // parseInt throws for a status that is not a whole number, "" included, and the catch
            // turns that into -1; "3" returns 3.
            return Integer.parseInt(status);
        } catch (Exception e) {
            AppLogger.logError(e.getMessage());
        }
        return -1;
    }
}
