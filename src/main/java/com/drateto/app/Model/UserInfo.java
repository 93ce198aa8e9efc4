/*
 * Holds a user record: email, name, coins, uid, a code, several offer, redeem, spin and scratch
 * values, version, payment and gift card values, and a map from string keys to TaskInfo. Every
 * value other than the map, coins included, is a String kept exactly as given, with no parsing or
 * checks. The sixteen-argument constructor sets every field except the map, which only setMap
 * fills.
 */
package com.drateto.app.Model;

import java.util.Map;

public class UserInfo {
    /**
     * getMap returns this same reference and setMap stores the caller's map without copying it, so
     * a change made through either side shows in both.
     */
    private Map<String, TaskInfo> map;
    private String email;
    private String name;
    private String coins;
    private String uid;
    private String myCode;
    private String totaloffer;
    private String totalotheroffer;
    private String dailyredeem;
    private String requiredtaskoffer;
    private String currentversion;
    private String autopayment;
    private String googlegiftcard;
    /**
     * dailySpin and totaldailySpin, like dailyscratch and totaldailyscratch below, are separate
     * strings; nothing in this class keeps one in step with the other.
     */
    private String dailySpin;
    private String totaldailySpin;
    private String dailyscratch;
    private String totaldailyscratch;

    /**
     * Leaves every field null, the map included.
     */
    public UserInfo() {
    }

    public String getAutopayment() {
        return autopayment;
    }

    public String getCoins() {
        return coins;
    }

    public String getCurrentversion() {
        return currentversion;
    }

    public String getDailySpin() {
        return dailySpin;
    }

    public String getDailyredeem() {
        return dailyredeem;
    }

    public String getDailyscratch() {
        return dailyscratch;
    }

    public String getEmail() {
        return email;
    }

    public String getGooglegiftcard() {
        return googlegiftcard;
    }

    public Map<String, TaskInfo> getMap() {
        return map;
    }

    public String getMyCode() {
        return myCode;
    }

    public String getName() {
        return name;
    }

    public String getRequiredtaskoffer() {
        return requiredtaskoffer;
    }

    public String getTotaldailySpin() {
        return totaldailySpin;
    }

    public String getTotaldailyscratch() {
        return totaldailyscratch;
    }

    public String getTotaloffer() {
        return totaloffer;
    }

    public String getTotalotheroffer() {
        return totalotheroffer;
    }

    public String getUid() {
        return uid;
    }

    public void setAutopayment(String autopayment) {
        this.autopayment = autopayment;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }

    public void setCurrentversion(String currentversion) {
        this.currentversion = currentversion;
    }

    public void setDailySpin(String dailySpin) {
        this.dailySpin = dailySpin;
    }

    public void setDailyredeem(String dailyredeem) {
        this.dailyredeem = dailyredeem;
    }

    public void setDailyscratch(String dailyscratch) {
        this.dailyscratch = dailyscratch;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGooglegiftcard(String googlegiftcard) {
        this.googlegiftcard = googlegiftcard;
    }

    /**
     * Passing null clears the map, after which getMap returns null, so callers that iterate it
     * must check for null first.
     */
    public void setMap(Map<String, TaskInfo> map) {
        this.map = map;
    }

    public void setMyCode(String myCode) {
        this.myCode = myCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRequiredtaskoffer(String requiredtaskoffer) {
        this.requiredtaskoffer = requiredtaskoffer;
    }

    public void setTotaldailySpin(String totaldailySpin) {
        this.totaldailySpin = totaldailySpin;
    }

    public void setTotaldailyscratch(String totaldailyscratch) {
        this.totaldailyscratch = totaldailyscratch;
    }

    public void setTotaloffer(String totaloffer) {
        this.totaloffer = totaloffer;
    }

    public void setTotalotheroffer(String totalotheroffer) {
        this.totalotheroffer = totalotheroffer;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Arguments follow the field order minus the map, so the map stays null after this constructor
     * until setMap is called; all sixteen arguments are strings, so a misordered call still
     * compiles.
     */
    public UserInfo(String email, String name, String coins, String uid, String myCode, String totaloffer, String totalotheroffer, String dailyredeem, String requiredtaskoffer, String currentversion, String autopayment, String googlegiftcard, String dailySpin, String totaldailySpin, String dailyscratch, String totaldailyscratch) {
        this.email = email;
        this.name = name;
        this.coins = coins;
        this.uid = uid;
        this.myCode = myCode;
        this.totaloffer = totaloffer;
        this.totalotheroffer = totalotheroffer;
        this.dailyredeem = dailyredeem;
        this.requiredtaskoffer = requiredtaskoffer;
        this.currentversion = currentversion;
        this.autopayment = autopayment;
        this.googlegiftcard = googlegiftcard;
        this.dailySpin = dailySpin;
        this.totaldailySpin = totaldailySpin;
        this.dailyscratch = dailyscratch;
        this.totaldailyscratch = totaldailyscratch;
    }
}
