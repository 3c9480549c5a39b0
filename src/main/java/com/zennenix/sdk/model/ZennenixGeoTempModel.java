package com.zennenix.sdk.model;

import com.google.gson.annotations.SerializedName;
import com.zennenix.sdk.model.response.EventClientResponse;

/**
 * The notifyLocation answer: an event answer that can also tell to delete every geofence.
 */
public class ZennenixGeoTempModel extends EventClientResponse {

    @SerializedName("deleteGoefences")
    private boolean deleteGeofences;

    public boolean isDeleteGeofences() {
        return deleteGeofences;
    }
}
