/*
 * Holds one history entry as three plain strings, info, coins and date, which HistoryAdapter
 * displays; values are stored exactly as given, with no parsing or checks.
 */
package com.drateto.app.Model;

public class HistoryModel {
    private String info;
    private String coins;

    private String date;

    /**
     * Leaves all three fields null until the setters are called.
     */
    public HistoryModel() {

    }

    public String getCoins() {
        return coins;
    }

    public String getDate() {
        return date;
    }

    public String getInfo() {
        return info;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public HistoryModel(String info, String coins, String date) {
        this.info = info;
        this.coins = coins;
        this.date = date;
    }
}
