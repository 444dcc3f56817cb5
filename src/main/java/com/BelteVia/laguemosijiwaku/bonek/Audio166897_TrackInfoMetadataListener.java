/*
 * Listener that connects a MetadataFetchTask result to one item. onMetadata passes the item and
 * result to the owner's showTrackInfo. onError writes the error text to lastBadHtml only for error
 * types -3 and -1. No dialog is shown or removed from the error path, so any visible dialog stays
 * as it is.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Metadata listener bound to one item. On success it shows track info for that item together with
 * the loaded metadata.
 */
final class Audio166897_TrackInfoMetadataListener implements MetadataFetchTask.MetadataListener
{
    final Audio166897 owner;
    final AudioItem    item;

    Audio166897_TrackInfoMetadataListener( Audio166897 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    // ----------------------------------------------------------------------
    // MetadataListener.onMetadata()
    // ----------------------------------------------------------------------
    public final void onMetadata(AudioResult metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    // ----------------------------------------------------------------------
    // MetadataListener.onError()
    // ----------------------------------------------------------------------
    public final void onError(String error, int errorType)
    {
        // Only error types -3 and -1 keep the error text in owner.lastBadHtml. All other types are
        // ignored.
        switch (errorType)
        {
        case -3:
        case -1:
            // Each qualifying error overwrites the previous text. The listener never resets it, so
            // the field keeps the last one received.
            owner.lastBadHtml = error;
            break;

        default:
            break;
        }
    }
}
