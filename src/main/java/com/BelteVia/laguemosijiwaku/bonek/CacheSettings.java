/*
 * Holds two package-visible static flags that package code can change and anyone can read through
 * the getters; it cannot be instantiated.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * The cache's settings: caching is on, and queued items are not downloaded by themselves.
 */
public final class CacheSettings {
    static boolean cachingEnabled = true;
    static boolean autoDownloadEnabled = false;

    private CacheSettings() {
    }

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
