/*
 * Fills the outer Audio166901 screen's track-info fields once a track's tags are looked up, then
 * opens dialog 2. Title and description always come from the captured AudioItem. Artist, album and
 * year come from the TrackInfo, and the shoutcast text is blanked. refreshTrackInfoViews and
 * scrollTrackInfoToTop both run before showDialog(2), so the dialog opens filled and scrolled to
 * the top.
 */
package com.BelteVia.laguemosijiwaku.bonek;

final class Audio166901_TrackInfoReadyCallback implements TrackInfoCallback
{
    final Audio166901 outer;
    final AudioItem item;
    
    Audio166901_TrackInfoReadyCallback(Audio166901 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first. Every trackInfo field is set before showDialog(2) so the
        // dialog sees them.
        outer.removeDialog(3);
        // The previous track-info task is cleared before any field is written, so the fields below
        // belong to this item alone.
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        // With no trackinfo, artist, album and year become empty strings rather than keeping the
        // previous track's values.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.scrollTrackInfoToTop();
        outer.showDialog(2);
    }
}
