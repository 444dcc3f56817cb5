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
        outer.hideTrackInfoProgress();
        outer.resetTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
