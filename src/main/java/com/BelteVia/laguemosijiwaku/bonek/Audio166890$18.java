package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Same as the track info callback but with no lookup data: only title and description come from
 * the item, the rest are blanked.
 */
final class Audio166890$18 implements Runnable {
    final Audio166890 audio;
    final AudioItem item;

    Audio166890$18(Audio166890 localAudio, AudioItem audioItem) {
        this.audio = localAudio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.scrollTrackInfoToTop();
        this.audio.mmm();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showDialogOnStop();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
