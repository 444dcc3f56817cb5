/*
 * Callback through which per-uri cache state changes are reported.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Told of each change of an item's cache state.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
