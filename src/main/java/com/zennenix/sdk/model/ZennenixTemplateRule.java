/*
 * One offline display rule for a device; it is Serializable so it can travel inside
 * ZennenixTemplateModel's parcel. The guid and both times have setters, so they can be updated
 * after parsing.
 */
package com.zennenix.sdk.model;

import java.io.Serializable;

/**
 * An offline display rule of a template for one device. Times are in seconds.
 */
public class ZennenixTemplateRule implements Serializable {

    private String device;
    private String guid;
    /**
     * Holds seconds, so a millisecond clock value must be divided by 1000 first: 1,700,000,000,000
     * ms becomes 1,700,000,000.
     */
    private long lastDisplayTime;
    private long deviceEncounterTime;
    /**
     * Boxed, so a missing type stays null rather than 0, and unboxing it would then throw.
     */
    private Integer type;
    private String range;

    public String getDevice() {
        return device;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public long getLastDisplayTime() {
        return lastDisplayTime;
    }

    public void setLastDisplayTime(long lastDisplayTime) {
        this.lastDisplayTime = lastDisplayTime;
    }

    public long getDeviceEncounterTime() {
        return deviceEncounterTime;
    }

    public void setDeviceEncounterTime(long deviceEncounterTime) {
        this.deviceEncounterTime = deviceEncounterTime;
    }

    public Integer getType() {
        return type;
    }

    public String getRange() {
        return range;
    }
}
