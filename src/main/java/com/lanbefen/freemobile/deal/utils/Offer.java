/*
 * A plain holder filled by ResponseParser.parseOffers; the getters expose only type and imageUrl,
 * and the other fields are read directly.
 */
package com.lanbefen.freemobile.deal.utils;

/**
 * One group row of the offers list. Its children are kept in UserSession.offerSections under its
 * type; eventType is the value posted as "type" when the row is used.
 */
public class Offer {
    public int type;
    public String title = "";
    public String imageUrl = "";
    public String eventType = "";

    public int getType() {
        return type;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
