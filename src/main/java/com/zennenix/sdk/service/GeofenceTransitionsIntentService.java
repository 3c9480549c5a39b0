package com.zennenix.sdk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zennenix.sdk.util.ZennenixConstant;
import com.zennenix.sdk.util.GeofenceErrorMessages;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, and stops itself
 * once its queue is empty.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    protected static final String TAG = "GeofenceTransitionsIS";

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public GeofenceTransitionsIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    /**
     * Handles incoming intents.
     * @param intent sent by Location Services.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // fromIntent returns null for an intent with no geofencing data, and such intents are
        // dropped.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) {
            return;
        }
        // An event with an error carries no usable transition, so nothing is broadcast for it.
        if (geofencingEvent.hasError()) {
            GeofenceErrorMessages.getErrorString(this,
                    geofencingEvent.getErrorCode());
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Only enter and exit are reported; any other transition type is ignored and sends no
        // broadcast.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // The returned text is only the transition name, "enter" or "exit", with no ids.
            String geofenceTransitionDetails = getGeofenceTransitionDetails(this, geofenceTransition, triggeringGeofences);

            // Broadcast the transition and the ids of the triggered geofences.
            final Intent intentGeo = new Intent(ZennenixConstant.BROADCAST_ZENNENIX_GEO);

            intentGeo.putExtra(ZennenixConstant.GEO_TRANSITION, geofenceTransitionDetails);
            // Ids keep the order of the triggering geofences. They go in their own extra because
            // GEO_TRANSITION holds only the transition name.
            ArrayList<String> pendingListIds = new ArrayList<>();
            for (Geofence g : triggeringGeofences) {
                pendingListIds.add(g.getRequestId());
            }
            intentGeo.putStringArrayListExtra(ZennenixConstant.GEO_LIST, pendingListIds);
            // LocalBroadcastManager delivers only inside this app's process, so receivers must
            // register through the same manager for BROADCAST_ZENNENIX_GEO.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentGeo);

        }
    }

    /**
     * Gets transition details.
     *
     * @param context               The app context.
     * @param geofenceTransition    The ID of the geofence transition.
     * @param triggeringGeofences   The geofence(s) triggered.
     * @return                      The transition type as String.
     */
    private String getGeofenceTransitionDetails(
            Context context,
            int geofenceTransition,
            List<Geofence> triggeringGeofences) {
        return getTransitionString(geofenceTransition);
    }

    /**
     * Maps geofence transition types to their human-readable equivalents.
     *
     * @param transitionType    A transition type constant defined in Geofence
     * @return                  A String indicating the type of transition
     */
    private String getTransitionString(int transitionType) {
        // From onHandleIntent only enter or exit arrive here, so "unknown" is returned only to
        // other callers.
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "enter";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "exit";
            default:
                return "unknown";
        }
    }
}
