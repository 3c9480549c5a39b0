package com.zennenix.sdk.model.response;

import com.zennenix.sdk.model.ZennenixGeoModel;
import com.zennenix.sdk.model.ZennenixTemplateModel;

import java.util.ArrayList;

/**
 * The event answer: templates to show and, when geoDataAvailable, a new geofence set.
 */
public class EventClientResponse {

    private ArrayList<ZennenixTemplateModel> templates;
    private boolean geoDataAvailable;
    private ArrayList<ZennenixGeoModel> locationSet;

    public ArrayList<ZennenixTemplateModel> getTemplates() {
        return templates;
    }

    public boolean isGeoDataAvailable() {
        return geoDataAvailable;
    }

    public ArrayList<ZennenixGeoModel> getLocationSet() {
        return locationSet;
    }
}
