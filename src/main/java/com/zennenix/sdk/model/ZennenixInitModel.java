/*
 * Holds the init answer as Gson fills it by field name. There are no setters, and a key missing
 * from the answer leaves its field at the Java default: null, false or 0. The int switches are
 * kept as raw ints, and this class gives them no meaning. ZennenixInstance keeps the copy that the
 * rest of the SDK reads, such as the access token used in the exit body.
 */
package com.zennenix.sdk.model;

import java.util.ArrayList;

/**
 * The init answer. Intervals and tap values arrive as strings and are parsed by Zennenix.
 */
public class ZennenixInitModel {

    private String result;
    private String versionMessage;
    /**
     * Sent back as accessToken in every exit body.
     */
    private String accessToken;
    private boolean supportOffline;
    /**
     * Kept as ints as the answer sends them, not as booleans.
     */
    private int enableBundleList;
    private int enableBle;
    private int bluetoothStoppable;
    private int pushStoppable;
    private int geofenceStoppable;
    private boolean geoDataAvailable;
    /**
     * Is null when the answer has no locationSet key, rather than an empty list.
     */
    private ArrayList<ZennenixGeoModel> locationSet;
    private String generalInterval;
    private String searchInterval;
    private String exitInterval;
    private String scanPeriod;
    private String betweenScanPeriod;
    private String locationRequestInterval;
    private String locationFastestInterval;
    private String thrustRssi;
    private String thrustEventPeriod;
    /**
     * Gson matches the exact key UUIDList. The example host reads entry 0 as the beacon's id1,
     * which fails if the list is null or empty.
     */
    private ArrayList<String> UUIDList;

    public String getResult() {
        return result;
    }

    public String getVersionMessage() {
        return versionMessage;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean getSupportOffline() {
        return supportOffline;
    }

    public int getEnableBundleList() {
        return enableBundleList;
    }

    public int getEnableBle() {
        return enableBle;
    }

    public int getBluetoothStoppable() {
        return bluetoothStoppable;
    }

    public int getPushStoppable() {
        return pushStoppable;
    }

    public int getGeofenceStoppable() {
        return geofenceStoppable;
    }

    public boolean isGeoDataAvailable() {
        return geoDataAvailable;
    }

    public ArrayList<ZennenixGeoModel> getLocationSet() {
        return locationSet;
    }

    public String getGeneralInterval() {
        return generalInterval;
    }

    public String getSearchInterval() {
        return searchInterval;
    }

    public String getExitInterval() {
        return exitInterval;
    }

    public String getScanPeriod() {
        return scanPeriod;
    }

    public String getBetweenScanPeriod() {
        return betweenScanPeriod;
    }

    public String getLocationRequestInterval() {
        return locationRequestInterval;
    }

    public String getLocationFastestInterval() {
        return locationFastestInterval;
    }

    public String getThrustRssi() {
        return thrustRssi;
    }

    public String getThrustEventPeriod() {
        return thrustEventPeriod;
    }

    public ArrayList<String> getUUIDList() {
        return UUIDList;
    }
}
