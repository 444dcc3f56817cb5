/*
 * Runnable that displays track info for one item without lookup data. Dialog 3 is removed, the
 * pending task cleared and the view scrolled up before the six fields are written. The views are
 * then refreshed, showingTrackInfo is set and dialog 2 is opened.
 */
package com.BelteVia.laguemosijiwaku.bonek;

final class Audio166901_ShowTrackInfoTask
    implements Runnable
{
    /**
     * Owner whose fields and dialogs run updates.
     */
    final Audio166901 outer;
    final AudioItem item;
    
    Audio166901_ShowTrackInfoTask(Audio166901 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Same display as a successful track-info lookup, but with no fetched data. Artist, album and
     * year are blanked so the previous track's values are not shown.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.scrollTrackInfoToTop();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Called after every field is written, so no value from an earlier item survives into the
        // views.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
