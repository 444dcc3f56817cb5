/*
 * Static preference lookups for the podcast player; the player type is always STREAM, whatever the
 * context.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.content.Context;

/**
 * The podcast player's preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
