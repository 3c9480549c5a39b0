package com.zennenix.sdk.di.component;

import android.content.Context;

import com.zennenix.sdk.di.module.ZennenixSdkModule;
import com.zennenix.sdk.service.Zennenix;

import javax.inject.Singleton;

import dagger.Component;

/**
 * The SDK's component. The host app calls init once, before it starts Zennenix; until then
 * getBaseComponent is null and Zennenix stops at once.
 */
@Singleton
@Component(modules = ZennenixSdkModule.class)
public abstract class ZennenixSdkComponent {

    private static ZennenixSdkComponent baseComponent;

    public static synchronized void init(Context context) {
        if (baseComponent == null) {
            baseComponent = DaggerZennenixSdkComponent.builder()
                    .zennenixSdkModule(new ZennenixSdkModule(context.getApplicationContext()))
                    .build();
        }
    }

    public static ZennenixSdkComponent getBaseComponent() {
        return baseComponent;
    }

    public abstract void inject(Zennenix zennenix);
}
