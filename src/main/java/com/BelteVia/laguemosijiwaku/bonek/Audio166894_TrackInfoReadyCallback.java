/*
 * Item-bound TrackInfoCallback. It removes dialog 3, scrolls the track info to the top, writes
 * title, artist, album, year, shoutcast and description on the owner, refreshes the views, and
 * then opens dialog 2. The lookup result affects only artist, album and year.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Fills the track info fields from one item and an optional lookup result, then shows dialog 2.
 */
final class Audio166894_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio166894 audio;
    final AudioItem item;

    Audio166894_TrackInfoReadyCallback(Audio166894 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.scrollTrackInfoToTop();
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            // Values from a non-null result are stored unchanged, including any null among them.
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Every field is set before showDialog(2), so the dialog is built from this item's values.
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // Cleared after showingTrackInfo is set, a later point than in the show task, which clears
        // before writing fields.
        this.audio.clearTrackInfoTask();
        this.audio.showDialog(2);
    }
}
