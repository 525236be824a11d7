package com.cyriren.passwifi.devices.Network;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One host found on the network (or read back from dbwifi.db). deviceType 0 marks the gateway.
 * isQuen is "true" (known) or "false" (unknown); timeFirst and timeLast are epoch milliseconds as
 * text, "" while unknown.
 */
public class HostBean implements Parcelable {

    /**
     * This is the key under which a HostBean travels in an Intent.
     */
    public static final String EXTRA = "com.cyriren.passwifi.devices.HostBean";
    public static final int TYPE_GATEWAY = 0;
    public static final int TYPE_COMPUTER = 1;

    public int deviceType = TYPE_COMPUTER;
    public int isAlive = 1;
    public int position = 0;
    public int responseTime = 0;
    public String ipAddress = null;
    public String hostname = null;
    /**
     * It defaults to NOMAC rather than null, so NOMAC.equals checks need no null test.
     */
    public String hardwareAddress = NetInfo.NOMAC;
    public String nicVendor = null;
    public String os = "Unknown";
    public String deviceName = "";
    /**
     * This is text, not a boolean; compare it with "true".
     */
    public String isQuen = "false";
    public String timeFirst = "";
    public String timeLast = "";

    public HostBean() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so a new field goes in the
     * same place in both.
     */
    protected HostBean(Parcel in) {
        deviceType = in.readInt();
        isAlive = in.readInt();
        position = in.readInt();
        responseTime = in.readInt();
        // ipAddress, hostname and nicVendor may be null; writeString and readString carry null
        // through.
        ipAddress = in.readString();
        hostname = in.readString();
        hardwareAddress = in.readString();
        nicVendor = in.readString();
        os = in.readString();
        deviceName = in.readString();
        isQuen = in.readString();
        timeFirst = in.readString();
        timeLast = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deviceType);
        dest.writeInt(isAlive);
        dest.writeInt(position);
        dest.writeInt(responseTime);
        dest.writeString(ipAddress);
        dest.writeString(hostname);
        dest.writeString(hardwareAddress);
        dest.writeString(nicVendor);
        dest.writeString(os);
        dest.writeString(deviceName);
        dest.writeString(isQuen);
        dest.writeString(timeFirst);
        dest.writeString(timeLast);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HostBean> CREATOR = new Creator<HostBean>() {
        @Override
        public HostBean createFromParcel(Parcel in) {
            return new HostBean(in);
        }

        @Override
        public HostBean[] newArray(int size) {
            return new HostBean[size];
        }
    };
}
