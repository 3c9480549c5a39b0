/*
 * Checks ZennenixIntent.Builder: its chained setters store each start parameter as a string extra
 * on an intent aimed at the Zennenix service, and stopBLE sets a boolean flag while the
 * stop-service extra stays absent. A null user or key is rejected by the constructor itself,
 * before any setter is called.
 */
package com.zennenix.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zennenix.sdk.service.Zennenix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZennenixIntentTest {

    @Test
    public void builderWritesTheStartParamsAndStopFlags() {
        // Passes a null integration id, which the assert below checks comes back as an empty
        // string.
        Intent intent = new ZennenixIntent.Builder("user", "key", null).pushToken("push").optionalKey("opt")
                .integrationType("W").notificationSmallIcon("icon").notificationColor("#112233").stopBLE(true)
                .getIntent(RuntimeEnvironment.getApplication());

        assertEquals(Zennenix.class.getName(), intent.getComponent().getClassName());
        // The double space after "key" shows the null integration id was stored as an empty
        // string, since a missing extra would print as "null".
        assertEquals("user key  W push opt icon #112233", intent.getStringExtra("APIUser") + " " + intent.getStringExtra("APIKey")
                + " " + intent.getStringExtra("integrationId") + " " + intent.getStringExtra("integrationType")
                + " " + intent.getStringExtra("pushToken") + " " + intent.getStringExtra("optionalKey")
                + " " + intent.getStringExtra("notificationSmallIcon") + " " + intent.getStringExtra("notificationColor"));
        assertTrue(intent.getBooleanExtra(ZennenixConstant.ZENNENIX_STOP_BLE, false));
        // Only stopBLE was set, so the stop-service extra is not added at all, not even as false.
        assertFalse(intent.hasExtra(ZennenixConstant.ZENNENIX_STOP_SERVICE));
    }

    @Test
    public void nullUserOrKeyIsRefused() {
        // Either null alone is enough to throw, which happens at construction, before getIntent is
        // ever reached.
        assertThrows(IllegalArgumentException.class, () -> new ZennenixIntent.Builder(null, "key", "id"));
        assertThrows(IllegalArgumentException.class, () -> new ZennenixIntent.Builder("user", null, "id"));
    }
}
