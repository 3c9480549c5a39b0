/*
 * Robolectric tests of starting and stopping the service. They check the init request and what its
 * answer leaves in preferences, broadcasts and alarms, and when a cached init is reused. They also
 * check how stop flags and the restart alarm act. Init age is set through the last-init timestamp,
 * which is kept in minutes.
 */
package com.zennenix.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.zennenix.sdk.util.ZennenixConstant;
import com.zennenix.sdk.util.ZennenixIntent;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ZennenixStartTest extends ZennenixTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Stores now minus the given hours, in minutes, as the last init time, making the saved init
     * look that old.
     */
    private void ageInit(long hours) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()) - TimeUnit.HOURS.toMinutes(hours);
        prefs().edit().putLong(ZennenixConstant.ZENNENIX_TIMESTAMP_LAST_INIT, minutes).apply();
    }

    @Test
    public void startSendsInitSavesAnswerBroadcastsStatusSetsAlarmAndRanges() throws Exception {
        final List<Boolean> statuses = new ArrayList<>();
        // Collects every status broadcast, so the test can check that exactly one, true, was sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getBooleanExtra(ZennenixConstant.ZENNENIX_STATUS, false));
            }
        }, new IntentFilter(ZennenixConstant.ZENNENIX_STATUS_INTENT));
        answers.put("init", initAnswer("bluetoothStoppable", 1));

        start(startIntent());

        JsonObject init = json(take("init"));
        assertEquals("api-user.1", init.get("APIUser").getAsString());
        assertEquals("key", init.get("APIKey").getAsString());
        assertEquals("", init.get("idfa").getAsString());
        assertTrue(init.get("optout").getAsBoolean());
        awaitInitSaved();
        assertEquals("token-1", prefs().getString(ZennenixConstant.ZENNENIX_ACCESS_TOKEN, null));
        assertEquals(1, prefs().getInt(ZennenixConstant.BLUETOOTH_STOPPABLE, 0));
        assertEquals(Collections.singletonList(true), statuses);
        // The restart alarm repeats every 60000 ms, one minute.
        assertEquals(60000, alarms().getNextScheduledAlarm().interval);
        assertFalse(BeaconManager.getInstanceForApplication(app).getRangedRegions().isEmpty());
    }

    @Test
    public void cachedInitIsRedoneOnlyWhenStaleOrChanged() throws Exception {
        startWithInit();

        // A second start while the saved init is fresh reuses it and sends nothing.
        start(startIntent());
        assertNoRequest();

        // Offline answers stay fresh for 48 h, online ones for 24 h.
        ageInit(30);
        ZennenixConstant.OFFLINE_SDK = true;
        start(startIntent());
        assertNoRequest();
        ZennenixConstant.OFFLINE_SDK = false;
        start(startIntent());
        take("init");
        awaitInitSaved();

        // A different third builder argument counts as a change and forces init, although the
        // saved one is fresh.
        Intent otherIntegration = new ZennenixIntent.Builder("api-user.1", "key", "other-integration").getIntent(app);
        start(otherIntegration);
        take("init");
        awaitInitSaved();

        // A stored ad id that differs from the one the start finds also forces init, with the same
        // intent.
        prefs().edit().putString(ZennenixConstant.ZENNENIX_AD_ID, "earlier-ad-id").apply();
        start(otherIntegration);
        take("init");
    }

    @Test
    public void initResultFalseStopsTheService() throws Exception {
        answers.put("init", "{\"result\":\"false\"}");
        ServiceController<Zennenix> controller = start(startIntent());
        take("init");
        // A result of "false" makes the service stop itself, and no access token is saved.
        await(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertNull(prefs().getString(ZennenixConstant.ZENNENIX_ACCESS_TOKEN, null));
    }

    @Test
    public void stopServiceStopsAndCancelsTheAlarm() throws Exception {
        startWithInit();
        assertEquals(1, alarms().getScheduledAlarms().size());

        ServiceController<Zennenix> controller = start(builder().stopService(true).getIntent(app));

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Stopping also cancels the one restart alarm the start scheduled.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void stopFlagsHoldOnlyWhereInitMadeThemStoppable() throws Exception {
        // Each stop flag works only where the init marked it stoppable with 1: BLE and push are
        // switched off, while geofencing, stoppable 0, stays on.
        startWithInit("bluetoothStoppable", 1, "pushStoppable", 1, "geofenceStoppable", 0);

        start(builder().stopBLE(true).stopPushNotifications(true).stopGeofence(true).getIntent(app));

        assertFalse(ZennenixConstant.BLE_ENABLED);
        assertFalse(ZennenixConstant.PUSH_ENABLED);
        assertTrue(ZennenixConstant.GEOFENCE_ENABLED);
        // With BLE stopped, the service is no longer bound to the BeaconManager.
        assertFalse(BeaconManager.getInstanceForApplication(app).isBound(controller.get()));
    }

    @Test
    public void restartAlarmRestartsWithTheParamsGivenBefore() throws Exception {
        startWithInit();
        Intent alarmIntent = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        // The alarm's intent has no extras, so ZennenixInstance.setIntent keeps the earlier
        // params. Aging the init by 25 h then makes this start send init with them.
        assertNull(alarmIntent.getExtras());
        ageInit(25);

        start(alarmIntent);

        assertEquals("api-user.1", json(take("init")).get("APIUser").getAsString());
    }
}
