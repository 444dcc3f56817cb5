/*
 * Runnable that opens dialog 2 for one item with no fetched metadata. Dialog 3 is removed and the
 * pending task cleared before the view is scrolled up. Only title and description carry data, and
 * every other field is emptied.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * UI-Thread task that shows the track info dialog without fetched metadata.
 * 
 */
final class Audio166895_ShowTrackInfoTask implements Runnable {
    final Audio166895 owner;
    final AudioItem item;

    Audio166895_ShowTrackInfoTask(Audio166895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.scrollTrackInfoToTop();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Follows all six assignments so the views reflect this item alone.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
