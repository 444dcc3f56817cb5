/*
 * Single-method callback that receives a track's info, which may be null.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Told a track's info once it is found, or null.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
