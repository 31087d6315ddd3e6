/*
 * Holds one campaign's values in public fields that the parsers fill and the screens read
 * directly. Text fields start as "" and payout as "0", so a value the reply lacks still reads as
 * text rather than null.
 */
package com.lanbefen.freemobile.deal.utils;

/**
 * One campaign (app task). Filled by the offers parse, by the special campaign, by the ongoing
 * tasks list and by the free-data list, and shown by NavigationTarget.
 */
public class CampaignModel {
    public String campaignId = "";
    /**
     * ResponseParser.readCampaign falls back to campaignId when the reply has no key.
     */
    public String campaignKey = "";
    public String appName = "";
    public String description = "";
    public String imageUrl = "";
    public String packageName = "";
    public String clickUrl = "";
    public String clientTrackingUrl = "";
    public String tracking = "";
    public String offerType = "";
    public String reward = "";
    public String totalReward = "";
    /**
     * Text with a default of "0", so a missing payout still reads as a number.
     */
    public String payout = "0";
    public String buttonText = "";
    public String freeLabel = "";
    public String freeFlag = "";
    /**
     * readCampaign sets this from retentionText: true when that text is not empty.
     */
    public boolean hasRetention;
    public String retentionText = "";
    public int category;
    public int isIntentView;
    /**
     * How many times the app must be opened before the task counts; MyService waits for the
     * app to reach the foreground while this is above 0.
     */
    public int timeOpenedApp;
    /**
     * Set when the task comes from the ongoing list (DealsFragment4).
     */
    public boolean fromOngoing;
    /**
     * Set when the campaign is opened on its own (free-data list, special campaign) rather than
     * from the offers list.
     */
    public boolean showDetails;
}
