package com.zennenix.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.altbeacon.beacon.Beacon;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for beacons and the device's network.
 */
public class ZennenixConfig {

    private ZennenixConfig() {}

    /**
     * Distance in metres: below 0.5 "immediate", below 3 "near", else "far"; a negative (not yet
     * known) distance is "unknown".
     */
    public static String proximityToString(double distance) {
        if (distance < 0) {
            return "unknown";
        } else if (distance < 0.5) {
            return "immediate";
        } else if (distance < 3) {
            return "near";
        }
        return "far";
    }

    /**
     * "major-minor". With decoded, the minor that filterRandomMajorMinor stored as extra data
     * field 1 is taken where there is one.
     */
    public static String getMajorMinor(Beacon beacon, boolean decoded) {
        String minor = beacon.getId3().toString();
        List<Long> extraDataFields = beacon.getExtraDataFields();
        if (decoded && extraDataFields != null && extraDataFields.size() > 1) {
            minor = String.valueOf(extraDataFields.get(1));
        }
        return beacon.getId2().toString() + "-" + minor;
    }

    public static boolean ContainsIgnoringCase(Collection<String> collection, String value) {
        for (String item : collection) {
            if (item.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * "wifi" on Wi-Fi, the radio technology (such as "LTE") on mobile data, "none" offline.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return info.getSubtypeName();
        }
        return info.getTypeName().toLowerCase(Locale.ENGLISH);
    }
}
