/*
 * Routes the outcome of a metadata fetch back to the outer Audio166901 screen. A result goes
 * straight to showTrackInfoDialog, together with the AudioItem this listener was built for. An
 * error opens nothing and at most records its message.
 */
package com.BelteVia.laguemosijiwaku.bonek;

final class Audio166901_TrackInfoMetadataListener implements MetadataFetchTask.MetadataListener
{
    final Audio166901 outer;
    final AudioItem item;
    
    Audio166901_TrackInfoMetadataListener(Audio166901 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(final AudioResult result)
    {
        outer.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String message, int status)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
        switch (status)
        {
        case -3: 
        case -1: 
            outer.lastBadHtml = message;
            break;
        }
    }
}
