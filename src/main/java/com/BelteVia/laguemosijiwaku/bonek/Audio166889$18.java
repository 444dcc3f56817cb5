package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Opens the track info dialog using only the item's title and description, with every other field
 * cleared.
 */
final class Audio166889$18 implements Runnable {
    final Audio166889 this$0;
    final AudioItem val$item;

    Audio166889$18(Audio166889 audio166889, AudioItem audioitem) {
        this.this$0 = audio166889;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoProgress();
        // Unlike $17, the dialog is reset before the fields are filled.
        this.this$0.resetTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
