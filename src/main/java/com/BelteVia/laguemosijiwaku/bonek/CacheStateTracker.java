/*
 * Contract for storing and querying per-uri cache records. Lookups return a CacheItem or its
 * parts, setters change its state, progress, path or cached flag, and one listener can be
 * registered through setListener.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import com.BelteVia.laguemosijiwaku.bonek.CacheItem.CacheState;

/**
 * Keeps the cache state of remote items, keyed by their uri.
 */
public interface CacheStateTracker {
    CacheItem getItem(String uri);

    boolean containsItem(String uri);

    String getCachePath();

    String getDisplayName(String uri);

    void setListener(CacheListener listener);

    String getFilePath(String uri);

    String generatePath(String uri);

    boolean isCached(String uri);

    CacheState getStatus(String uri);

    void setItemProgress(String uri, int progress);

    void setItemState(String uri, int progress, CacheState newState);

    void setStatus(String uri, CacheState newStatus);

    void setItemPath(String uri, String path);

    void setItemFlag(String uri, boolean flag);
}
