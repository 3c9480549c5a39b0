package com.zennenix.sdk.model;

/**
 * One geofence of a locationSet: its guid becomes the fence's request id.
 */
public class ZennenixGeoModel {

    private String guid;
    private double latitude;
    private double longitude;
    private float radius;

    public String getGuid() {
        return guid;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
