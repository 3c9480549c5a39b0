/*
 * Robolectric tests of the geofence side. The init's location set becomes the registered geofence
 * list, and a transition intent shaped like a Play services one is reported to the server. The
 * templates in that answer are then posted. Error intents send nothing. The transition helper runs
 * the SDK's intent service directly, so no real location events are needed.
 */
package com.zennenix.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.gson.JsonObject;
import com.zennenix.sdk.R;
import com.zennenix.sdk.util.GeofenceErrorMessages;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ZennenixGeofenceTest extends ZennenixTestBase {

    /**
     * Builds one location-set entry as the init answer holds it, always at latitude 41 and
     * longitude 29, so only guid and radius vary.
     */
    private static Map<String, Object> fence(String guid, float radius) {
        Map<String, Object> fence = new HashMap<>();
        fence.put("guid", guid);
        fence.put("latitude", 41.0);
        fence.put("longitude", 29.0);
        fence.put("radius", radius);
        return fence;
    }

    /** Plays Play services: hands a transition intent to the SDK's intent service. */
    private static void transition(Intent intent) {
        // The service is built and its onHandleIntent called directly on the calling thread,
        // outside the usual worker of an IntentService.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void initLocationSetBecomesTheGeofenceList() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // f2 has radius 0 and is left out of the list, so only f1 is registered.
        startWithInit("geoDataAvailable", true, "locationSet", Arrays.asList(fence("f1", 100), fence("f2", 0)));

        ArrayList<String> ids = new ArrayList<>();
        for (Geofence geofence : controller.get().mGeofenceList) {
            ids.add(geofence.getRequestId());
        }
        assertEquals(Arrays.asList("f1"), ids);

        // The results of the removal before this list and of its addition arrive: it stays registered.
        controller.get().onResult(new Status(CommonStatusCodes.SUCCESS));
        controller.get().onResult(new Status(CommonStatusCodes.SUCCESS));
        assertTrue(prefs().getBoolean("com.zennenix.sdk.GEOFENCES_ADDED_KEY", false));
        // A removal alone, as when the server deletes all fences, leaves none registered.
        controller.get().mGeofenceList.clear();
        controller.get().onResult(new Status(CommonStatusCodes.SUCCESS));
        assertFalse(prefs().getBoolean("com.zennenix.sdk.GEOFENCES_ADDED_KEY", true));
    }

    @Test
    public void transitionIsReportedPerGuidAndItsTemplatesPosted() throws Exception {
        startWithInit();
        Location location = new Location("fused");
        location.setLatitude(41.0);
        location.setLongitude(29.0);
        // This location is the one the notify request reports, hence latitude "41.0" below.
        controller.get().onLocationChanged(location);
        answers.put("notifyLocation", "{\"templates\":[{\"imageGuid\":\"g1\",\"type\":0,\"pushText\":\"Welcome\"}]}");
        // An enter geofence with request id f1, serialized the way Play services packs its
        // geofence list into a transition intent.
        Geofence geofence = new Geofence.Builder().setRequestId("f1").setCircularRegion(41.0, 29.0, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));

        // Transition type and geofence list go under the extra keys that Play services uses, so
        // the service parses them as it would a real event.
        transition(new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences));

        JsonObject notify = json(take("notifyLocation"));
        assertEquals("f1", notify.get("guid").getAsString());
        assertEquals("enter", notify.get("type").getAsString());
        assertEquals("41.0", notify.get("latitude").getAsString());
        assertEquals("token-1", notify.get("accessToken").getAsString());
        // The template from the notifyLocation answer is posted as a notification showing its
        // pushText.
        await(() -> notifications().size() == 1);
        assertEquals("Welcome", shadowOf(notifications().get(0)).getContentText());
    }

    @Test
    public void geofencingErrorsSendNothingAndHaveTheirMessages() throws Exception {
        startWithInit();

        // An intent carrying only an error code must end without any request.
        transition(new Intent().putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        idle();
        assertNoRequest();

        assertEquals(app.getString(R.string.geofence_not_available), GeofenceErrorMessages.getErrorString(app, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        assertEquals(app.getString(R.string.geofence_too_many_geofences), GeofenceErrorMessages.getErrorString(app, GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES));
        assertEquals(app.getString(R.string.geofence_too_many_pending_intents), GeofenceErrorMessages.getErrorString(app, GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS));
        // GeofenceStatusCodes.ERROR has no string of its own and gets the unknown-error message.
        assertEquals(app.getString(R.string.unknown_geofence_error), GeofenceErrorMessages.getErrorString(app, GeofenceStatusCodes.ERROR));
    }
}
