/*
 * Holds the start params read from the service's start extras and turns them into JSON bodies for
 * the init and exit calls. Both bodies go through toBody, which adds the coordinates, a new
 * upper-cased random ctid, a timestamp and the OS type. The exit body needs the init answer
 * already held by ZennenixInstance; before init has answered, getInitParams() is null and
 * getExitParams throws.
 */
package com.zennenix.sdk.model;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.util.Pair;

import com.google.gson.Gson;
import com.zennenix.sdk.util.ZennenixConstant;
import com.zennenix.sdk.util.ZennenixInstance;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * The start params that ZennenixIntent.Builder writes, and the init and exit bodies made from them.
 */
public class ZennenixAPIParams {

    private final String APIUser;
    private final String APIKey;
    private final String integrationId;
    private final String integrationType;
    private final String pushToken;
    private final String optionalKey;
    private final String notificationSmallIcon;
    private final String notificationColor;

    /**
     * Reads the extras under the keys that ZennenixIntent.Builder writes.
     */
    public ZennenixAPIParams(Bundle extras) {
        // Bundle.getString returns null for a missing key, so each absent extra leaves its field
        // null.
        APIUser = extras.getString("APIUser");
        APIKey = extras.getString("APIKey");
        integrationId = extras.getString("integrationId");
        integrationType = extras.getString("integrationType");
        pushToken = extras.getString("pushToken");
        optionalKey = extras.getString("optionalKey");
        notificationSmallIcon = extras.getString("notificationSmallIcon");
        notificationColor = extras.getString("notificationColor");
    }

    public String getAPIUser() {
        return APIUser;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    public String getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    public String getNotificationColor() {
        return notificationColor;
    }

    /**
     * The init body. An unknown location is sent as "0.0" for both coordinates.
     */
    public String getParams(Location location, Pair<String, Boolean> adPair, ZennenixBatteryModel battery) {
        HashMap<String, Object> initParamMap = new HashMap<>();
        initParamMap.put("APIUser", APIUser);
        initParamMap.put("APIKey", APIKey);
        initParamMap.put("integrationId", integrationId);
        initParamMap.put("integrationType", integrationType);
        initParamMap.put("pushToken", pushToken);
        initParamMap.put("optionalKey", optionalKey);
        initParamMap.put("sdkVersion", ZennenixConstant.SDK_VERSION);
        // The pair's first value goes out as idfa and its second as optout.
        initParamMap.put("idfa", adPair.first);
        initParamMap.put("optout", adPair.second);
        // Sends level divided by scale with two decimals. Locale.ENGLISH forces a dot as the
        // decimal separator, so 87 of 100 is written as "0.87" under every default locale.
        initParamMap.put("batteryLevel", String.format(Locale.ENGLISH, "%.2f", battery.getLevel()));
        initParamMap.put("batteryState", battery.getState());
        return toBody(initParamMap, location);
    }

    /**
     * The exit body for one beacon, with the access token of the held init answer.
     */
    public String getExitParams(String majorMinor, Location location) {
        HashMap<String, Object> exitParamMap = new HashMap<>();
        // Throws unless an init answer is held, so this may only be called after init has
        // succeeded.
        exitParamMap.put("accessToken", ZennenixInstance.sharedInstance().getInitParams().getAccessToken());
        exitParamMap.put("majorMinor", majorMinor);
        return toBody(exitParamMap, location);
    }

    private String toBody(HashMap<String, Object> paramMap, Location location) {
        // Coordinates are sent as strings, so 41.0 goes out as "41.0".
        paramMap.put("latitude", location != null ? String.valueOf(location.getLatitude()) : "0.0");
        paramMap.put("longitude", location != null ? String.valueOf(location.getLongitude()) : "0.0");
        // A new random id for every body built, so two bodies from the same params differ in ctid.
        String ctid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
        // A new formatter on each call, using the default locale and time zone; SimpleDateFormat
        // is not thread-safe, and no instance is shared.
        SimpleDateFormat sdf = new SimpleDateFormat(ZennenixConstant.TIME_STAMP_TIME_FORMAT);
        paramMap.put("ctid", ctid);
        paramMap.put("timestamp", sdf.format(Calendar.getInstance().getTime()));
        paramMap.put("ostype", ZennenixConstant.ANDROID);
        // Uses a fresh Gson with default settings, not the injected one.
        return new Gson().toJson(paramMap);
    }
}
