package com.zennenix.sdk.model;

import com.zennenix.sdk.model.response.EventClientResponse;

/**
 * The notifyLocation answer: an event answer that can also tell to delete every geofence.
 */
public class ZennenixGeoTempModel extends EventClientResponse {

    private boolean deleteGoefences;

    public boolean isDeleteGoefences() {
        return deleteGoefences;
    }
}
