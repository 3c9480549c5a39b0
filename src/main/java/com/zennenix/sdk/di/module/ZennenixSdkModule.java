/*
 * Supplies the singletons that the SDK's component hands out. A single Gson is shared by the
 * server client and any other injectee, and the preferences come from one private file named by
 * ZENNENIX_SHARED_PARAMS.
 */
package com.zennenix.sdk.di.module;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zennenix.sdk.data.service.ZennenixService;
import com.zennenix.sdk.util.ZennenixConstant;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * Provides what Zennenix injects: the server client, Gson and the SDK's preferences.
 */
@Module
public class ZennenixSdkModule {

    /**
     * The application context passed in by ZennenixSdkComponent.init, kept for the component's
     * lifetime.
     */
    private final Context mContext;

    public ZennenixSdkModule(Context context) {
        mContext = context;
    }

    @Provides
    @Singleton
    Gson provideGson() {
        return new Gson();
    }

    @Provides
    @Singleton
    SharedPreferences provideSharedPreferences() {
        // MODE_PRIVATE makes the file readable only by this app.
        return mContext.getSharedPreferences(ZennenixConstant.ZENNENIX_SHARED_PARAMS, Context.MODE_PRIVATE);
    }

    @Provides
    @Singleton
    ZennenixService provideZennenixService(Gson gson) {
        // Receives the same singleton Gson that provideGson made.
        return new ZennenixService(gson);
    }
}
