/*
 * Display limits of one offline template, carried inside the template's parcel as a Serializable.
 * showCount is the only field with a setter, so it is the only one that can change after Gson
 * fills the object.
 */
package com.zennenix.sdk.model;

import java.io.Serializable;

/**
 * Display options of an offline template: duration and minFrequency are in minutes.
 */
public class ZennenixTemplateOptions implements Serializable {

    private long duration;
    private long minFrequency;
    private int showCount;
    private int maxTimes;

    public long getDuration() {
        return duration;
    }

    public long getMinFrequency() {
        return minFrequency;
    }

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public int getMaxTimes() {
        return maxTimes;
    }
}
