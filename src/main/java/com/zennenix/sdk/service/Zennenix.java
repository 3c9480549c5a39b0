/*
 * Runs an Android background service that ranges Bluetooth beacons, follows location and
 * geofences, reports what it sees to a server through ZennenixService, and posts local
 * notifications for templates picked by the server or by offline rules. onStartCommand applies the
 * stop flags, then fetches the advertising id, and its result reaches handleStart, which runs
 * initClientDo when needed and starts or stops beacon scanning. The init answer sets intervals,
 * the restart alarm and geofences, and it rebinds the beacon manager. Each ranging callback then
 * feeds the active, missing and tap device maps, exit reports and multipleEventClient posts, whose
 * answers lead to sendPush, createLocalPush and buildNotification. These paths share the device
 * and template maps, mLastLocation, the interval fields and the static ZennenixConstant switches.
 */
package com.zennenix.sdk.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;

import com.zennenix.sdk.R;
import com.zennenix.sdk.data.Callback;
import com.zennenix.sdk.data.service.ZennenixService;
import com.zennenix.sdk.di.component.ZennenixSdkComponent;
import com.zennenix.sdk.model.ZennenixAPIParams;
import com.zennenix.sdk.model.ZennenixAction;
import com.zennenix.sdk.model.ZennenixBatteryModel;
import com.zennenix.sdk.model.ZennenixGeoModel;
import com.zennenix.sdk.model.ZennenixGeoTempModel;
import com.zennenix.sdk.model.ZennenixInitModel;
import com.zennenix.sdk.model.ZennenixOfflineTemplateModel;
import com.zennenix.sdk.model.ZennenixTemplateGuidShowCount;
import com.zennenix.sdk.model.ZennenixTemplateModel;
import com.zennenix.sdk.model.ZennenixTemplateNotifyResult;
import com.zennenix.sdk.model.ZennenixTemplateOptions;
import com.zennenix.sdk.model.ZennenixTemplateRule;
import com.zennenix.sdk.model.response.BaseResponse;
import com.zennenix.sdk.model.response.EventClientResponse;
import com.zennenix.sdk.model.response.NotifyClientResponse;
import com.zennenix.sdk.ui.activity.ZennenixMainActivity;
import com.zennenix.sdk.util.ZennenixConfig;
import com.zennenix.sdk.util.ZennenixConstant;
import com.zennenix.sdk.util.ZennenixInstance;
import com.zennenix.sdk.util.ZennenixSimpleCache;
import com.zennenix.sdk.util.GeofenceErrorMessages;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * The service is itself the Play services connection listener, the geofencing result callback, the
 * location listener and the beacon consumer, so this instance is passed as the callback to each of
 * those APIs. onBind returns null, so it can only run as a started service.
 */
@SuppressLint("Registered")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Zennenix extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>, LocationListener, BeaconConsumer {

    /**
     * These are filled by the SDK component in onCreate. If the component is missing, onCreate
     * stops the service before using them.
     */
    @Inject ZennenixService mZennenixService;
    @Inject Gson mGson;
    @Inject SharedPreferences mSharedPreferences;

    private static final String TAG = "Zennenix ";
    /**
     * Set by handleStart from checkInitState and cleared there when the integration id changes. It
     * is read once in handleStart to decide whether initClientDo runs.
     */
    private AtomicBoolean initIsSuccessful;
    /**
     * Its value goes out as the ZENNENIX_STATUS extra on ZENNENIX_STATUS_INTENT. handleStart sets
     * it to true and onDestroy sets it to false.
     */
    private AtomicBoolean isServiceRunning;
    /**
     * Beacons with a listed UUID from recent ranging, keyed by ZennenixConfig.getMajorMinor(b,
     * true). checkTemplateLogic synchronizes on this map while it reads it.
     */
    private HashMap<String, Beacon> activeDeviceSet;
    /**
     * Keyed by the Beacon object, with the timeNow at which it left activeDeviceSet.
     * checkMissingDevicesList reports an exit once that time is older than zennenixExitInterval.
     */
    private HashMap<Beacon, Long> missingDeviceSet;
    /**
     * Both tap maps use the same major-minor key. Times hold the millisecond a beacon last passed
     * the tap RSSI test, and checkThrustedBeacons drops from both maps any key older than 7
     * seconds.
     */
    private HashMap<String, Long> thrustedDeviceTimes;
    private HashMap<String, Beacon> thrustedDevices;
    /**
     * UUIDs from the init answer, matched case-insensitively against a beacon's first identifier.
     * Entries are only added in this class, never removed.
     */
    private HashSet<String> zennenixUuidSet;
    private BeaconManager beaconManager;
    /**
     * Pairs the advertising id with the limit-ad-tracking flag. onCreate resets it to ("", true),
     * isNewAdvertisingId replaces it, and it is sent as idfa and optout in the init and event
     * requests.
     */
    private static Pair<String, Boolean> zennenixLastAdPair;
    /**
     * Set by the ranging callback. While it is true, multipleEventClient reports the tap devices
     * instead of the active ones and sends tapEvent "true".
     */
    private boolean isInThrustMode;
    /**
     * Incremented before each notification is built and used as both the notification id and the
     * PendingIntent request code. Starting from 0, the first notification gets id 1, so a new
     * notification does not replace an earlier one.
     */
    private int pushOnlyNotificationId;
    /**
     * Reused by getBatteryState, so each call overwrites the same model instance.
     */
    private ZennenixBatteryModel localBattery;
    private AlarmManager zennenixAlarm;

    /**
     * Millisecond intervals. onCreate sets them from ZennenixConstant defaults and
     * setZennenixIntervals replaces them from the init answer. The search interval spaces event
     * posts, the exit interval spaces missing-device checks and delays exit reports, and the two
     * scan periods configure the beacon manager.
     */
    private long zennenixSearchInterval;
    private long zennenixGeneralInterval;
    private long zennenixExitInterval;
    private long zennenixScanPeriod;
    private long zennenixBetweenScanPeriod;
    /**
     * Both are set to the creation time in onCreate, so the first search and exit intervals are
     * counted from service start.
     */
    private long lastEventClientCallTime;
    private long lastCheckMissingCallTime;
    /**
     * Minutes since the epoch, the same unit saveInitParams stores, read back by checkInitState.
     */
    private long lastInitTime = 0;
    /**
     * Set by sendBeaconDevice and by the tap branch of the ranging callback.
     * updateMissingDevicesList and checkMissingDevicesList stamp and compare missing beacons
     * against it.
     */
    private long timeNow;
    private int startId;
    /**
     * Millisecond intervals for the fused location request. They are applied only when
     * createLocationRequest runs, which happens when the location client connects.
     */
    private long locationRequestInterval;
    private long locationFastestInterval;

    /**
     * APIUser with every character that is not an ASCII letter or digit removed. It is handed to
     * the notification activity as ZENNENIX_API_USER.
     */
    private static String apiUserEndpoint;
    private static String integrationId = "";

    /**
     * Filled by populateGeofenceList and cleared by removeGeofences. registerGeofences submits it
     * as one request.
     */
    protected ArrayList<Geofence> mGeofenceList;
    /**
     * Last fused location. It stays null until the client connects and a location is known, and
     * the request builders fall back or skip when it is null.
     */
    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest locationRequest;
    /**
     * Mirrors the com.zennenix.sdk.GEOFENCES_ADDED_KEY preference, so onLocationChanged knows
     * whether the current list still needs registering.
     */
    private boolean mGeofencesAdded;
    /**
     * Built once by getGeofencePendingIntent, so adding and removing geofences refer to the same
     * PendingIntent.
     */
    private PendingIntent mGeofencePendingIntent;
    /**
     * Latest non-null intent given to onStartCommand. handleStart receives it through recordAdId.
     */
    private Intent startIntent;

    @Override
    public void onCreate() {
        super.onCreate();

        // Without the SDK component the injected fields cannot be set, so the service stops itself
        // and returns before any other state is created.
        try {
            if (ZennenixSdkComponent.getBaseComponent() == null) {
                Log.i(TAG, "Problem on Zennenix SDK integration! Zennenix service will be terminated.");
                stopSelf();
                return;
            }
            ZennenixSdkComponent.getBaseComponent().inject(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i(TAG, "Problem on Zennenix SDK integration! Zennenix service will be terminated.");
            stopSelf();
            return;
        }

        // The containers are created before any callback can use them. The device maps start
        // empty, so the first ranging result counts every listed beacon as new.
        zennenixUuidSet = new HashSet<>();
        lastEventClientCallTime = System.currentTimeMillis();
        lastCheckMissingCallTime = lastEventClientCallTime;

        initIsSuccessful = new AtomicBoolean();
        isServiceRunning = new AtomicBoolean();
        activeDeviceSet = new HashMap<>();
        missingDeviceSet = new HashMap<>();
        thrustedDeviceTimes = new HashMap<>();
        thrustedDevices = new HashMap<>();

        // Starts with an empty id and opt-out true, the same pair used when Play services are
        // missing or the id lookup fails.
        zennenixLastAdPair = Pair.create("", true);

        locationRequest = LocationRequest.create();
        merchantTemplateListMap = new HashMap<>();
        deviceTemplateMap = new HashMap<>();
        guidTransactionIdMap = new HashMap<>();

        // BLE counts as enabled when the stored enableBle value from the last init (default 1) is
        // 1, or when no ZENNENIX_STOP_BLE flag was stored. The push and geofence switches are the
        // inverse of their stored stop flags.
        ZennenixConstant.BLE_ENABLED = mSharedPreferences.getInt("enableBle", 1) == 1 || !mSharedPreferences.getBoolean("ZENNENIX_STOP_BLE", false);
        ZennenixConstant.PUSH_ENABLED = !mSharedPreferences.getBoolean("ZENNENIX_STOP_PUSH", false);
        ZennenixConstant.GEOFENCE_ENABLED = !mSharedPreferences.getBoolean("ZENNENIX_STOP_GEOFENCE", false);

        // BLE hardware is required only while BLE scanning is enabled. A device without it can
        // still run the service for push and geofences when BLE is switched off.
        if (ZennenixConstant.BLE_ENABLED && !this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.i(TAG, "BLE is not supported on this device! Zennenix service will be terminated.");
            stopSelf();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.i(TAG, "Zennenix service is not supported below Android API Level 18!");
            stopSelf();
            return;
        }

        mGeofenceList = new ArrayList<>();
        mGeofencePendingIntent = null;
        // Restores whether geofences were registered before, so onLocationChanged does not
        // register them again needlessly.
        mGeofencesAdded = mSharedPreferences.getBoolean("com.zennenix.sdk.GEOFENCES_ADDED_KEY", false);
        // The location client is built only with fine-location permission. Otherwise
        // mGoogleApiClient stays null, and the connect, location and geofence steps that test it
        // do nothing.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            buildGoogleApiClient();
        } else {
            Log.i(TAG, "Location permission is required for background BLE scanning...");
        }

        // In offline mode every preference entry is copied into templateLastShownDate, because
        // checkTemplateLogic stores each template's last show time in the same preferences under
        // its guid.
        if (ZennenixConstant.OFFLINE_SDK) {
            HashMap<String, Long> showDatesStorage = (HashMap<String, Long>) mSharedPreferences.getAll();
            templateLastShownDate.putAll(showDatesStorage);
        }

        // Both receivers listen on the local broadcast manager and are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(zennenixGeoReceiver, new IntentFilter("com.zennenix.sdk.BROADCAST_ZENNENIX_GEO"));
        LocalBroadcastManager.getInstance(this).registerReceiver(stopZennenixReceiver, new IntentFilter("BROADCAST_CHANGE_STATE_ZENNENIX"));

        // Defaults hold until an init answer reaches setZennenixIntervals.
        zennenixGeneralInterval = ZennenixConstant.ZENNENIX_DEFAULT_GENERAL_INTERVAL_MILLISECONDS;
        zennenixSearchInterval = ZennenixConstant.ZENNENIX_DEFAULT_SEARCH_INTERVAL_MILLISECONDS;
        zennenixExitInterval = ZennenixConstant.ZENNENIX_DEFAULT_EXIT_EVENT_INTERVAL_MILLISECONDS;
        zennenixScanPeriod = ZennenixConstant.ZENNENIX_DEFAULT_SCAN_PERIOD_MILLISECONDS;
        zennenixBetweenScanPeriod = ZennenixConstant.ZENNENIX_DEFAULT_BETWEEN_SCAN_MILLISECONDS;

        locationRequestInterval = ZennenixConstant.ZENNENIX_LOCATION_REQUEST_INTERVAL_MILLISECONDS;
        locationFastestInterval = ZennenixConstant.ZENNENIX_LOCATION_FASTEST_INTERVAL_MILLISECONDS;

        if (startIntent != null) {
            ZennenixInstance.sharedInstance().setIntent(startIntent);
            mSharedPreferences.edit().putString("ZENNENIX_INTEGRATION_ID", startIntent.getStringExtra("integrationId")).apply();
        }
    }

    /**
     * The init timestamp is stored in minutes by saveInitParams. A cached init counts as fresh for
     * 2880 minutes (48 h) in offline mode and for 1440 minutes (24 h) otherwise. Example: saved at
     * minute 1000, it is stale online from minute 2440 on. No stored access token always means stale.
     */
    private boolean checkInitState() {
        if (mSharedPreferences.getString("ZENNENIX_ACCESS_TOKEN", "").isEmpty()) {
            return false;
        } else {
            lastInitTime = mSharedPreferences.getLong("ZENNENIX_TIMESTAMP_LAST_INIT", 0);
            long nowTime = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis());
            long dif = nowTime - lastInitTime;
            return ZennenixConstant.OFFLINE_SDK ? dif < TimeUnit.HOURS.toMinutes(ZennenixConstant.ZENNENIX_INIT_VALID_FOR_HOURS_OFFLINE) : dif < TimeUnit.HOURS.toMinutes(ZennenixConstant.ZENNENIX_INIT_VALID_FOR_HOURS);
        }
    }

    /**
     * Stops scanning, empties the device maps, unregisters both receivers, broadcasts a false
     * status and disconnects the location client. The repeating restart alarm is cancelled only in
     * stopZennenixReceiver, so it stays set after a destroy that did not come from there.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopBeaconManager();
        if (activeDeviceSet != null && !activeDeviceSet.isEmpty()) {
            activeDeviceSet.clear();
        }

        if (missingDeviceSet != null && !missingDeviceSet.isEmpty()) {
            missingDeviceSet.clear();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopZennenixReceiver);

        isServiceRunning.set(false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("ZENNENIX_STATUS_INTENT").putExtra("ZENNENIX_STATUS", isServiceRunning.get()));

        LocalBroadcastManager.getInstance(this).unregisterReceiver(zennenixGeoReceiver);

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start repeats the integration, BLE-hardware and API-level checks. A failure stops the
     * service and returns START_NOT_STICKY, so the system does not recreate it.
     */
    @Override
    public int onStartCommand(final Intent workIntent, int flags, int startId) {
        if (ZennenixSdkComponent.getBaseComponent() == null) {
            Log.i(TAG, "Problem on Zennenix SDK integration! Zennenix service will be terminated.");
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        if (ZennenixConstant.BLE_ENABLED && !this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.i(TAG, "BLE is not supported on this device! Zennenix service will be terminated.");
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.i(TAG, "Zennenix service is not supported below Android API Level 18!");
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        boolean stopService = false;

        this.startId = startId;

        try {
            // A sticky restart by the system delivers a null intent. The previous startIntent is
            // then kept, and the stored flags alone decide the switches.
            if (workIntent != null) {
                startIntent = workIntent;

                Bundle extras = startIntent.getExtras();
                if (extras != null) {
                    // Each stop flag is stored only when its extra is present, so a start without
                    // that extra leaves the earlier choice in force.
                    if (extras.containsKey("ZENNENIX_STOP_SERVICE")) {
                        stopService = startIntent.getBooleanExtra("ZENNENIX_STOP_SERVICE", false);
                        mSharedPreferences.edit().putBoolean("ZENNENIX_STOP_SERVICE", stopService).apply();
                    }

                    if (extras.containsKey("ZENNENIX_STOP_BLE")) {
                        boolean stopBle = startIntent.getBooleanExtra("ZENNENIX_STOP_BLE", false);
                        mSharedPreferences.edit().putBoolean("ZENNENIX_STOP_SERVICE", stopService).putBoolean("ZENNENIX_STOP_BLE", stopBle).apply();
                    }

                    if (extras.containsKey("ZENNENIX_STOP_PUSH")) {
                        boolean stopPush = startIntent.getBooleanExtra("ZENNENIX_STOP_PUSH", false);
                        mSharedPreferences.edit().putBoolean("ZENNENIX_STOP_PUSH", stopPush).apply();
                    }

                    if (extras.containsKey("ZENNENIX_STOP_GEOFENCE")) {
                        boolean stopGeo = startIntent.getBooleanExtra("ZENNENIX_STOP_GEOFENCE", false);
                        mSharedPreferences.edit().putBoolean("ZENNENIX_STOP_GEOFENCE", stopGeo).apply();
                    }
                }
            }

            // The server's stoppable values from the last init decide whether the app's stop flags
            // count at all. With 0, the default, the feature is forced on whatever the app stored.
            if (mSharedPreferences.getInt("bluetoothStoppable", 0) == 1) {
                ZennenixConstant.BLE_ENABLED = !mSharedPreferences.getBoolean("ZENNENIX_STOP_BLE", false);
                if (!ZennenixConstant.BLE_ENABLED) {
                    // Turning BLE off unbinds the beacon manager at once instead of waiting for
                    // the next init answer.
                    this.stopBeaconManager();
                }
            } else {
                ZennenixConstant.BLE_ENABLED = true;
            }

            if (mSharedPreferences.getInt("pushStoppable", 0) == 1) {
                ZennenixConstant.PUSH_ENABLED = !mSharedPreferences.getBoolean("ZENNENIX_STOP_PUSH", false);
            } else {
                ZennenixConstant.PUSH_ENABLED = true;
            }

            if (mSharedPreferences.getInt("geofenceStoppable", 0) == 1) {
                ZennenixConstant.GEOFENCE_ENABLED = !mSharedPreferences.getBoolean("ZENNENIX_STOP_GEOFENCE", false);
                if (!ZennenixConstant.GEOFENCE_ENABLED) {
                    // removeGeofences only acts while the location client is connected, so a stop
                    // requested before it connects leaves any registered geofences in place.
                    this.removeGeofences();
                }
            } else {
                ZennenixConstant.GEOFENCE_ENABLED = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Stopping goes through stopZennenixReceiver, which also cancels the repeating restart alarm.
        // Returning START_NOT_STICKY keeps the system from recreating the service.
        if (stopService) {
            Intent intent = new Intent("BROADCAST_CHANGE_STATE_ZENNENIX");
            intent.putExtra("BROADCAST_STOP_ZENNENIX", true);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
            return Service.START_NOT_STICKY;
        }

        // Reconnects a client that was built earlier but is not connected, for example after a
        // restart.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }

        // With Play services, RetrieveGoogleAdId fetches the id in the background and
        // onPostExecute calls recordAdId. Without them, recordAdId runs at once with ("", true).
        // Either way the start ends in handleStart.
        try {
            if (checkPlayServices()) {
                new RetrieveGoogleAdId().execute();
            } else {
                recordAdId(Pair.create("", true));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // START_STICKY asks the system to recreate the service after it is killed. That restart
        // arrives with a null intent.
        return Service.START_STICKY;
    }

    /**
     * Only ConnectionResult.SUCCESS counts. Services that are missing, disabled or need an update
     * are all treated as unavailable.
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        return resultCode == ConnectionResult.SUCCESS;
    }

    private void handleStart(Intent intent, int startId, Pair<String, Boolean> params) {
        String localIntegrationId = null;
        ZennenixInitModel initParams = null;
        ZennenixAPIParams apiParams = null;

        try {
            // Reflects only whether a cached token exists and how old the cached init is, not the
            // in-memory init params.
            initIsSuccessful.set(checkInitState());

            // The shared instance gets the application context and, when there is one, the start
            // intent before the init and API params are read from it.
            ZennenixInstance.sharedInstance().setContext(this.getApplicationContext());
            if (intent != null) {
                ZennenixInstance.sharedInstance().setIntent(intent);
            }
            initParams = ZennenixInstance.sharedInstance().getInitParams();
            apiParams = ZennenixInstance.sharedInstance().getParams();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (apiParams != null) {
            localIntegrationId = apiParams.getIntegrationId();
            // The pattern removes every run of characters that are not ASCII letters or digits.
            // For example, "my-user_01" becomes "myuser01".
            apiUserEndpoint = apiParams.getAPIUser().replaceAll("[^a-zA-Z0-9]*", "");
        }

        integrationId = mSharedPreferences.getString("ZENNENIX_INTEGRATION_ID", "");
        // A changed integration id invalidates a fresh cached init and replaces the stored id,
        // forcing initClientDo below. The first start stores the id it inits with.
        if (localIntegrationId != null && !localIntegrationId.equals(integrationId)) {
            initIsSuccessful.set(false);

            integrationId = localIntegrationId;
            mSharedPreferences.edit().putString("ZENNENIX_INTEGRATION_ID", integrationId).apply();
        }

        // Running is announced before init is attempted, so the status is true even if the init
        // request later fails.
        isServiceRunning.set(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("ZENNENIX_STATUS_INTENT").putExtra("ZENNENIX_STATUS", isServiceRunning.get()));

        try {
            // isNewAdvertisingId runs before the condition is evaluated, so a changed id or
            // opt-out is stored even when init runs for another reason. Init runs when no init
            // params are in memory, the cached init is stale or for another integration id, or the
            // ad pair changed.
            boolean isNewAdOrOptout = isNewAdvertisingId(params);
            if (initParams == null || !initIsSuccessful.get() || isNewAdOrOptout) {
                initClientDo();
            }

            // Scanning starts only when BLE is enabled and an adapter exists and is on. When BLE
            // is switched off but the adapter is on, scanning is stopped. When the adapter is off
            // or missing, nothing changes.
            if (!ZennenixConstant.BLE_ENABLED || BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    stopBeaconManager();
                }
            } else {
                startBeaconManager();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true and persists the pair only when the id or the opt-out flag differs from the
     * stored one. A missing stored opt-out defaults to true. A null pair returns false and leaves
     * zennenixLastAdPair as it was.
     */
    private boolean isNewAdvertisingId(Pair<String, Boolean> params) {
        String localZennenixAdvertisingId = mSharedPreferences.getString("ZENNENIX_ADVERTISING_ID", "");
        boolean localOptout = mSharedPreferences.getBoolean("optout", true);
        if (params == null) {
            return false;
        }
        // The static pair is replaced before the comparison, so later init and event requests
        // carry the latest id even when nothing changed.
        zennenixLastAdPair = params;
        if (localZennenixAdvertisingId.equals(zennenixLastAdPair.first) && (localOptout == zennenixLastAdPair.second)) {
            return false;
        }

        mSharedPreferences.edit().putString("ZENNENIX_ADVERTISING_ID", zennenixLastAdPair.first).putBoolean("optout", zennenixLastAdPair.second).apply();
        return true;
    }

    /**
     * Cancels the restart alarm by rebuilding the identical PendingIntent, then stops the service.
     * Sent locally by stopZennenix and by onStartCommand.
     */
    private BroadcastReceiver stopZennenixReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only a true BROADCAST_STOP_ZENNENIX extra acts. Any other intent on this action
                // is ignored.
                if (intent.getBooleanExtra("BROADCAST_STOP_ZENNENIX", false)) {
                    try {
                        Intent startSdkIntent = new Intent(context, Zennenix.class);
                        PendingIntent pendingIntent = PendingIntent.getService(context, 0, startSdkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        zennenixAlarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                        zennenixAlarm.cancel(pendingIntent);
                        stopSelf();
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    // Reports geofence transitions for each received guid to the server
    private BroadcastReceiver zennenixGeoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sends one notifyLocation request per guid, each with its own ctid and timestamp.
            ArrayList<String> guidList = intent.getStringArrayListExtra("com.zennenix.sdk.GEO_LIST");
            String transitionType = intent.getStringExtra("com.zennenix.sdk.GEO_TRANSITION");
            String access_token = null;
            // Without init params the token stays null and the requests are still built.
            try {
                access_token = ZennenixInstance.sharedInstance().getInitParams().getAccessToken();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            for (String guid : guidList) {
                HashMap<String, Object> geoDataMap = new HashMap<>();
                String body;
                try {
                    geoDataMap.put("accessToken", access_token);
                    // If no location is known yet, mLastLocation is null, the exception is caught
                    // and that guid is skipped through continue.
                    geoDataMap.put("latitude", String.valueOf(mLastLocation.getLatitude()));
                    geoDataMap.put("longitude", String.valueOf(mLastLocation.getLongitude()));
                    geoDataMap.put("guid", guid);
                    geoDataMap.put("type", transitionType);
                    // The ctid is a fresh upper-case random UUID. The timestamp is device local
                    // time with milliseconds, as in the other request bodies.
                    String ctid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    Calendar currentTime = Calendar.getInstance();
                    String timestamp = sdf.format(currentTime.getTime());
                    geoDataMap.put("ctid", ctid);
                    geoDataMap.put("timestamp", timestamp);
                    geoDataMap.put("ostype", "2");
                    body = mGson.toJson(geoDataMap);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    continue;
                }
                makeNotifyLocationRequest(body);
            }
        }
    };

    /**
     * Sends the init request built from the last location, the ad pair and the battery state. A
     * successful answer stores the feature switches and the init model, applies the intervals,
     * empties the template caches, refreshes geofences and rebinds scanning. Errors are only
     * logged, so the previous state stays in force.
     */
    private void initClientDo() {
        Log.i(TAG, "Initializing Zennenix v3.4.12");
        ZennenixAPIParams params = ZennenixInstance.sharedInstance().getParams();
        if (params != null) {
            mZennenixService.init(params.getParams(mLastLocation, zennenixLastAdPair, getBatteryState()), new Callback<ZennenixInitModel>() {
                @Override
                public void onSuccess(ZennenixInitModel response) {
                    if (response != null) {
                        // A "false" result stops the whole service through the same local
                        // broadcast an app would use, which also cancels the restart alarm.
                        if (response.getResult().equals("false")) {
                            Log.i(TAG, "Failed to initialize Zennenix!");
                            stopZennenix();
                            return;
                        }

                        if (response.getVersionMessage() != null && !response.getVersionMessage().isEmpty()) {
                            Log.i(TAG, "WARNING: A new version of Zennenix SDK is available. Please update!");
                        }

                        Log.i(TAG, "Zennenix v3.4.12 initialized successfully.");

                        // The server answer alone decides offline mode, which switches
                        // eventClientDo, sendBeaconDevice and sendPush to their offline paths.
                        ZennenixConstant.OFFLINE_SDK = response.getSupportOffline();

                        try {
                            // Stored so that onCreate and onStartCommand can apply the same
                            // switches on later starts.
                            mSharedPreferences.edit().putInt("enableBundleList", response.getEnableBundleList())
                                    .putInt("enableBle", response.getEnableBle())
                                    .putInt("bluetoothStoppable", response.getBluetoothStoppable())
                                    .putInt("pushStoppable", response.getPushStoppable())
                                    .putInt("geofenceStoppable", response.getGeofenceStoppable())
                                    .apply();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            // Stores the token and the minute timestamp that checkInitState uses
                            // to judge whether the cache is fresh.
                            saveInitParams(response);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The in-memory init params are read by onBeaconServiceConnect,
                        // setActiveDevices, multipleEventClient and the request builders.
                        ZennenixInstance.sharedInstance().setInitParams(response);

                        setZennenixIntervals(response);

                        // Templates from an earlier session are dropped, and offline templates are
                        // rebuilt from the next event answer.
                        if (merchantTemplateListMap != null) {
                            merchantTemplateListMap.clear();
                        }

                        if (deviceTemplateMap != null) {
                            deviceTemplateMap.clear();
                        }

                        // Existing geofences are removed before the new list is built, because
                        // populateGeofenceList appends to mGeofenceList.
                        if (ZennenixConstant.GEOFENCE_ENABLED && response.isGeoDataAvailable()) {
                            removeGeofences();
                            populateGeofenceList(response.getLocationSet());
                            registerGeofences();
                        } else if (!ZennenixConstant.GEOFENCE_ENABLED) {
                            removeGeofences();
                        }

                        if (ZennenixConstant.BLE_ENABLED && BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            // A manager bound before this answer is rebound, so that its UUIDs,
                            // intervals and tap values reach the scanner.
                            stopBeaconManager();
                            startBeaconManager();
                        } else if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            stopBeaconManager();
                        }
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        }
    }

    private void stopZennenix() {
        Intent intent = new Intent("BROADCAST_CHANGE_STATE_ZENNENIX");
        intent.putExtra("BROADCAST_STOP_ZENNENIX", true);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * The general, search, exit and location values arrive in seconds and are multiplied by 1000.
     * The two scan values are taken as milliseconds and raised to their minimums. For example,
     * generalInterval "300" gives a 300000 ms alarm period. A null or non-numeric value makes
     * Long.parseLong throw NumberFormatException, and the default is used instead.
     */
    private void setZennenixIntervals(ZennenixInitModel initParams) {
        if (initParams != null) {
            try {
                zennenixGeneralInterval = Long.parseLong(initParams.getGeneralInterval());
                zennenixGeneralInterval = zennenixGeneralInterval * 1000L;
                // The repeating restart alarm is only set for a general interval above one second,
                // so a server value of "1" (1000 ms) sets no alarm. The alarm's PendingIntent must
                // match the one built in stopZennenixReceiver (same service and request code 0) for
                // the cancel there to find it.
                if (zennenixGeneralInterval > 1000) {
                    try {
                        Intent startSdkIntent = new Intent(Zennenix.this, Zennenix.class);
                        PendingIntent pendingIntent = PendingIntent.getService(Zennenix.this, 0, startSdkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        zennenixAlarm = (AlarmManager) this.getSystemService(ALARM_SERVICE);
                        // The first firing is due now and then repeats roughly every general
                        // interval, waking the device. Each firing delivers onStartCommand through
                        // PendingIntent.getService. When the value fails to parse, no alarm is set
                        // here and any earlier alarm keeps its old period.
                        zennenixAlarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), zennenixGeneralInterval, pendingIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (NumberFormatException ex) {
                zennenixGeneralInterval = ZennenixConstant.ZENNENIX_DEFAULT_GENERAL_INTERVAL_MILLISECONDS;
                ex.printStackTrace();
            }

            try {
                zennenixSearchInterval = Long.parseLong(initParams.getSearchInterval());
                zennenixSearchInterval = zennenixSearchInterval * 1000L;
            } catch (NumberFormatException ex) {
                zennenixSearchInterval = ZennenixConstant.ZENNENIX_DEFAULT_SEARCH_INTERVAL_MILLISECONDS;
                ex.printStackTrace();
            }

            try {
                zennenixExitInterval = Long.parseLong(initParams.getExitInterval());
                zennenixExitInterval = zennenixExitInterval * 1000L;
            } catch (NumberFormatException ex) {
                zennenixExitInterval = ZennenixConstant.ZENNENIX_DEFAULT_EXIT_EVENT_INTERVAL_MILLISECONDS;
                ex.printStackTrace();
            }

            try {
                zennenixScanPeriod = Long.parseLong(initParams.getScanPeriod());
                if (zennenixScanPeriod < ZennenixConstant.ZENNENIX_MIN_SCAN_PERIOD_MILLISECONDS) {
                    zennenixScanPeriod = ZennenixConstant.ZENNENIX_MIN_SCAN_PERIOD_MILLISECONDS;
                }

                // On Android N and above a larger floor applies. A parse failure there also uses
                // that floor instead of the general default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && zennenixScanPeriod < ZennenixConstant.ZENNENIX_ANDROID_N_MIN_SCAN_PERIOD_MILLISECONDS) {
                    zennenixScanPeriod = ZennenixConstant.ZENNENIX_ANDROID_N_MIN_SCAN_PERIOD_MILLISECONDS;
                }
            } catch (NumberFormatException ex) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    zennenixScanPeriod = ZennenixConstant.ZENNENIX_ANDROID_N_MIN_SCAN_PERIOD_MILLISECONDS;
                } else {
                    zennenixScanPeriod = ZennenixConstant.ZENNENIX_DEFAULT_SCAN_PERIOD_MILLISECONDS;
                }
                ex.printStackTrace();
            }

            try {
                zennenixBetweenScanPeriod = Long.parseLong(initParams.getBetweenScanPeriod());
                if (zennenixBetweenScanPeriod < ZennenixConstant.ZENNENIX_MIN_BETWEEN_SCAN_MILLISECONDS) {
                    zennenixBetweenScanPeriod = ZennenixConstant.ZENNENIX_MIN_BETWEEN_SCAN_MILLISECONDS;
                }
            } catch (NumberFormatException ex) {
                zennenixBetweenScanPeriod = ZennenixConstant.ZENNENIX_DEFAULT_BETWEEN_SCAN_MILLISECONDS;
                ex.printStackTrace();
            }

            try {
                locationRequestInterval = Long.parseLong(initParams.getLocationRequestInterval());
                locationRequestInterval = locationRequestInterval * 1000L;
            } catch (NumberFormatException ex) {
                locationRequestInterval = ZennenixConstant.ZENNENIX_LOCATION_REQUEST_INTERVAL_MILLISECONDS;
                ex.printStackTrace();
            }

            try {
                locationFastestInterval = Long.parseLong(initParams.getLocationFastestInterval());
                locationFastestInterval = locationFastestInterval * 1000L;
            } catch (NumberFormatException ex) {
                locationFastestInterval = ZennenixConstant.ZENNENIX_LOCATION_FASTEST_INTERVAL_MILLISECONDS;
                ex.printStackTrace();
            }

        }
    }

    /**
     * Offline, the answer is merged into the merchant and device template maps for
     * checkTemplateLogic. Online, it can refresh geofences and push templates at once.
     * lastEventClientCallTime is set when the request is sent, not when the answer arrives, so the
     * search interval counts from sending.
     */
    private void eventClientDo(String body) {
        if (ZennenixConstant.OFFLINE_SDK) {
            mZennenixService.serverEventOffline(body, new Callback<ZennenixOfflineTemplateModel>() {
                @Override
                public void onSuccess(ZennenixOfflineTemplateModel response) {
                    try {
                        // Shares this lock with the notifyTemplateForPush answer, which updates
                        // the same template objects.
                        synchronized (merchantTemplateListMap) {
                            if (response != null && response.getMerchants() != null) {
                                HashMap<String, ArrayList<ZennenixTemplateModel>> newMerchantTemplateList = response.getMerchants();
                                for (String merchantId : newMerchantTemplateList.keySet()) {
                                    // Merge rule: a known merchant with a non-empty list is
                                    // replaced, one with an empty list is removed, and an unknown
                                    // one is added. Merchants missing from the answer keep their
                                    // templates. For example, with stored A and B and an answer of
                                    // A empty and C with two templates, the result is B and C.
                                    if (merchantTemplateListMap.keySet().contains(merchantId)) {
                                        int size = newMerchantTemplateList.get(merchantId).size();
                                        if (size > 0) {
                                            merchantTemplateListMap.put(merchantId, newMerchantTemplateList.get(merchantId));
                                        } else if (size == 0) {
                                            merchantTemplateListMap.remove(merchantId);
                                        }
                                    } else {
                                        merchantTemplateListMap.put(merchantId, newMerchantTemplateList.get(merchantId));
                                    }
                                }

                                // The server's counts reset the global cap that checkTemplateLogic
                                // checks, so a new answer can allow more notification batches.
                                maxShowCount = response.getMaxShowCount();
                                totalShowCount = response.getTotalShowCount();

                                for (String merchantId : merchantTemplateListMap.keySet()) {
                                    ArrayList<ZennenixTemplateModel> templateList = merchantTemplateListMap.get(merchantId);
                                    for (ZennenixTemplateModel templateModel : templateList) {
                                        for (ZennenixTemplateRule rule : templateModel.getRules()) {
                                            String deviceId = rule.getDevice();
                                            // Each rule takes its template's image guid, so rule
                                            // timers can be matched across refreshes by guid.
                                            rule.setGuid(templateModel.getImageGuid());

                                            HashSet<ZennenixTemplateModel> newTemplateList = new HashSet<>();
                                            // When the device already has templates, a rule whose
                                            // guid appears among the stored rules copies their
                                            // last display and encounter times, so the timers
                                            // survive a template refresh.
                                            if (deviceTemplateMap.get(deviceId) == null) {
                                                newTemplateList = new HashSet<>();
                                            } else {
                                                newTemplateList = deviceTemplateMap.get(deviceId);
                                                for (ZennenixTemplateModel model : newTemplateList) {
                                                    for (ZennenixTemplateRule r : model.getRules()) {
                                                        if (rule.getGuid().equals(r.getGuid())) {
                                                            rule.setLastDisplayTime(r.getLastDisplayTime());
                                                            rule.setDeviceEncounterTime(r.getDeviceEncounterTime());
                                                        }
                                                    }
                                                }
                                            }

                                            // A template whose image guid is already in the
                                            // device's set is not added again, so the set keeps
                                            // the object stored first for that guid.
                                            boolean found = false;
                                            for (ZennenixTemplateModel existingModel : newTemplateList) {
                                                if (existingModel.getImageGuid().equals(templateModel.getImageGuid())) {
                                                    found = true;
                                                    break;
                                                }
                                            }

                                            if (!found) {
                                                newTemplateList.add(templateModel);
                                            }
                                            deviceTemplateMap.put(deviceId, newTemplateList);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        } else {
            mZennenixService.serverEvent(body, new Callback<EventClientResponse>() {
                @Override
                public void onSuccess(EventClientResponse response) {
                    if (response != null) {
                        if (ZennenixConstant.GEOFENCE_ENABLED && response.isGeoDataAvailable()) {
                            removeGeofences();
                            populateGeofenceList(response.getLocationSet());
                            registerGeofences();
                        }

                        // Online templates are pushed at once with a new notification id, without
                        // the offline rule checks.
                        if (ZennenixConstant.PUSH_ENABLED && response.getTemplates() != null && response.getTemplates().size() > 0) {
                            try {
                                pushOnlyNotificationId++;
                                sendPush(new ArrayList<>(response.getTemplates()), pushOnlyNotificationId);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        }

        lastEventClientCallTime = System.currentTimeMillis();
    }

    /**
     * A null or empty link is skipped. The answer is ignored and errors are only logged.
     */
    private void callImpressionLink(String link) {
        if (link != null && !link.isEmpty()) {
            mZennenixService.callImpressionLink(link, new Callback<BaseResponse>() {
                @Override
                public void onSuccess(BaseResponse response) {

                }

                @Override
                public void onError(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        }
    }

    /**
     * Reports a beacon exit with the unflagged major-minor and the last location. Nothing is sent
     * until API params exist, and the answer is ignored.
     */
    private void exitClientDo(String majorMinor) {
        try {
            ZennenixAPIParams params = ZennenixInstance.sharedInstance().getParams();
            if (params != null) {
                mZennenixService.exitClient(params.getExitParams(majorMinor, mLastLocation), new Callback<BaseResponse>() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The layout matches frames by bytes 2-3 and reads three identifiers, from bytes 4-19, 20-21
     * and 22-23, power from byte 24 and one data field from byte 25. multipleEventClient reads
     * that data field as battery. Disabling L scanning makes the library use its older scanning
     * API.
     */
    private void startBeaconManager() {
        beaconManager = BeaconManager.getInstanceForApplication(this);
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        beaconManager.setForegroundScanPeriod(zennenixScanPeriod);
        beaconManager.setForegroundBetweenScanPeriod(zennenixBetweenScanPeriod);
        BeaconManager.setDebug(false);
        BeaconManager.setAndroidLScanningDisabled(true);

        // Binding is asynchronous. The library calls onBeaconServiceConnect once its service is
        // connected.
        if (!beaconManager.isBound(this)) {
            beaconManager.bind(this);
        }
    }

    /**
     * Unbinds, drops the range notifiers and clears the field, so the next start fetches and binds
     * the manager again. The null check makes repeated calls harmless.
     */
    private void stopBeaconManager() {
        if (beaconManager != null) {
            beaconManager.unbind(this);
            beaconManager.removeAllRangeNotifiers();
            beaconManager = null;
        }
    }

    /**
     * Reads the tap settings from the init params. A thrustRssi of 0 disables tap mode, and
     * thrustEventPeriod arrives in seconds and is converted to milliseconds. Then one range
     * notifier is added, and ranging starts only when the init params list at least one UUID.
     */
    @Override
    public void onBeaconServiceConnect() {
        if (!ZennenixConstant.BLE_ENABLED) {
            return;
        }
        final int thrustRssi;
        final long thrustEventPeriod;
        // Without init params or a tap RSSI, tap mode is off and the period is irrelevant.
        if (ZennenixInstance.sharedInstance().getInitParams() == null || ZennenixInstance.sharedInstance().getInitParams().getThrustRssi() == null) {
            thrustRssi = 0;
            thrustEventPeriod = 0;
        } else {
            thrustRssi = Integer.valueOf(ZennenixInstance.sharedInstance().getInitParams().getThrustRssi());
            thrustEventPeriod = Long.parseLong(ZennenixInstance.sharedInstance().getInitParams().getThrustEventPeriod()) * 1000L;
        }

        if (thrustRssi != 0) {
            try {
                ZennenixInitModel initParams = ZennenixInstance.sharedInstance().getInitParams();
                if (zennenixUuidSet == null) {
                    zennenixUuidSet = new HashSet<>();
                }
                // UUIDs are loaded here only for tap mode. Otherwise setActiveDevices fills the
                // set on each ranging pass.
                if (initParams != null && !initParams.getUUIDList().isEmpty() && initParams.getUUIDList().size() > 0) {
                    zennenixUuidSet.addAll(initParams.getUUIDList());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                ArrayList<Beacon> reportedDeviceList = (ArrayList<Beacon>) collection;
                // This attaches the decoded random flag and minor to the ranged beacons in place.
                // The list passed on to sendBeaconDevice is the unfiltered one.
                filterRandomMajorMinor(reportedDeviceList);

                if (thrustRssi != 0 && !zennenixUuidSet.isEmpty()) {
                    for (Beacon device : collection) {
                        // A beacon qualifies when its RSSI is at or above thrustRssi and below 0.
                        // With thrustRssi -60, an RSSI of -55 qualifies, while -70 and 0 do not.
                        if (device.getRssi() >= thrustRssi && device.getRssi() < 0) {
                            if (ZennenixConfig.ContainsIgnoringCase(zennenixUuidSet, device.getId1().toString())) {
                                // When the first tap beacon appears, the last event time is moved
                                // back by thrustEventPeriod, so the check below sends an event at
                                // once. With a 10000 ms period, the difference is then at least
                                // 10000.
                                if (thrustedDevices.size() == 0) {
                                    lastEventClientCallTime = System.currentTimeMillis() - thrustEventPeriod;
                                }

                                thrustedDeviceTimes.put(ZennenixConfig.getMajorMinor(device, true), System.currentTimeMillis());
                                thrustedDevices.put(ZennenixConfig.getMajorMinor(device, true), device);
                            }
                        }
                    }

                    checkThrustedBeacons();

                    // While any tap beacon is still fresh, event posts are limited to one per
                    // thrustEventPeriod and the normal sendBeaconDevice path is skipped for this
                    // callback.
                    if (thrustedDevices.size() > 0) {
                        isInThrustMode = true;

                        timeNow = System.currentTimeMillis();
                        if (timeNow - lastEventClientCallTime >= thrustEventPeriod) {
                            multipleEventClient();
                        }
                        return;
                    } else {
                        isInThrustMode = false;
                    }
                }

                sendBeaconDevice(reportedDeviceList, region);
            }
        });

        try {
            ZennenixInitModel initParams = ZennenixInstance.sharedInstance().getInitParams();
            if (initParams != null && initParams.getUUIDList() != null && initParams.getUUIDList().size() > 0) {
                // The region has no identifiers, so it matches any beacon. UUID filtering happens
                // in code against zennenixUuidSet.
                beaconManager.startRangingBeaconsInRegion(new Region("com.zennenix.BeaconID", null, null, null));
            }
        } catch (RemoteException e) {

        }
    }

    /**
     * Works on a copy, because removing from thrustedDevices while iterating over its entry set
     * would throw. A beacon last seen at t = 0 is dropped at t = 8 s, since 8000 > 7000. At
     * exactly 7000 ms it is kept.
     */
    private void checkThrustedBeacons() {
        HashMap<String, Beacon> updatedMap = new HashMap<>();
        updatedMap.putAll(thrustedDevices);

        Set<Map.Entry<String, Beacon>> entries = thrustedDevices.entrySet();
        for (Map.Entry<String, Beacon> entry : entries) {
            Long foundTime = thrustedDeviceTimes.get(entry.getKey());
            long dif = System.currentTimeMillis() - foundTime;
            if (dif > 1000L * 7) {
                thrustedDeviceTimes.remove(entry.getKey());
                updatedMap.remove(entry.getKey());
            }
        }

        thrustedDevices.clear();
        thrustedDevices.putAll(updatedMap);
    }

    /**
     * Offline, the filtered list is broadcast locally and the template rules run against
     * activeDeviceSet as it was before this callback. Then missing beacons are checked once the
     * exit interval has passed. Finally the callback either posts an event or updates the active
     * set, never both.
     */
    private void sendBeaconDevice(ArrayList<Beacon> deviceSet, Region region) {

        timeNow = System.currentTimeMillis();
        long lastEventTimeDif = timeNow - lastEventClientCallTime;
        long lastCheckTimeDif = timeNow - lastCheckMissingCallTime;

        if (ZennenixConstant.OFFLINE_SDK) {
            try {
                // Offline, the filtered list replaces deviceSet, so beacons the filter drops do
                // not reach setActiveDevices.
                deviceSet = filterRandomMajorMinor(deviceSet);

                Intent intent = new Intent("ZENNENIX_TEST_DEVICE_LIST_FEEDER");
                intent.putExtra("ZENNENIX_TEST_FEED_CONTENT", deviceSet);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                checkTemplateLogic();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (lastCheckTimeDif >= zennenixExitInterval) {
            checkMissingDevicesList();
        }

        // The event is posted when the search interval has passed and beacons are active. With a
        // 60 s interval and the last post 65 s ago, it posts, and this callback's beacons are not
        // merged into the active set.
        if (lastEventTimeDif >= zennenixSearchInterval && !activeDeviceSet.isEmpty()) {
            multipleEventClient();
        } else {
            setActiveDevices(deviceSet);
        }
    }

    /**
     * Template guid mapped to the second it was last shown, also stored in preferences under the
     * guid. Being static, it outlives a service instance within the process.
     */
    private static HashMap<String, Long> templateLastShownDate = new HashMap<>();
    /**
     * totalShowCount counts offline notification batches and maxShowCount caps them. Both are
     * reset from each offline event answer.
     */
    private static int totalShowCount;
    private static int maxShowCount;
    /**
     * Merchant id mapped to its templates, as merged from offline event answers.
     */
    private HashMap<String, ArrayList<ZennenixTemplateModel>> merchantTemplateListMap;
    /**
     * Device key, taken from rule.getDevice(), mapped to the templates whose rules name that
     * device. A template applies only when that key equals the beacon's activeDeviceSet key.
     */
    private HashMap<String, HashSet<ZennenixTemplateModel>> deviceTemplateMap;
    /**
     * Template guid mapped to the transaction id from notifyTemplate answers. It is saved to
     * ZennenixSimpleCache.
     */
    private HashMap<String, String> guidTransactionIdMap;

    /**
     * Offline rule check, with every time in seconds. A rule passes when the template's show count
     * is below maxTimes, the device was first encountered at least duration ago, and the template
     * was never shown or was shown at least minFrequency ago. Then its range test is applied. All
     * matching templates go into one batch notification.
     */
    private void checkTemplateLogic() throws Exception {
        ZennenixTemplateOptions options;
        long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long durationSeconds = 0, minFrequencySeconds = 0;
        ArrayList<ZennenixTemplateModel> guidTemplateList;
        if (totalShowCount < maxShowCount) {
            guidTemplateList = new ArrayList<>();
            synchronized (activeDeviceSet) {
                for (String deviceId : activeDeviceSet.keySet()) {
                    Beacon beacon = activeDeviceSet.get(deviceId);
                    double currentDistance = beacon.getDistance();
                    String currentRange = ZennenixConfig.proximityToString(activeDeviceSet.get(deviceId).getDistance());
                    if (deviceTemplateMap.keySet().contains(deviceId)) {
                        HashSet<ZennenixTemplateModel> templateSet = deviceTemplateMap.get(deviceId);
                        for (ZennenixTemplateModel model : templateSet) {
                            String templateGuid = model.getImageGuid();
                            Long lastShowTimeLong = templateLastShownDate.get(templateGuid);
                            for (ZennenixTemplateRule rule : model.getRules()) {
                                options = model.getOptions();
                                durationSeconds = TimeUnit.MINUTES.toSeconds(options.getDuration());
                                minFrequencySeconds = TimeUnit.MINUTES.toSeconds(options.getMinFrequency());
                                long timeDiff = currentTime - rule.getDeviceEncounterTime();
                                // With no earlier show the difference defaults to currentTime, but
                                // the null test in the condition already lets the rule pass.
                                long sinceLastShowDiff = currentTime;
                                if (lastShowTimeLong != null) {
                                    sinceLastShowDiff = currentTime - lastShowTimeLong;
                                }

                                // Example: duration 5 min gives 300 s and minFrequency 60 min
                                // gives 3600 s. A device encountered 400 s ago, a last show 4000 s
                                // ago, and showCount 1 against maxTimes 3 all pass.
                                if (options.getShowCount() < options.getMaxTimes()) {
                                    if (timeDiff >= durationSeconds && (lastShowTimeLong == null || sinceLastShowDiff >= minFrequencySeconds)) {
                                        if (rule.getType().equals(0)) {
                                            // Type 0 compiles the current range name as a pattern
                                            // and searches for it in the rule's range text. A
                                            // range of "all" matches any distance.
                                            Matcher m = Pattern.compile(currentRange).matcher(rule.getRange());
                                            if (rule.getRange().equals("all") || m.find()) {
                                                options.setShowCount(options.getShowCount() + 1);
                                                rule.setLastDisplayTime(currentTime);
                                                rule.setDeviceEncounterTime(currentTime);
                                                // Records the triggering device on the template, so
                                                // notifyTemplateForPush can report device and guid
                                                // pairs.
                                                model.setDevice(deviceId);
                                                guidTemplateList.add(model);
                                            }
                                        } else if (rule.getType().equals(1)) {
                                            // Type 1 range is "min:max" in centimetres, with both
                                            // bounds excluded. With "50:200", a distance of 1.2 m
                                            // (120 cm) matches and 2.0 m (200 cm) does not.
                                            String[] separated = rule.getRange().split(":");
                                            double currentDistanceCM = currentDistance * 100;
                                            double dif_min_cm = Double.parseDouble(separated[0]);
                                            double dif_max_cm = Double.parseDouble(separated[1]);
                                            if (dif_min_cm < currentDistanceCM && dif_max_cm > currentDistanceCM) {
                                                options.setShowCount(options.getShowCount() + 1);
                                                rule.setLastDisplayTime(currentTime);
                                                rule.setDeviceEncounterTime(currentTime);
                                                model.setDevice(deviceId);
                                                guidTemplateList.add(model);
                                            }
                                        } else {
                                            double currentDistanceCM = currentDistance * 100;
                                            // Type 2 matches when the beacon is nearer than the
                                            // range in centimetres, and type 3 when it is farther.
                                            // With range "100", 0.8 m gives diff 20 and matches
                                            // type 2, while 1.5 m gives diff -50 and matches type
                                            // 3. Any other type never matches.
                                            double differenceCM = Double.parseDouble(rule.getRange());
                                            double diff = differenceCM - currentDistanceCM;
                                            if (rule.getType().equals(2)) {
                                                if (diff > 0) {
                                                    options.setShowCount(options.getShowCount() + 1);
                                                    rule.setLastDisplayTime(currentTime);
                                                    rule.setDeviceEncounterTime(currentTime);
                                                    model.setDevice(deviceId);
                                                    guidTemplateList.add(model);
                                                }
                                            } else if (rule.getType().equals(3)) {
                                                if (diff < 0) {
                                                    options.setShowCount(options.getShowCount() + 1);
                                                    rule.setLastDisplayTime(currentTime);
                                                    rule.setDeviceEncounterTime(currentTime);
                                                    model.setDevice(deviceId);
                                                    guidTemplateList.add(model);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

                // Every template in the batch gets the same show second, in memory and in
                // preferences. totalShowCount grows by one per batch, not per template, so with
                // maxShowCount 3 at most three batches go out until the next offline answer.
                if (guidTemplateList.size() > 0) {
                    try {
                        long times = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        for (ZennenixTemplateModel model : guidTemplateList) {
                            templateLastShownDate.put(model.getImageGuid(), times);
                            editor.putLong(model.getImageGuid(), times);
                        }
                        editor.apply();

                        pushOnlyNotificationId++;
                        sendPush(guidTemplateList, pushOnlyNotificationId);
                        totalShowCount++;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Refreshes the UUID set from the init params and returns until it holds at least one UUID, so
     * nothing is tracked before init. Vanished beacons then move to the missing map, and listed
     * beacons in this reading replace their active entries. A newly seen listed beacon triggers an
     * event post at once.
     */
    private void setActiveDevices(List<Beacon> deviceList) {
        boolean isNewDeviceDiscovered = false;
        ZennenixInitModel initParams = ZennenixInstance.sharedInstance().getInitParams();

        if (zennenixUuidSet == null) {
            zennenixUuidSet = new HashSet<>();
        }

        if (initParams != null) {
            zennenixUuidSet.addAll(initParams.getUUIDList());
        }

        if (zennenixUuidSet.isEmpty()) {
            return;
        }

        updateMissingDevicesList(deviceList);

        for (Beacon b : deviceList) {
            String majorMinor = ZennenixConfig.getMajorMinor(b, true);
            // A beacon counts as new only if it is neither active by key nor in the missing map. A
            // beacon that returns before its exit report does not trigger another post.
            if (!activeDeviceSet.containsKey(majorMinor) && !missingDeviceSet.containsKey(b)) {
                if (ZennenixConfig.ContainsIgnoringCase(zennenixUuidSet, b.getId1().toString())) {
                    isNewDeviceDiscovered = true;
                    break;
                }
            }
        }

        for (Beacon b : deviceList) {
            if (ZennenixConfig.ContainsIgnoringCase(zennenixUuidSet, b.getId1().toString())) {
                activeDeviceSet.put(ZennenixConfig.getMajorMinor(b, true), b);
            }
        }

        // The post happens after the active set is updated, so the new beacon is part of the
        // reported device list.
        if (isNewDeviceDiscovered) {
            multipleEventClient();
        }
    }

    /**
     * A missing beacon whose major-minor key is active again is dropped without an exit report.
     * One still missing after zennenixExitInterval gets exitClientDo and is dropped. Example: missing
     * at t = 0 with a 30 s interval, a check at t = 31 s reports the exit. It relies on timeNow
     * having been set by sendBeaconDevice in the same callback.
     */
    private void checkMissingDevicesList() {
        if (!missingDeviceSet.isEmpty()) {
            // Removals are gathered first, because removing from the map while iterating over its
            // key set would throw.
            ArrayList<Beacon> toBeRemoved = new ArrayList<>();
            Set<Beacon> devices = missingDeviceSet.keySet();
            for (Beacon beacon : devices) {
                String majorMinor = ZennenixConfig.getMajorMinor(beacon, true);
                if (!activeDeviceSet.containsKey(majorMinor)) {
                    if (timeNow - missingDeviceSet.get(beacon) > zennenixExitInterval) {
                        try {
                            String deviceMajorMinor = ZennenixConfig.getMajorMinor(beacon, false);
                            exitClientDo(deviceMajorMinor);
                            toBeRemoved.add(beacon);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    toBeRemoved.add(beacon);
                }
            }

            if (!toBeRemoved.isEmpty()) {
                for (Beacon beacon : toBeRemoved) {
                    missingDeviceSet.remove(beacon);
                }
            }
        }
        lastCheckMissingCallTime = System.currentTimeMillis();
    }

    /**
     * Moves an active beacon to the missing map, stamped with timeNow, when it is not in this
     * reading. Membership uses List.contains, so it depends on Beacon equality. An empty or null
     * reading moves every active beacon. Iterator.remove keeps the iteration valid while removing.
     */
    private void updateMissingDevicesList(List<Beacon> deviceList) {
        Iterator<Map.Entry<String, Beacon>> iterator = activeDeviceSet.entrySet().iterator();

        if (deviceList != null && !activeDeviceSet.isEmpty()) {
            while (iterator.hasNext()) {
                Map.Entry<String, Beacon> pair = iterator.next();
                Beacon beacon = pair.getValue();
                if (!deviceList.contains(beacon)) {
                    missingDeviceSet.put(beacon, timeNow);
                    iterator.remove();
                }
            }
        } else if (deviceList == null || deviceList.isEmpty()) {
            while (iterator.hasNext()) {
                Map.Entry<String, Beacon> pair = iterator.next();
                Beacon beacon = pair.getValue();
                missingDeviceSet.put(beacon, timeNow);
                iterator.remove();
            }
        }
    }

    /**
     * Builds the event JSON with the token, the location ("0.0" when unknown), the tap or active
     * devices, the network kind, battery, the ad pair, the request ids, network type, notification
     * permission and tapEvent. It then hands the body to eventClientDo.
     */
    private void multipleEventClient() {
        HashMap<String, Object> eventParamMap = new HashMap<>();
        ZennenixInitModel initParameters = ZennenixInstance.sharedInstance().getInitParams();

        try {
            // Without init params the exception is caught and the token is left out.
            eventParamMap.put("accessToken", initParameters.getAccessToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (mLastLocation != null) {
                eventParamMap.put("latitude", String.valueOf(mLastLocation.getLatitude()));
                eventParamMap.put("longitude", String.valueOf(mLastLocation.getLongitude()));
            } else {
                eventParamMap.put("latitude", "0.0");
                eventParamMap.put("longitude", "0.0");
            }

        } catch (Exception ex) {
            eventParamMap.put("latitude", "0.0");
            eventParamMap.put("longitude", "0.0");
            ex.printStackTrace();
        }

        ArrayList<HashMap<String, String>> deviceDataFieldsSetMap = new ArrayList<>();
        Set<Map.Entry<String, Beacon>> entries;
        if (isInThrustMode) {
            entries = thrustedDevices.entrySet();
        } else {
            entries = activeDeviceSet.entrySet();
        }

        for (Map.Entry<String, Beacon> entry : entries) {
            Beacon device = entry.getValue();
            HashMap<String, String> localDeviceDataFields = new HashMap<>();
            // Distance is sent in centimetres as a double string: 1.25 m gives "125.0". Battery is
            // the first parsed data field, byte 25 of the beacon layout.
            localDeviceDataFields.put("majorMinor", ZennenixConfig.getMajorMinor(device, false));
            localDeviceDataFields.put("rssi", Integer.toString(device.getRssi()));
            localDeviceDataFields.put("distance", Double.toString(device.getDistance() * 100));
            localDeviceDataFields.put("proximity", ZennenixConfig.proximityToString(device.getDistance()));
            localDeviceDataFields.put("battery", device.getDataFields().get(0).toString());
            deviceDataFieldsSetMap.add(localDeviceDataFields);
        }

        ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        String networkStatus = null;
        // getActiveNetworkInfo is null with no connection. Then, and for types other than WIFI and
        // MOBILE, the networkStatus key is left out.
        NetworkInfo info = conManager.getActiveNetworkInfo();
        if (info != null) {
            networkStatus = info.getTypeName();
        }
        if (networkStatus != null && networkStatus.equalsIgnoreCase("WIFI")) {
            eventParamMap.put("networkStatus", "wifi");
        } else if (networkStatus != null && networkStatus.equalsIgnoreCase("MOBILE")) {
            eventParamMap.put("networkStatus", "data");
        }

        eventParamMap.put("devices", deviceDataFieldsSetMap);
        localBattery = getBatteryState();
        // Locale.ENGLISH keeps a dot as the decimal separator with two places, so 0.5 is sent as
        // "0.50".
        eventParamMap.put("batteryLevel", String.format(Locale.ENGLISH, "%.2f", localBattery.getLevel()));
        eventParamMap.put("batteryState", localBattery.getState());

        if (zennenixLastAdPair != null) {
            eventParamMap.put("idfa", zennenixLastAdPair.first);
            eventParamMap.put("optout", zennenixLastAdPair.second);
        } else {
            eventParamMap.put("idfa", "");
            eventParamMap.put("optout", "true");
        }
        try {
            String ctid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Calendar currentTime = Calendar.getInstance();
            String timestamp = sdf.format(currentTime.getTime());
            eventParamMap.put("ctid", ctid);
            eventParamMap.put("timestamp", timestamp);
            eventParamMap.put("ostype", "2");
            eventParamMap.put("rat", ZennenixConfig.getNetworkType(this));
            eventParamMap.put("notificationStatus", NotificationManagerCompat.from(this).areNotificationsEnabled());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (isInThrustMode) {
            eventParamMap.put("tapEvent", "true");
        } else {
            eventParamMap.put("tapEvent", "false");
        }

        eventClientDo(mGson.toJson(eventParamMap));
    }

    /**
     * Templates with an empty "action" action are dropped, and an impression is reported for each
     * of the rest. Normal and HTML5 templates share one notification with the given id, while
     * push-only templates with text get their own notification each. Push-only templates with
     * empty text are applied at once as an action. Offline, the shown templates are reported
     * through notifyTemplateForPush.
     */
    @SuppressLint("NewApi")
    private void sendPush(ArrayList<ZennenixTemplateModel> templateList, long notificationId) {
        ArrayList<ZennenixTemplateModel> normalTemplateList = new ArrayList<>();
        String access_token = null;
        try {
            if (ZennenixInstance.sharedInstance().getInitParams().getAccessToken() != null) {
                access_token = ZennenixInstance.sharedInstance().getInitParams().getAccessToken();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        List<ZennenixTemplateModel> offlineRemovedTemplateList = new ArrayList<>();

        // The loop runs over a copy so templates can be removed from templateList, the caller's
        // list, during it.
        ArrayList<ZennenixTemplateModel> templateClone = new ArrayList<>(templateList);

        for (ZennenixTemplateModel model : templateClone) {
            if (model.getActions() != null && model.getActions().size() > 0) {
                for (ZennenixAction action : model.getActions()) {
                    if (action != null && action.getType().equals("action")) {
                        if (action.getValue() == null || action.getValue().isEmpty()) {
                            templateList.remove(model);
                        }
                    }
                }
            }
        }

        // The last normal or HTML5 template decides the batch type. For example, HTML5 followed by
        // normal gives a normal notification.
        ZennenixConstant.ZennenixTemplateType defaultTemplateType = ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_NORMAL;
        for (ZennenixTemplateModel model : templateList) {
            callImpressionLink(model.getImpressionLink());
            impressionNotifyClient(access_token, model.getImageGuid(), model.getTransactionId());

            if (model.getType() == ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_NORMAL.ordinal()) {
                normalTemplateList.add(model);
                defaultTemplateType = ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_NORMAL;
            } else if (model.getType() == ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_PUSH_ONLY.ordinal() && model.getPushText() != null && !model.getPushText().isEmpty()) {
                ArrayList<ZennenixTemplateModel> list = new ArrayList<>();
                list.add(model);

                if (ZennenixConstant.OFFLINE_SDK) {
                    offlineRemovedTemplateList.add(model);
                }

                pushOnlyNotificationId++;
                createLocalPush(list, pushOnlyNotificationId, ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_PUSH_ONLY);
            } else if (model.getType() == ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_PUSH_ONLY.ordinal() && model.getPushText() != null) {
                try {

                    HashMap<String, Object> saveActionDataMap = new HashMap<>();
                    String actionType = "";
                    String actionValue = "";
                    if (model.hasAction()) {
                        if (model.getActions().get(0).hasValue()) {
                            actionType = model.getActions().get(0).getValueType();
                            actionValue = model.getActions().get(0).getValue();
                        }
                    }

                    String body = "";
                    try {
                        saveActionDataMap.put("accessToken", access_token);
                        saveActionDataMap.put("guid", model.getImageGuid());
                        saveActionDataMap.put("actionValue", actionValue);
                        saveActionDataMap.put("type", actionType);

                        if (model.getTransactionId() != null) {
                            saveActionDataMap.put("transactionId", model.getTransactionId());
                        }

                        try {
                            String ctid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            Calendar currentTime = Calendar.getInstance();
                            String timestamp = sdf.format(currentTime.getTime());
                            saveActionDataMap.put("ctid", ctid);
                            saveActionDataMap.put("timestamp", timestamp);
                            saveActionDataMap.put("ostype", "2");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        body = mGson.toJson(saveActionDataMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    makeNotifyClientRequest(body);

                    try {
                        Intent intent = new Intent("com.zennenix.sdk.templateresultaction");
                        intent.putExtra("ZENNENIX_ACTION_TYPE", actionType);
                        intent.putExtra("ZENNENIX_ACTION_VALUE", actionValue);
                        // Uses Context.sendBroadcast, so this result is an app-wide broadcast,
                        // unlike the local broadcasts used elsewhere in the service.
                        this.sendBroadcast(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (model.getType() == ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_HTML5.ordinal()) {
                normalTemplateList.add(model);
                defaultTemplateType = ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_HTML5;
            }
        }

        // The batch uses the caller's id. Push-only notifications above took new ids from the
        // counter.
        if (normalTemplateList.size() > 0) {
            createLocalPush(normalTemplateList, notificationId, defaultTemplateType);
        }
        // Offline, push-only templates that were shown are reported together with the batch, after
        // the notifications have been started.
        normalTemplateList.addAll(offlineRemovedTemplateList);
        if (ZennenixConstant.OFFLINE_SDK && normalTemplateList.size() > 0) {
            notifyTemplateForPush(normalTemplateList, access_token);
        }
    }

    /**
     * Sends a prepared body to notifyClient. The answer is ignored and errors are only logged.
     */
    private void makeNotifyClientRequest(String body) {
        try {
            mZennenixService.notifyClient(body, new Callback<NotifyClientResponse>() {
                @Override
                public void onSuccess(NotifyClientResponse response) {
                }

                @Override
                public void onError(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports an "impression" for one template guid. The transaction id is added only when known.
     * If the body cannot be built, an empty body is still sent.
     */
    private void impressionNotifyClient(String access_token, String guid, String transactionId) {
        HashMap<String, Object> saveActionDataMap = new HashMap<>();
        String body;
        try {
            saveActionDataMap.put("accessToken", access_token);
            saveActionDataMap.put("guid", guid);
            saveActionDataMap.put("type", "impression");

            if (transactionId != null) {
                saveActionDataMap.put("transactionId", transactionId);
            }

            try {
                String ctid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                Calendar currentTime = Calendar.getInstance();
                String timestamp = sdf.format(currentTime.getTime());
                saveActionDataMap.put("ctid", ctid);
                saveActionDataMap.put("timestamp", timestamp);
                saveActionDataMap.put("ostype", "2");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            body = mGson.toJson(saveActionDataMap);
        } catch (Exception e) {
            body = "";
            e.printStackTrace();
        }

        makeNotifyClientRequest(body);
    }

    /**
     * Stores the guid to transaction-id map under the given tag in the ZennenixSimpleCache LRU.
     */
    private void saveGuidTidList(String tag, HashMap<String, String> guidTransactionIdMap) {
        ZennenixSimpleCache.getInstance().getLru().put(tag, guidTransactionIdMap);
    }

    /**
     * Sends the device and guid of each shown template. In offline mode the answer's transaction
     * id and per-guid show counts are written onto the matching merchant templates, and the guid
     * map is cached. For example, a result of guid X with showCount 2 sets X's options to 2 in
     * every merchant list that holds X.
     */
    private void notifyTemplateForPush(ArrayList<ZennenixTemplateModel> list, String access_token) {
        HashMap<String, Object> guidDataMap = new HashMap<>();

        ArrayList<HashMap<String, String>> guidDeviceList = new ArrayList<>();
        for (ZennenixTemplateModel model : list) {
            HashMap<String, String> guidDataTempMap = new HashMap<>();
            guidDataTempMap.put("device", model.getDevice());
            guidDataTempMap.put("guid", model.getImageGuid());
            guidDeviceList.add(guidDataTempMap);
        }


        String body = "";
        try {
            guidDataMap.put("accessToken", access_token);
            guidDataMap.put("guidDeviceList", guidDeviceList);

            try {
                String ctid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                Calendar currentTime = Calendar.getInstance();
                String timestamp = sdf.format(currentTime.getTime());
                guidDataMap.put("ctid", ctid);
                guidDataMap.put("timestamp", timestamp);
                guidDataMap.put("ostype", "2");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            body = mGson.toJson(guidDataMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            mZennenixService.notifyTemplate(body, new Callback<BaseResponse>() {
                @Override
                public void onSuccess(BaseResponse response) {
                    // The raw response text is itself JSON and is parsed as a
                    // ZennenixTemplateNotifyResult.
                    String responseContent = response.getResponse();

                    if (ZennenixConstant.OFFLINE_SDK) {
                        try {
                            ZennenixTemplateNotifyResult result = mGson.fromJson(responseContent, ZennenixTemplateNotifyResult.class);

                            if (result != null) {
                                String transactionId = result.getTransactionId();
                                ArrayList<ZennenixTemplateGuidShowCount> list = result.getTemplateResult();
                                ArrayList<ZennenixTemplateModel> modifiedTemplateList = new ArrayList<>();
                                for (ZennenixTemplateGuidShowCount model : list) {
                                    // Takes the same lock as the offline merge in eventClientDo
                                    // while it updates the shared template objects.
                                    synchronized (merchantTemplateListMap) {
                                        if (merchantTemplateListMap != null && merchantTemplateListMap.size() > 0) {
                                            for (String merchantId : merchantTemplateListMap.keySet()) {
                                                ArrayList<ZennenixTemplateModel> templateList = merchantTemplateListMap.get(merchantId);
                                                for (ZennenixTemplateModel m : templateList) {
                                                    if (m.getImageGuid().equals(model.getGuid())) {
                                                        m.setTransactionId(transactionId);
                                                        m.getOptions().setShowCount(model.getShowCount());
                                                        modifiedTemplateList.add(m);
                                                        guidTransactionIdMap.put(m.getImageGuid(), transactionId);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                if (modifiedTemplateList.size() > 0 && guidTransactionIdMap.size() > 0) {
                                    saveGuidTidList("com.zennenix.guid.tid.list.content", guidTransactionIdMap);
                                }
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the tap intent for ZennenixMainActivity from the first template's image and the list.
     * A single push-only template carries the template and may pick a custom sound, while normal
     * and HTML5 carry the whole list. Other combinations leave the action unset and the text null.
     * The notification is then built at once or after an image load.
     */
    private void createLocalPush(ArrayList<ZennenixTemplateModel> list, long notificationId, ZennenixConstant.ZennenixTemplateType type) {
        PackageManager packageManager = getPackageManager();
        String package_name = getApplicationContext().getPackageName();
        String bigImage = list.get(0).getRichPushImage();
        String pushText = null;
        int size = list.size();
        int zennenixNotificationSoundId = R.raw.zennenix_notification;

        Intent resultIntent = new Intent(Zennenix.this, ZennenixMainActivity.class);
        resultIntent.putExtra("ZENNENIX_API_USER", apiUserEndpoint);

        if (size == 1 && type.equals(ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_PUSH_ONLY)) {
            ZennenixTemplateModel model = list.get(0);
            pushText = model.getPushText();

            resultIntent.setAction("com.zennenix.template.push");
            resultIntent.putExtra("com.zennenix.template.content.single", model);

            String notificationSound = model.getNotificationSound();
            if (notificationSound != null) {
                try {
                    // The sound name is cut at its first dot, lowercased and looked up as an app
                    // raw resource. "Chime.mp3" becomes "chime". An unknown name gives 0 and falls
                    // back to the SDK sound.
                    notificationSound = notificationSound.split("\\.")[0];
                    notificationSound = notificationSound.toLowerCase();
                    zennenixNotificationSoundId = getResources().getIdentifier(notificationSound, "raw", getPackageName());
                    if (zennenixNotificationSoundId == 0) {
                        zennenixNotificationSoundId = R.raw.zennenix_notification;
                    }
                } catch (Exception ex) {
                    zennenixNotificationSoundId = R.raw.zennenix_notification;
                }
            }

        } else if (size > 0 && type.equals(ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_NORMAL)) {
            pushText = list.get(0).getPushText();
            resultIntent.setAction("com.zennenix.template.normal");
            resultIntent.putParcelableArrayListExtra("com.zennenix.template.content.batch", list);
        } else if (size > 0 && type.equals(ZennenixConstant.ZennenixTemplateType.ZENNENIX_TEMPLATE_TYPE_HTML5)) {
            pushText = list.get(0).getPushText();
            resultIntent.setAction("com.zennenix.template.html5");
            resultIntent.putParcelableArrayListExtra("com.zennenix.template.content.batch", list);
        }

        final int finalZennenixNotificationSoundId = zennenixNotificationSoundId;

        try {
            // The app's launcher icon is the fallback small icon when the params name no drawable.
            final int notificationIcon = packageManager.getApplicationInfo(package_name, 0).icon;
            try {
                // Replaces "<0x...>" markers in the push text with the matching unicode characters
                if (pushText != null) {
                    ArrayList<String> unicodeSet = new ArrayList<>();
                    if (pushText.contains("<0x") && pushText.contains(">")) {
                        String copy = pushText;
                        // Example: "Hi <0x41>" yields the marker "<0x41>", Integer.decode("0x41")
                        // gives 65, and the text becomes "Hi A". The first loop works on a copy to
                        // collect markers, and the second loop replaces them in pushText. A
                        // malformed marker throws NumberFormatException, which is caught, and
                        // pushText is left unchanged.
                        while (copy.contains("<0x")) {
                            String check = copy.substring(copy.indexOf("<0x"), copy.indexOf(">", copy.indexOf("<0x")) + 1);
                            copy = copy.replace(check, new String(Character.toChars(Integer.decode(check.replace("<0x", "0x").replace(">", "")))));
                            unicodeSet.add(check);
                        }

                        if (unicodeSet.size() > 0) {
                            for (String unicode : unicodeSet) {
                                String unicodeCheck = unicode.substring(unicode.indexOf("<") + 1, unicode.indexOf(">"));
                                int codePoint = Integer.decode(unicodeCheck);
                                pushText = pushText.replace(unicode, new String(Character.toChars(codePoint)));
                            }
                        }
                        unicodeSet.clear();
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            final String finalPushText = pushText;
            if (bigImage != null) {
                // The image loader is set up once per process with a weak memory cache and a disk
                // cache of 100 * 1024 * 1024 = 104857600 bytes.
                if (!ImageLoader.getInstance().isInited()) {
                    DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                            .resetViewBeforeLoading(true)
                            .cacheOnDisk(true)
                            .cacheInMemory(true)
                            .build();
                    ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(getApplicationContext())
                            .defaultDisplayImageOptions(displayImageOptions)
                            .memoryCache(new WeakMemoryCache())
                            .diskCacheSize(100 * 1024 * 1024).build();
                    ImageLoader.getInstance().init(imageLoaderConfiguration);
                }

                // If the image has not loaded within 5 seconds, the notification is posted without
                // it. Each notification has its own timer, which the listener cancels, so normally
                // only one of them builds the notification.
                final CountDownTimer richPushImageTimeout = new CountDownTimer(1000 * 5, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        buildNotification(resultIntent, notificationId, finalZennenixNotificationSoundId, finalPushText, null, notificationIcon, list);
                    }
                };
                richPushImageTimeout.start();
                // The image is evicted from both caches before loading, so each notification
                // fetches a fresh copy of the URL.
                MemoryCacheUtils.removeFromCache(bigImage, ImageLoader.getInstance().getMemoryCache());
                DiskCacheUtils.removeFromCache(bigImage, ImageLoader.getInstance().getDiskCache());
                ImageLoader.getInstance().loadImage(bigImage, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        richPushImageTimeout.cancel();
                        buildNotification(resultIntent, notificationId, finalZennenixNotificationSoundId, finalPushText, loadedImage, notificationIcon, list);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        richPushImageTimeout.cancel();
                        buildNotification(resultIntent, notificationId, finalZennenixNotificationSoundId, finalPushText, null, notificationIcon, list);
                    }
                });
            } else {
                buildNotification(resultIntent, notificationId, finalZennenixNotificationSoundId, finalPushText, null, notificationIcon, list);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a high-priority, auto-cancelling notification with big text, lights and a sound from
     * the given raw resource. The small icon comes from getDrawableFromApp or the fallback. On
     * Android O and above the "zennenix" channel is created with the same sound, light and
     * vibration, and a title is added.
     */
    private void buildNotification(Intent intent, long id, int soundId, String pushText, Bitmap bitmap, int fallbackIcon, ArrayList<ZennenixTemplateModel> list) {
        String channelId = "zennenix";
        String name;
        try {
            name = getString(getApplicationInfo().labelRes);
        } catch (Exception ex) {
            ex.printStackTrace();
            name = "zennenix";
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getDrawableFromApp(getApplicationContext()) != 0 ? getDrawableFromApp(getApplicationContext()) : fallbackIcon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(pushText))
                .setLights(Color.parseColor("#890A5B"), 500, 500)
                .setContentText(pushText)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + soundId));

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Channel settings such as sound take effect only when the channel is first created.
            // Later calls with the same id keep the original sound.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            notificationChannel.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + soundId), att);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.parseColor("#890A5B"));
            notificationChannel.enableVibration(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            try {
                builder.setContentTitle(getString(getApplicationInfo().labelRes));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (ZennenixInstance.sharedInstance().getParams() != null && ZennenixInstance.sharedInstance().getParams().getNotificationColor() != null) {
                String colorStr = ZennenixInstance.sharedInstance().getParams().getNotificationColor();
                if (colorStr != null && !colorStr.isEmpty()) {
                    // An invalid color string makes Color.parseColor throw. The catch then also
                    // skips the large icon, which shares this try.
                    builder.setColor(Color.parseColor(colorStr));
                }
            }
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id comes from an int counter, so the cast loses nothing. It is also the request
        // code, so each notification gets its own PendingIntent, and reusing an id replaces that
        // notification.
        int localNotificationId = (int) id;
        builder.setContentIntent(PendingIntent.getActivity(this, localNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        if (notificationManager != null) {
            notificationManager.notify(null, localNotificationId, builder.build());
        }
    }

    /**
     * The timestamp is stored in minutes to match checkInitState. The full model is stored as JSON
     * next to the token.
     */
    private void saveInitParams(ZennenixInitModel initModel) {
        long nowTime = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis());
        String initSave = mGson.toJson(initModel);
        mSharedPreferences.edit()
                .putString("ZENNENIX_ACCESS_TOKEN", initModel.getAccessToken())
                .putString("ZENNENIX_INIT_MODEL", initSave)
                .putLong("ZENNENIX_TIMESTAMP_LAST_INIT", nowTime).apply();
    }

    private synchronized void buildGoogleApiClient() {
        try {
            // A client still connecting is released before it is replaced.
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }
            // The client delivers onConnected and onConnectionFailed to this service.
            // LocationServices.API covers both fused location and geofencing.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The last known location can still be null here, and updates then fill it in through
     * onLocationChanged.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (mGoogleApiClient != null) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Both addGeofences and removeGeofences report here. removeGeofences clears the list when it
     * asks, so a success leaves the stored flag telling whether a list is registered.
     */
    @Override
    public void onResult(@NonNull Status status) {
        if (status.isSuccess()) {
            mGeofencesAdded = !mGeofenceList.isEmpty();
            mSharedPreferences.edit().putBoolean("com.zennenix.sdk.GEOFENCES_ADDED_KEY", mGeofencesAdded).apply();
        } else {
            GeofenceErrorMessages.getErrorString(this, status.getStatusCode());
        }
    }

    /**
     * Reuses the single request object with the current intervals. PRIORITY_NO_POWER delivers
     * locations only when other clients request them, so the service itself adds no location power
     * use.
     */
    private LocationRequest createLocationRequest() {
        locationRequest.setInterval(locationRequestInterval);
        locationRequest.setFastestInterval(locationFastestInterval);
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
        return locationRequest;
    }

    private void startLocationUpdates() {

        LocationRequest mLocationRequest = createLocationRequest();

        try {
            // Permission is checked again, since it can be revoked after the client was built.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Missing ACCESS_FINE_LOCATION permission!");
                return;
            }

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Once a location exists, geofences that were populated but not yet registered, for example
     * because the client was disconnected when the list arrived, are registered.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        if (mLastLocation != null) {
            if (ZennenixConstant.GEOFENCE_ENABLED) {
                if (!mGeofencesAdded && mGeofenceList.size() > 0) {

                    registerGeofences();
                }
            }
        }
    }

    /**
     * Builds never-expiring enter and exit fences keyed by the server guid and skips entries with
     * a radius of 0 or less. The fences are appended only after the loop, so a failure midway adds
     * none of them.
     */
    private void populateGeofenceList(ArrayList<ZennenixGeoModel> locationSet) {
        ArrayList<Geofence> list = new ArrayList<>();
        try {

            for (ZennenixGeoModel model : locationSet) {
                if (model.getRadius() > 0) {
                    list.add(new Geofence.Builder()
                            .setRequestId(model.getGuid())
                            .setCircularRegion(
                                    model.getLatitude(),
                                    model.getLongitude(),
                                    model.getRadius()
                            )
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                    Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build());
                }
            }

            mGeofenceList.addAll(list);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * INITIAL_TRIGGER_ENTER fires an enter transition at once for fences the device is already
     * inside.
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    /**
     * If the client is not connected, a new one replaces it. connect() is asynchronous, so the check
     * below normally returns, and onLocationChanged registers the pending list once locations
     * arrive.
     */
    public void registerGeofences() {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            buildGoogleApiClient();
        }

        if (!mGoogleApiClient.isConnected()) {
            return;
        }

        try {
            LocationServices.GeofencingApi.addGeofences(
                    mGoogleApiClient,
                    getGeofencingRequest(),
                    getGeofencePendingIntent()
            ).setResultCallback(this);
        } catch (SecurityException securityException) {
            logSecurityException(securityException);
        }
    }

    /**
     * Removes every geofence registered through the shared PendingIntent. It clears the list and
     * the stored flag at once, without waiting for the result. While disconnected it does nothing
     * and the list is kept.
     */
    public void removeGeofences() {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            return;
        }
        try {
            LocationServices.GeofencingApi.removeGeofences(
                    mGoogleApiClient,
                    getGeofencePendingIntent()

            ).setResultCallback(this);
            mGeofenceList.clear();
            mGeofencesAdded = false;
            mSharedPreferences.edit().putBoolean("com.zennenix.sdk.GEOFENCES_ADDED_KEY", mGeofencesAdded).apply();
        } catch (SecurityException securityException) {
            logSecurityException(securityException);
        }
    }

    /**
     * Cached so that add and remove use the same PendingIntent. It starts
     * GeofenceTransitionsIntentService with request code 0.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        mGeofencePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }

    private void logSecurityException(Exception securityException) {

    }

    /**
     * Templates in the answer are pushed with a new id. Then geofences are either removed, when
     * the server asks for that, or replaced with the answer's set.
     */
    private void makeNotifyLocationRequest(String body) {
        mZennenixService.notifyLocation(body, new Callback<ZennenixGeoTempModel>() {
            @Override
            public void onSuccess(ZennenixGeoTempModel response) {
                if (response != null) {
                    if (ZennenixConstant.PUSH_ENABLED && response.getTemplates() != null && response.getTemplates().size() > 0) {
                        try {
                            pushOnlyNotificationId++;
                            sendPush(response.getTemplates(), pushOnlyNotificationId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (response.isDeleteGeofences()) {
                        removeGeofences();
                    } else {
                        try {
                            if (ZennenixConstant.GEOFENCE_ENABLED && response.isGeoDataAvailable()) {
                                removeGeofences();
                                populateGeofenceList(response.getLocationSet());
                                registerGeofences();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Reads the advertising id off the main thread. Any failure or missing info gives ("", true).
     * The second value is the limit-ad-tracking flag, which is stored as optout.
     */
    private class RetrieveGoogleAdId extends AsyncTask<Void, Void, Pair<String, Boolean>> {

        @Override
        protected Pair<String, Boolean> doInBackground(Void... params) {
            AdvertisingIdClient.Info adInfo;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                if (adInfo == null) {
                    return Pair.create("", true);
                } else {
                    return Pair.create(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                }
            } catch (GooglePlayServicesRepairableException | IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return Pair.create("", true);
        }

        @Override
        protected void onPostExecute(Pair<String, Boolean> pair) {
            recordAdId(pair);
        }
    }

    /**
     * Passes the latest start intent and startId to handleStart together with the fetched pair.
     */
    private void recordAdId(Pair<String, Boolean> pair) {
        handleStart(startIntent, startId, pair);
    }

    /**
     * Looks up the configured small-icon name as an app drawable. A blank name, an unknown name or
     * missing params give 0, and buildNotification then uses the app icon.
     */
    public static int getDrawableFromApp(Context context) {
        try {
            if (ZennenixInstance.sharedInstance().getParams() != null && ZennenixInstance.sharedInstance().getParams().getNotificationSmallIcon() != null) {
                if (ZennenixInstance.sharedInstance().getParams().getNotificationSmallIcon().trim().length() == 0)
                    return 0;
                int resid = context.getResources().getIdentifier(ZennenixInstance.sharedInstance().getParams().getNotificationSmallIcon(),
                        "drawable", context.getPackageName());
                if (resid != 0) {
                    return resid;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Registering a null receiver for the sticky battery broadcast returns the last battery intent
     * without registering anything. Missing values stay -1.
     */
    private ZennenixBatteryModel getBatteryState() {
        Intent batteryStatus = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = -1, level = -1, scale = -1;
        if (batteryStatus != null) {
            status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        if (localBattery == null) {
            localBattery = new ZennenixBatteryModel(status, level, scale);
        } else {
            localBattery.setParams(status, level, scale);
        }

        return localBattery;
    }

    /**
     * Beacons whose first identifier is in zennenixUuidSet carry an encoded major/minor. This decodes
     * them and stores the result on the beacon as extra data fields: index 0 is the random flag
     * (bit 0 of major) and index 1 is the decoded minor. The count is bits 8-15 of major. Example:
     * major 0x0301 gives flag 1 and count 3, so minor 10 decodes to 13. Major 0x0201 gives count
     * 2, so minor 10 decodes to 8. A listed beacon is left out of the returned list when the count
     * is above its minor, or when minor plus count is above 65535. Beacons with an unlisted UUID
     * pass through untouched. The extra data fields are set on the Beacon objects in place, so
     * they stay on those objects even where the returned list is not used.
     */
    private ArrayList<Beacon> filterRandomMajorMinor(ArrayList<Beacon> deviceList) {

        ArrayList<Beacon> newList = new ArrayList<>();
        for (Beacon b : deviceList) {
            if (!ZennenixConfig.ContainsIgnoringCase(zennenixUuidSet, b.getId1().toString())) {
                newList.add(b);
                continue;
            }
            try {
                int originalMajorInt = b.getId2().toInt();
                int newMinor = b.getId3().toInt();
                int isRandom = originalMajorInt & 1;
                int encryptionCount = (originalMajorInt >> 8) & 255;
                if (encryptionCount > newMinor) {
                    continue;
                }
                int originalMinor = newMinor + encryptionCount;
                if (originalMinor > 65535) {
                    continue;
                }

                if (isRandom == 1 && encryptionCount % 2 == 0) {
                    newMinor = newMinor - encryptionCount;
                } else if (isRandom == 1 && encryptionCount % 2 == 1) {
                    newMinor = originalMinor;
                }

                List<Long> dataFields = new ArrayList<>();

                dataFields.add(0, (long) isRandom);
                dataFields.add(1, (long) newMinor);
                b.setExtraDataFields(dataFields);

                newList.add(b);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return newList;
    }
}
