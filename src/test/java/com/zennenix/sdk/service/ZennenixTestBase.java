/*
 * Base for Robolectric tests that play both the host app and the SDK's server. Before each test it
 * clears the SDK's and libraries' static singletons by reflection and resets the feature flags. It
 * then starts a MockWebServer that serves a PNG under /img/ and answers every other path from the
 * answers map by its last path segment, and points API_URL at that server. Helpers drive the flow
 * on top of this: startWithInit answers init, starts the service and waits for the init to be
 * saved; scan hands beacons to the range notifiers; answerEventWith chains both to produce
 * templates. The SDK sends requests from callbacks on the main looper, so take and await keep
 * idling that looper while they poll.
 */
package com.zennenix.sdk.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennenix.sdk.di.component.ZennenixSdkComponent;
import com.zennenix.sdk.util.ZennenixConstant;
import com.zennenix.sdk.util.ZennenixInstance;
import com.zennenix.sdk.util.ZennenixIntent;
import com.zennenix.sdk.util.ZennenixSimpleCache;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * Plays the host app and the server: a MockWebServer answers each endpoint with the JSON that a
 * test puts in answers, and the process-wide state of the SDK and its libraries starts anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ZennenixTestBase {

    protected final Gson gson = new Gson();
    /**
     * Keyed by the last path segment of a request, so "/api/event" is answered by the "event"
     * entry; a missing key gets a 404.
     */
    protected final Map<String, String> answers = new HashMap<>();
    protected MockWebServer server;
    protected Application app;
    /**
     * Kept across calls to start so that later starts reach the service created by the first.
     */
    protected ServiceController<Zennenix> controller;
    /**
     * Incremented on every start, so each startCommand call gets a new id.
     */
    private int startId;

    @Before
    public void setUpHostAndServer() throws Exception {
        // Static singletons outlive a single test, so they are nulled here; each test then builds
        // the component, instance, cache and broadcast manager anew against its own app.
        setStatic(ZennenixSdkComponent.class, "baseComponent", null);
        setStatic(ZennenixInstance.class, "instance", null);
        setStatic(ZennenixSimpleCache.class, "instance", null);
        // Clearing this makes BeaconManager.getInstanceForApplication, which scan uses, return the
        // manager set up during this test.
        setStatic(BeaconManager.class, "sInstance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // Resets the show counters and the per-template last-shown times, so limits reached in one
        // test do not hold back templates in the next.
        setStatic(Zennenix.class, "totalShowCount", 0);
        setStatic(Zennenix.class, "maxShowCount", 0);
        setStatic(Zennenix.class, "templateLastShownDate", new HashMap<String, Long>());
        // Reset each time because these flags are static and a test may change them.
        ZennenixConstant.BLE_ENABLED = true;
        ZennenixConstant.PUSH_ENABLED = true;
        ZennenixConstant.GEOFENCE_ENABLED = true;
        ZennenixConstant.OFFLINE_SDK = false;
        // Destroyed only when already initialised, so the SDK can initialise the loader again for
        // this test.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }

        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/img/slow.png")) {
                    // The server keeps this request open and never replies.
                    return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                } else if (path.startsWith("/img/")) {
                    return new MockResponse().setBody(new Buffer().write(Base64.getDecoder().decode(PNG)));
                }
                // For a path such as "/api/init" this takes "init" as the key.
                String answer = answers.get(path.substring(path.lastIndexOf('/') + 1));
                return answer == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(answer);
            }
        });
        server.start();
        // Set only after start, because url() needs the port the server was bound to.
        ZennenixConstant.API_URL = server.url("/api/").toString();

        app = RuntimeEnvironment.getApplication();
        // Reports BLE support and an enabled adapter to the SDK.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Gives every beacon a distance of 1.0 whatever its rssi and txPower, so ranged distances
        // do not depend on the values passed to beacon().
        Beacon.setDistanceCalculator((txPower, rssi) -> 1.0);
        // Runs last, after every static has been cleared and API_URL points at the mock server.
        ZennenixSdkComponent.init(app);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** A 1x1 PNG, served as every rich push image under /img/ but /img/slow.png, which never answers. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * Used both in the init answer's UUIDList and in the beacons the tests scan, so the two match.
     */
    protected static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    protected ZennenixIntent.Builder builder() {
        return new ZennenixIntent.Builder("api-user.1", "key", "integration");
    }

    protected Intent startIntent() {
        return builder().getIntent(app);
    }

    /** An init answer: the defaults below, with name, value pairs put over them. */
    protected String initAnswer(Object... overrides) {
        // A LinkedHashMap keeps the JSON keys in this order, and an override of an existing key
        // replaces its value in place; for example initAnswer("result", "false") changes only
        // result and leaves the other defaults.
        Map<String, Object> init = new LinkedHashMap<>();
        init.put("result", "true");
        init.put("accessToken", "token-1");
        init.put("UUIDList", Collections.singletonList(UUID));
        init.put("generalInterval", "60");
        init.put("searchInterval", "60");
        init.put("exitInterval", "30");
        init.put("scanPeriod", "1100");
        init.put("betweenScanPeriod", "1000");
        init.put("locationRequestInterval", "600");
        init.put("locationFastestInterval", "60");
        // Reads overrides as name, value pairs: an odd count throws ArrayIndexOutOfBoundsException
        // at overrides[i + 1], and a name that is not a String throws ClassCastException.
        for (int i = 0; i < overrides.length; i += 2) {
            init.put((String) overrides[i], overrides[i + 1]);
        }
        return gson.toJson(init);
    }

    /** Starts the service as the host app does, with the init answer given, until it is saved. */
    protected ServiceController<Zennenix> startWithInit(Object... initOverrides) throws Exception {
        // The answer is put in place before the service starts, so the init request it sends is
        // answered with it.
        answers.put("init", initAnswer(initOverrides));
        ServiceController<Zennenix> controller = start(startIntent());
        take("init");
        // The request arriving does not mean its answer has been handled, so this also waits for
        // the saved timestamp.
        awaitInitSaved();
        return controller;
    }

    protected void awaitInitSaved() throws InterruptedException {
        // Current time in minutes since the epoch; the wait ends once the stored init timestamp
        // reaches it, and the default of 0 keeps it waiting.
        long now = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis());
        await(() -> prefs().getLong(ZennenixConstant.ZENNENIX_TIMESTAMP_LAST_INIT, 0) >= now);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(ZennenixConstant.ZENNENIX_SHARED_PARAMS, Context.MODE_PRIVATE);
    }

    protected static Beacon beacon(String uuid, int major, int minor, int rssi) {
        // Major and minor become the second and third ids as strings, and each beacon gets a
        // txPower of -59 and one data field of 80.
        return new Beacon.Builder().setId1(uuid).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setRssi(rssi).setTxPower(-59).setDataFields(Collections.singletonList(80L)).build();
    }

    /** Plays the radio: hands one scan to the range notifiers that the service registered. */
    protected void scan(Beacon... beacons) {
        // Each notifier gets its own mutable copy of the beacons, together with a region that has
        // null ids.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(new ArrayList<>(Arrays.asList(beacons)), new Region("com.zennenix.BeaconID", null, null, null));
        }
    }

    /** Answers the event of one ranged beacon with these templates, written with ' for ". */
    protected void answerEventWith(String templates) throws Exception {
        // Init must be saved first, so the event request is the next one the tests look for.
        startWithInit();
        // Wraps the given array as {"templates": [...]} after the quotes are swapped.
        answers.put("event", "{\"templates\":" + templates.replace('\'', '"') + "}");
        // The beacon uses the UUID from the init answer, with major 1, minor 2 and an rssi of -70.
        scan(beacon(UUID, 1, 2, -70));
        take("event");
    }

    protected static JsonObject json(RecordedRequest request) {
        // Reading the body drains the request's buffer, so call this at most once per request.
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    protected void assertNoRequest() throws InterruptedException {
        // Fails if any request reaches the server within 300 ms.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    protected NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    protected static Intent contentIntent(Notification notification) {
        // Returns the intent stored in the notification's PendingIntent rather than firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Starts the service: the first start creates it, later ones reach the same instance. */
    protected ServiceController<Zennenix> start(Intent intent) {
        // The first call builds the service and calls create on it; later calls only swap in the
        // new intent.
        if (controller == null) {
            controller = Robolectric.buildService(Zennenix.class, intent).create();
        } else {
            controller.withIntent(intent);
        }
        // Passes flags of 0 with the next id, then idles the looper to run whatever work the start
        // posted.
        controller.startCommand(0, ++startId);
        idle();
        return controller;
    }

    /**
     * Takes the next request to the endpoint, skipping others, while the main looper runs the
     * callbacks that send it; fails when none comes.
     */
    protected RecordedRequest take(String endpoint) throws InterruptedException {
        // Allows 5 seconds, polling the server every 10 ms; requests to other endpoints are taken
        // and dropped, so a later take for one of them will not see it.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.MILLISECONDS);
            if (request != null && request.getPath().endsWith("/" + endpoint)) {
                return request;
            }
            // Idles between polls, so main-looper callbacks that send the awaited request get to
            // run.
            idle();
        }
        throw new AssertionError("no request to " + endpoint);
    }

    /** Idles the main looper until condition holds, for callbacks from the worker thread. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // fail throws an AssertionError, which ends the loop after 5 seconds.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Sleeps to let worker threads move ahead before the looper is idled again.
            Thread.sleep(10);
            idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on this exact class, not inherited ones; a
        // wrong name throws NoSuchFieldException. A null receiver sets the static field, and an
        // int field takes a boxed Integer such as 0.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
