package com.zennenix.sdk.util;

import android.util.LruCache;

/**
 * A process-wide cache, such as the guid to transaction id map of offline templates.
 */
public class ZennenixSimpleCache {

    private static ZennenixSimpleCache instance;

    private final LruCache<String, Object> lru = new LruCache<>(ZennenixConstant.ZENNENIX_LRU_CACHE_SIZE);

    private ZennenixSimpleCache() {}

    public static synchronized ZennenixSimpleCache getInstance() {
        if (instance == null) {
            instance = new ZennenixSimpleCache();
        }
        return instance;
    }

    public LruCache<String, Object> getLru() {
        return lru;
    }
}
