/*
 * MetadataListener bound to one owner and item. onMetadata forwards the result plus that item to
 * showTrackInfo. onError stores the error text on the owner for two statuses only, so repeated
 * failures leave the latest qualifying text in lastBadHtml.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Internal wrapper to provide information to the metadata callback when the
 * metadata is received.
 * 
 */
final class Audio166895_TrackInfoMetadataListener implements
        MetadataFetchTask.MetadataListener {
    final Audio166895 owner;
    final AudioItem item;

    Audio166895_TrackInfoMetadataListener(Audio166895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(AudioResult metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorHtml, int status) {
        // Only statuses -3 and -1 keep the response on the owner; all other error statuses are
        // ignored.
        switch (status) {
        case -3:
        case -1: {
            // Replaces any value stored by an earlier failure.
            owner.lastBadHtml = errorHtml;
            break;
        }
        default:
            break;
        }
    }
}
