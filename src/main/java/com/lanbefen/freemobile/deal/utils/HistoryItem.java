/*
 * An immutable row that ResponseParser.readHistory builds from one element of an earnings or
 * recharges reply. Every value stays the text the server sent, with "" for a missing field, and is
 * read only through the getters.
 */
package com.lanbefen.freemobile.deal.utils;

/**
 * One earnings or recharge history row.
 */
public class HistoryItem {
    private String id = "";
    private String title = "";
    private String appName = "";
    private String date = "";
    private String amount = "";
    private String mojo = "";

    /**
     * Arguments are stored as given; a null passed here would come back from its getter.
     */
    public HistoryItem(String id, String title, String appName, String date, String amount, String mojo) {
        this.id = id;
        this.title = title;
        this.appName = appName;
        this.date = date;
        this.amount = amount;
        this.mojo = mojo;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAppName() {
        return appName;
    }

    public String getDate() {
        return date;
    }

    public String getAmount() {
        return amount;
    }

    public String getMojo() {
        return mojo;
    }
}
