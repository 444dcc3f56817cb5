/*
 * Opens the outer Audio166907 screen's track-info dialog for an item that has no looked-up tags.
 * Dialog 3 is removed and the pending task is cleared. Artist, album, year and shoutcast text are
 * then blanked, so dialog 2 shows only the item's own title and description.
 */
package com.BelteVia.laguemosijiwaku.bonek;

final class Audio166907_ShowTrackInfoTask implements Runnable {
	final Audio166907 audio;
	final AudioItem item;

	Audio166907_ShowTrackInfoTask(final Audio166907 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		
		this.audio.clearTrackInfoTask();
		
		// Unlike the TrackInfoCallback path, scrollTrackInfoToTop() runs here before the fields are
		// filled. Only the title and description come from the item.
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
