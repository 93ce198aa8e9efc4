/*
 * Holds one task entry: app name, package name, URL, reward amount, description, a numeric id,
 * image URL and several further strings, all stored as given with no validation. TaskAdapter reads
 * the name, description, reward amount and image URL to fill each list row. Fields are filled
 * either through the no-argument constructor and setters or all at once through the
 * eleven-argument constructor.
 */
package com.drateto.app.Model;

public class TaskInfo {
    private String appName;
    private String appPackageName;
    private String appUrl;
    /**
     * The reward amount is a string, so TaskAdapter shows it as text unchanged; any arithmetic on
     * it needs the caller to parse it first.
     */
    private String appRewardAmount;
    private String appDescription;
    /**
     * The only numeric field; it defaults to 0 under the no-argument constructor, while every
     * string field defaults to null.
     */
    private long appId;
    private String appImageUrl;
    private String payout;
    private String revenue;
    private String eventdecription;
    private String eventdecription2;

    /**
     * Leaves every string field null and appId at 0 until the setters run.
     */
    public TaskInfo() {

    }

    public String getAppDescription() {
        return appDescription;
    }

    public long getAppId() {
        return appId;
    }

    public String getAppImageUrl() {
        return appImageUrl;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getAppRewardAmount() {
        return appRewardAmount;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getEventdecription() {
        return eventdecription;
    }

    public String getEventdecription2() {
        return eventdecription2;
    }

    public String getPayout() {
        return payout;
    }

    public String getRevenue() {
        return revenue;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public void setAppImageUrl(String appImageUrl) {
        this.appImageUrl = appImageUrl;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public void setAppRewardAmount(String appRewardAmount) {
        this.appRewardAmount = appRewardAmount;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setEventdecription(String eventdecription) {
        this.eventdecription = eventdecription;
    }

    public void setEventdecription2(String eventdecription2) {
        this.eventdecription2 = eventdecription2;
    }

    public void setPayout(String payout) {
        this.payout = payout;
    }

    public void setRevenue(String revenue) {
        this.revenue = revenue;
    }

    /**
     * Arguments are assigned in declaration order, so swapping two adjacent string arguments still
     * compiles; appId is the sixth argument and the only long.
     */
    public TaskInfo(String appName, String appPackageName, String appUrl, String appRewardAmount, String appDescription, long appId, String appImageUrl, String payout, String revenue, String eventdecription, String eventdecription2) {
        this.appName = appName;
        this.appPackageName = appPackageName;
        this.appUrl = appUrl;
        this.appRewardAmount = appRewardAmount;
        this.appDescription = appDescription;
        this.appId = appId;
        this.appImageUrl = appImageUrl;
        this.payout = payout;
        this.revenue = revenue;
        this.eventdecription = eventdecription;
        this.eventdecription2 = eventdecription2;
    }
}
