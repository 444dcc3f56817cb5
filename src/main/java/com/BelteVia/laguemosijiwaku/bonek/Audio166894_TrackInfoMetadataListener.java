/*
 * Ties a metadata fetch to one item. A successful result goes to the owner's showTrackInfo
 * together with that item. Certain failures record the stream URL in lastBadHtml.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Listener for one item: stream metadata is passed to showTrackInfo together with the item it was
 * requested for.
 */
final class Audio166894_TrackInfoMetadataListener implements MetadataFetchTask.MetadataListener {
    final Audio166894 audio;
    final AudioItem item;

    Audio166894_TrackInfoMetadataListener(Audio166894 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(AudioResult streamMetadata) {
        this.audio.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String streamUrl, int error) {
        // Only error codes -3 and -1 record the failing stream URL; other codes are ignored.
        if (error == -3 || error == -1) {
            // Overwrites any earlier value, so lastBadHtml keeps only the latest matching URL.
            // Other codes leave it unchanged.
            this.audio.lastBadHtml = streamUrl;
        }
    }
}
