/*
 * A plain holder that ResponseParser.parseOffers fills for each child of an offer group of type
 * 18.
 */
package com.lanbefen.freemobile.deal.utils;

/**
 * A child row of offer group type 18 (social tasks). loginType 1 facebook, 2 twitter, 3 google+,
 * 4 share.
 */
public class RewardItem {
    public String description = "";
    public String imageUrl = "";
    public int loginType;
}
