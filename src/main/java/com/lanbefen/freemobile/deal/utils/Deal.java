/*
 * A plain holder whose public fields ResponseParser.readDeal fills from one reply object; int
 * fields read as 0 when the reply lacks them.
 */
package com.lanbefen.freemobile.deal.utils;

/**
 * One payout option (gift card, paypal, coupon, ...) of a gift card group.
 */
public class Deal {
    public int goalId;
    public String goalType = "";
    public String payType = "";
    public String title = "";
    public String iconText = "";
    public String offerUrl = "";
    /**
     * Countries the option is not offered in.
     */
    public String countries = "";
    public int amount;
}
