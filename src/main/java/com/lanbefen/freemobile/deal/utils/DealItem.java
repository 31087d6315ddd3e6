/*
 * Adds the text fields of a pager offer or social task to Deal's, so one object can go wherever a
 * Deal is expected.
 */
package com.lanbefen.freemobile.deal.utils;

/**
 * A deal pager offer (DealFragment) or a social task (SocialDealFragment); both are payouts
 * handed to RechargePayoutController, so it extends Deal.
 */
public class DealItem extends Deal {
    public String id = "";
    public String url = "";
    public String description = "";
    public String details = "";
    public String reward = "";
    public String iconUrl = "";
    public String shareTitle = "";
    public String shareUrl = "";
}
