/*
 * Robolectric tests that drive the beacon service through scan results and check what it posts.
 * Each test starts the service with an init answer, changed by the field and value pairs it
 * passes. It then feeds beacon lists through scan and takes the requests sent, or checks with
 * assertNoRequest that none went out. The timed cases sleep in real time, so their order of scans
 * and pauses is what the assertions rest on.
 */
package com.zennenix.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zennenix.sdk.util.ZennenixConstant;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class ZennenixBeaconTest extends ZennenixTestBase {

    private static final String OTHER_UUID = "11111111-2222-3333-4444-555555555555";

    @Test
    public void beaconWithInitUuidBecomesActiveAndIsReported() throws Exception {
        startWithInit();
        // The sticky broadcast gives level 40 of scale 100 while charging, which the event reports
        // as batteryLevel "0.40" and batteryState plugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        // Only the beacon with the init's UUID may appear in the event; the OTHER_UUID one is
        // dropped.
        scan(beacon(UUID, 1, 2, -70), beacon(OTHER_UUID, 3, 4, -70));

        JsonObject event = json(take("event"));
        JsonArray devices = event.getAsJsonArray("devices");
        assertEquals(1, devices.size());
        JsonObject device = devices.get(0).getAsJsonObject();
        assertEquals("1-2", device.get("majorMinor").getAsString());
        assertEquals("-70", device.get("rssi").getAsString());
        assertEquals("100.0", device.get("distance").getAsString());
        assertEquals("near", device.get("proximity").getAsString());
        assertEquals("80", device.get("battery").getAsString());
        assertEquals("token-1", event.get("accessToken").getAsString());
        assertEquals("false", event.get("tapEvent").getAsString());
        assertEquals("", event.get("idfa").getAsString());
        assertEquals("0.40", event.get("batteryLevel").getAsString());
        assertEquals(ZennenixConstant.BATTERY_STATUS_PLUGGED, event.get("batteryState").getAsString());
    }

    @Test
    public void beaconMissingLongerThanExitIntervalIsReportedOnce() throws Exception {
        startWithInit("exitInterval", "2");
        Beacon leaving = beacon(UUID, 1, 2, -70);
        Beacon returning = beacon(UUID, 1, 3, -70);
        scan(leaving, returning);
        take("event");
        // Timeline from the first scan: both beacons are seen at 0 and at about 2.1 s, and
        // "leaving" is first missed at about 3.1 s, while "returning" is still seen.
        Thread.sleep(2100);
        scan(leaving, returning);
        Thread.sleep(1000);
        scan();
        scan(returning);
        Thread.sleep(1100);

        // The missing check runs every 2 s; "leaving" has been missing for 1.1 s only.
        scan(returning);
        assertNoRequest();
        // At about 6.2 s "leaving" has been missing for about 3.1 s, past the 2 s interval, so the
        // next scan sends its exit.
        Thread.sleep(2000);
        scan(returning);

        JsonObject exit = json(take("exit"));
        assertEquals("1-2", exit.get("majorMinor").getAsString());
        assertEquals("token-1", exit.get("accessToken").getAsString());
        assertNoRequest();
    }

    @Test
    public void beaconsAtOrAboveThrustRssiAreReportedAsTap() throws Exception {
        startWithInit("thrustRssi", "-60", "thrustEventPeriod", "1");

        // thrustRssi -60 is the tap threshold: -61 is below it and left out, -60 equals it and is
        // kept, and an RSSI of 0 is left out too, so the tap event holds 1-4 alone.
        scan(beacon(UUID, 1, 2, -61), beacon(UUID, 1, 3, 0), beacon(UUID, 1, 4, -60));

        JsonObject event = json(take("event"));
        assertEquals("true", event.get("tapEvent").getAsString());
        JsonArray devices = event.getAsJsonArray("devices");
        assertEquals(1, devices.size());
        assertEquals("1-4", devices.get(0).getAsJsonObject().get("majorMinor").getAsString());
    }

    @Test
    public void intervalsHaveFloorsAndFallbacks() throws Exception {
        // Traced: a scanPeriod of 800 comes out as 6000, a betweenScanPeriod of 100 as 500, and a
        // generalInterval of 1 schedules no restart alarm.
        startWithInit("scanPeriod", "800", "betweenScanPeriod", "100", "generalInterval", "1");
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        assertEquals(6000, beaconManager.getForegroundScanPeriod());
        assertEquals(500, beaconManager.getForegroundBetweenScanPeriod());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

        // Zeroing the last init time makes the saved init stale, so the next start sends init
        // again.
        prefs().edit().putLong(ZennenixConstant.ZENNENIX_TIMESTAMP_LAST_INIT, 0).apply();
        // Non-numeric periods fall back to 6000 and 1000.
        answers.put("init", initAnswer("scanPeriod", "fast", "betweenScanPeriod", "slow"));
        start(startIntent());
        take("init");
        awaitInitSaved();
        assertEquals(6000, beaconManager.getForegroundScanPeriod());
        assertEquals(1000, beaconManager.getForegroundBetweenScanPeriod());
    }

    @Test
    public void randomMajorMinorIsDecodedForListedUuids() throws Exception {
        startWithInit();
        // The empty scan comes first so that the init's UUIDs are known when the beacons below are
        // scanned.
        scan();
        Beacon oddCount = beacon(UUID, 0x0301, 10, -70);
        Beacon evenCount = beacon(UUID, 0x0201, 10, -70);
        Beacon notRandom = beacon(UUID, 0x0300, 10, -70);
        Beacon countAboveMinor = beacon(UUID, 0x0501, 3, -70);
        Beacon minorOverflow = beacon(UUID, 0x0301, 65534, -70);
        Beacon unlisted = beacon(OTHER_UUID, 0x0301, 10, -70);

        // The expected fields read flag, then minor: a major with low byte 01 marks a random
        // minor, and an odd high byte adds to it (0x0301: 10 + 3 = 13) while an even one subtracts
        // (0x0201: 10 - 2 = 8); low byte 00 gives flag 0 and minor 10 unchanged.
        scan(oddCount, evenCount, notRandom, countAboveMinor, minorOverflow, unlisted);

        assertEquals(Arrays.asList(1L, 13L), oddCount.getExtraDataFields());
        assertEquals(Arrays.asList(1L, 8L), evenCount.getExtraDataFields());
        assertEquals(Arrays.asList(0L, 10L), notRandom.getExtraDataFields());
        // A result below 0 (3 - 5) or past 65535 (65534 + 3), or a UUID outside the init's list,
        // leaves the beacon without extra fields.
        assertEquals(Collections.emptyList(), countAboveMinor.getExtraDataFields());
        assertEquals(Collections.emptyList(), minorOverflow.getExtraDataFields());
        assertEquals(Collections.emptyList(), unlisted.getExtraDataFields());
    }
}
