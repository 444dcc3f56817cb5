package com.BelteVia.laguemosijiwaku.bonek;

final class Audio166901$16 implements MetadataFetchTask.MetadataListener
{
    final Audio166901 outer;
    final AudioItem item;
    
    Audio166901$16(Audio166901 audio166901, AudioItem audioitem)
    {
        super();
        outer = audio166901;
        item = audioitem;
    }

    @Override
    public final void onMetadata(final AudioResult result)
    {
        outer.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String message, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
        switch (i)
        {
        case -3: 
        case -1: 
            outer.lastBadHtml = message;
            break;
        }
    }
}
