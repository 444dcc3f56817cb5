/*
 * Runnable that shows track info for one item when no lookup data exists. It removes dialog 3,
 * resets the view and the pending task, writes the owner's six track info fields, and then opens
 * dialog 2.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Same as the track info callback but with no lookup data: only title and description come from
 * the item, the rest are blanked.
 */
final class Audio166890_ShowTrackInfoTask implements Runnable {
    final Audio166890 audio;
    final AudioItem item;

    Audio166890_ShowTrackInfoTask(Audio166890 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.scrollTrackInfoToTop();
        this.audio.clearTrackInfoTask();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Runs after all six fields are written, so it sees only this item's values.
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
