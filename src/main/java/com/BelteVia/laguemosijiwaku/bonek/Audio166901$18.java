package com.BelteVia.laguemosijiwaku.bonek;

final class Audio166901$18
    implements Runnable
{
    final Audio166901 outer;
    final AudioItem item;
    
    Audio166901$18(Audio166901 audio166901, AudioItem audioitem)
    {
        super();
        outer = audio166901;
        item = audioitem;
    }

    /**
     * Same display as a successful track-info lookup, but with no fetched data. Artist, album and
     * year are blanked so the previous track's values are not shown.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio166901.access$5100(outer);
        Audio166901.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio166901.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
