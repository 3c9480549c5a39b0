/*
 * Keeps the status, level and scale of the last battery broadcast and turns them into what the
 * init body sends: a level fraction and a state name. setParams lets one instance be refreshed in
 * place as new broadcasts arrive.
 */
package com.zennenix.sdk.model;

import android.os.BatteryManager;

import com.zennenix.sdk.util.ZennenixConstant;

/**
 * The values of the last battery broadcast: BatteryManager's status, level and scale.
 */
public class ZennenixBatteryModel {

    private int status;
    private int level;
    private int scale;

    public ZennenixBatteryModel(int status, int level, int scale) {
        setParams(status, level, scale);
    }

    public void setParams(int status, int level, int scale) {
        this.status = status;
        this.level = level;
        this.scale = scale;
    }

    public float getLevel() {
        // Gives a fraction, not a percent: level 87 with scale 100 gives 0.87. This is float
        // division, so a scale of 0 gives Infinity or NaN rather than an exception.
        return (float) level / scale;
    }

    public String getState() {
        // Charging maps to plugged, and both discharging and not charging map to unplugged. Any
        // other status, such as BATTERY_STATUS_UNKNOWN, maps to unknown.
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return ZennenixConstant.BATTERY_STATUS_PLUGGED;
            case BatteryManager.BATTERY_STATUS_FULL:
                return ZennenixConstant.BATTERY_STATUS_FULL;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return ZennenixConstant.BATTERY_STATUS_UNPLUGGED;
            default:
                return ZennenixConstant.BATTERY_STATUS_UNKNOWN;
        }
    }
}
