/*
 * Runnable that switches an Audio166889 screen from dialog id 3 to dialog id 2 for the captured
 * item. It clears the screen's pending task, writes each trackInfo field and calls
 * refreshTrackInfoViews. It sets showingTrackInfo before showDialog(2), so the screen's state is
 * complete when the dialog appears.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Opens the track info dialog using only the item's title and description, with every other field
 * cleared.
 */
final class Audio166889_ShowTrackInfoTask implements Runnable {
    final Audio166889 audio;
    final AudioItem item;

    Audio166889_ShowTrackInfoTask(Audio166889 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoTask();
        // Unlike the track info callback, the dialog is scrolled to the top before the fields are
        // filled.
        this.audio.scrollTrackInfoToTop();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
