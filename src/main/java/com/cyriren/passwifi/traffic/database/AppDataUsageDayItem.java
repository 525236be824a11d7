package com.cyriren.passwifi.traffic.database;

/**
 * One app's traffic over a day (or a sum of days), in KB. Total counts every network, mobile only
 * the cellular part, so Wi-Fi is total minus mobile.
 */
public class AppDataUsageDayItem {
    private int uid;
    private String package_name;
    /**
     * Not stored in the database; DBHelper leaves it null.
     */
    private String app_name;
    private String processName;
    /**
     * For an item summed over several days, this is the first day of the range.
     */
    private int time_date;

    private int total_download_day;
    private int total_upload_day;
    private int total_mobile_download_day;
    private int total_mobile_upload_day;

    /**
     * Set only through the setters; nothing in this class derives them from the totals.
     */
    private int ratioMobile, ratioWifi, ratioAll;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    /**
     * Start of the local day, in seconds.
     */
    public int getTime_date() {
        return time_date;
    }

    public void setTime_date(int time_date) {
        this.time_date = time_date;
    }

    public int getTotal_download_day() {
        return total_download_day;
    }

    public void setTotal_download_day(int total_download_day) {
        this.total_download_day = total_download_day;
    }

    public int getTotal_upload_day() {
        return total_upload_day;
    }

    public void setTotal_upload_day(int total_upload_day) {
        this.total_upload_day = total_upload_day;
    }

    public int getTotal_mobile_download_day() {
        return total_mobile_download_day;
    }

    public void setTotal_mobile_download_day(int total_mobile_download_day) {
        this.total_mobile_download_day = total_mobile_download_day;
    }

    public int getTotal_mobile_upload_day() {
        return total_mobile_upload_day;
    }

    public void setTotal_mobile_upload_day(int total_mobile_upload_day) {
        this.total_mobile_upload_day = total_mobile_upload_day;
    }

    /**
     * Derived, not stored: for example, 500 KB total with 120 KB mobile gives 380 KB.
     */
    public int getTotal_wifi_download_day() {
        return total_download_day - total_mobile_download_day;
    }

    public int getTotal_wifi_upload_day() {
        return total_upload_day - total_mobile_upload_day;
    }

    /**
     * The sum is an int of KB, so it overflows past about 2 TB.
     */
    public int getTotal_down_up_day() {
        return total_download_day + total_upload_day;
    }

    public int getTotal_mobile_down_up_day() {
        return total_mobile_download_day + total_mobile_upload_day;
    }

    public int getTotal_wifi_down_up_day() {
        // Equals Wi-Fi download plus Wi-Fi upload.
        return getTotal_down_up_day() - getTotal_mobile_down_up_day();
    }

    public int getRatioMobile() {
        return ratioMobile;
    }

    public void setRatioMobile(int ratioMobile) {
        this.ratioMobile = ratioMobile;
    }

    public int getRatioWifi() {
        return ratioWifi;
    }

    public void setRatioWifi(int ratioWifi) {
        this.ratioWifi = ratioWifi;
    }

    public int getRatioAll() {
        return ratioAll;
    }

    public void setRatioAll(int ratioAll) {
        this.ratioAll = ratioAll;
    }
}
