/*
 * Opens the remote url with MediaMetadataRetriever on the task's background thread, turns its tags
 * into an AudioResult through readTags, and releases the retriever on every path. Any runtime
 * failure yields the empty result.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags.
 */
public class FallbackTrackInfoTask extends TrackInfoTask<String> {
    public FallbackTrackInfoTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload is used with an empty map, so no extra request headers are
            // sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return AudioResult.empty();
        } finally {
            release(retriever);
        }
    }

    /** @return the title, artist, album and year tags, or the empty result when there are none */
    static AudioResult readTags(MediaMetadataRetriever retriever) {
        AudioResult result = new AudioResult();
        result.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // All four missing means the source had no tags at all, so callers get the shared empty
        // result rather than a result full of nulls.
        if (result.songTitle == null && result.artist == null && result.album == null && result.year == null) {
            return AudioResult.empty();
        }
        // The title can still be null here; only artist, album and year are turned into empty
        // strings.
        result.artist = result.artist != null ? result.artist : "";
        result.album = result.album != null ? result.album : "";
        result.year = result.year != null ? result.year : "";
        return result;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Both checked and runtime failures are swallowed, so cleanup never replaces the result
        // being returned.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing more to free
        }
    }
}
