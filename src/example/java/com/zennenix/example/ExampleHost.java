package com.zennenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.zennenix.sdk.di.component.ZennenixSdkComponent;
import com.zennenix.sdk.service.Zennenix;
import com.zennenix.sdk.util.ZennenixConstant;
import com.zennenix.sdk.util.ZennenixInstance;
import com.zennenix.sdk.util.ZennenixIntent;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The example host app, run in Robolectric, which plays Android: it makes the SDK's component,
 * points the SDK at the server stand-in (stubs/zennenix_server.py), starts Zennenix with
 * ZennenixIntent.Builder, plays the BLE radio's part and prints what came back. The stand-in prints
 * every request the SDK sends, the event's body among them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The host app's part: make the component, point the SDK at its server and start it.
        ZennenixSdkComponent.init(app);
        ZennenixConstant.API_URL = System.getProperty("zennenix.server", "http://127.0.0.1:8765/api/");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("Status broadcast: running=" + intent.getBooleanExtra(ZennenixConstant.ZENNENIX_STATUS, false));
            }
        }, new IntentFilter(ZennenixConstant.ZENNENIX_STATUS_INTENT));
        app.startService(new ZennenixIntent.Builder("demo-user", "demo-key", "example-integration").getIntent(app));

        // Android's part: a phone with BLE switched on runs the started service.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildService(Zennenix.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        waitFor(() -> ZennenixInstance.sharedInstance().getInitParams() != null, "the init answer");
        System.out.println("Init answer: " + new Gson().toJson(ZennenixInstance.sharedInstance().getInitParams()));

        // The radio's part: one scan, handed to the range notifier that the service registered.
        Beacon.setDistanceCalculator((txPower, rssi) -> Math.pow(10d, (txPower - rssi) / 20d));
        String uuid = ZennenixInstance.sharedInstance().getInitParams().getUUIDList().get(0);
        ArrayList<Beacon> scan = new ArrayList<>();
        scan.add(new Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setRssi(-65).setTxPower(-59)
                .setDataFields(Collections.singletonList(87L)).build());
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(scan, new Region("com.zennenix.BeaconID", null, null, null));
        }
        System.out.println("Event sent for the scan: " + scan);

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notificationManager).getAllNotifications().size() >= 2, "the notifications");
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        for (Notification notification : notifications) {
            System.out.println("Notification posted: \"" + shadowOf(notification).getContentText() + "\" opens "
                    + shadowOf(notification.contentIntent).getSavedIntent().getAction()
                    + (notification.getLargeIcon() != null ? " with its rich image" : ""));
        }
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No " + what + ": is the server stand-in running?");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
