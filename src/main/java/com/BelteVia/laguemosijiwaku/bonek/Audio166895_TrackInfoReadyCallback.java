/*
 * TrackInfoCallback for one item. It removes dialog 3 and clears the pending task first, then
 * writes the six track info fields, refreshes the views and sets showingTrackInfo. Only after that
 * does it scroll to the top and open dialog 2. A null result empties artist, album and year.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Callback for when track metadata becomes available.
 * 
 */
final class Audio166895_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio166895 owner;
    final AudioItem item;

    Audio166895_TrackInfoReadyCallback(Audio166895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        owner.removeDialog(3);
        // Cleared before any field is written, unlike the 166890 and 166894 callbacks.
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;

        // Missing metadata leaves artist, album and year empty rather than holding values from an
        // earlier track.
        if (metadata != null) {
            // A non-null result's values are stored unchanged, nulls included.
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Called after the fields are filled and before showDialog, so dialog 2 opens at the
        // cursor.
        owner.scrollTrackInfoToTop();
        owner.showDialog(2);
    }
}
