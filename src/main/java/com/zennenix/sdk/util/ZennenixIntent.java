/*
 * Builds an explicit Intent aimed at the Zennenix class, with credentials and settings carried as
 * extras. The Builder constructor rejects a null user or key and seeds every string key with a
 * default. Each chained setter then replaces one key's value, and getIntent copies the collected
 * Bundle into a new Intent.
 */
package com.zennenix.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zennenix.sdk.service.Zennenix;

public class ZennenixIntent{

    /**
     * The private constructor means instances never exist; callers only use the nested Builder.
     */
    private ZennenixIntent(){}

    public static class Builder{

        /**
         * This Bundle is shared by every setter and is copied into each Intent that getIntent
         * returns.
         */
        private final Bundle parameters;

        public Builder(String APIUser, String APIKey, String integrationId) throws IllegalArgumentException {
            // Only user and key are checked; a null integrationId is turned into an empty string
            // below instead of throwing.
            if (APIUser == null || APIKey == null)
                throw new IllegalArgumentException("Zennenix intent build failed! None of the parameters can be null.");

            parameters = new Bundle();

            // Keys are literal names that must match what Zennenix reads, including case.
            parameters.putString("APIKey", APIKey);
            parameters.putString("APIUser", APIUser);

            if (integrationId == null) integrationId = "";
            parameters.putString("integrationId", integrationId);
            // Every string key exists from construction on, so the receiver sees an empty string
            // or "M" rather than a missing key until a setter overrides it.
            parameters.putString("integrationType", "M"); //Mobile by default
            parameters.putString("pushToken", "");
            parameters.putString("optionalKey","");
            parameters.putString("notificationSmallIcon",""); //Notification icon if Push is used
            parameters.putString("notificationColor",""); //Notification color if Push is used

        }

        public Builder optionalKey(String oKey){
            // A null argument is stored as a null value, replacing the empty default.
            parameters.remove("optionalKey");
            parameters.putString("optionalKey", oKey);
            return this;
        }

        public Builder pushToken(String pToken){
            parameters.remove("pushToken");
            parameters.putString("pushToken", pToken);
            return this;
        }

        public Builder integrationType(String iType){
            parameters.remove("integrationType");
            parameters.putString("integrationType", iType);
            return this;
        }

        /**
         * Stop flags are present only after their setter is called. Their keys equal
         * ZennenixConstant.ZENNENIX_STOP_*.
         */
        public Builder stopService(boolean val){
            parameters.remove("ZENNENIX_STOP_SERVICE");
            parameters.putBoolean("ZENNENIX_STOP_SERVICE", val);
            return this;
        }

        public Builder stopBLE(boolean val){
            parameters.remove("ZENNENIX_STOP_BLE");
            parameters.putBoolean("ZENNENIX_STOP_BLE", val);
            return this;
        }

        public Builder stopPushNotifications(boolean val){
            parameters.remove("ZENNENIX_STOP_PUSH");
            parameters.putBoolean("ZENNENIX_STOP_PUSH", val);
            return this;
        }

        public Builder stopGeofence(boolean val){
            parameters.remove("ZENNENIX_STOP_GEOFENCE");
            parameters.putBoolean("ZENNENIX_STOP_GEOFENCE", val);
            return this;
        }

        public Builder notificationSmallIcon(String iconHex){
            parameters.remove("notificationSmallIcon");
            parameters.putString("notificationSmallIcon", iconHex);
            return this;
        }

        public Builder notificationColor(String colorHex){
            parameters.remove("notificationColor");
            parameters.putString("notificationColor", colorHex);
            return this;
        }

        /**
         * putExtras copies the Bundle's entries, so setter calls made later don't change an Intent
         * already returned.
         */
        public Intent getIntent(Context context){
            return new Intent(context, Zennenix.class).putExtras(parameters);
        }
    }

}
