/*
 * Fills Audio166907's track-info fields once a track's tags are looked up, then opens dialog 2.
 * Unlike Audio166907_ShowTrackInfoTask, it takes artist, album and year from the TrackInfo when
 * one is given. It also scrolls to the top only after refreshTrackInfoViews, right before the
 * dialog opens.
 */
package com.BelteVia.laguemosijiwaku.bonek;

final class Audio166907_TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio166907 audio;
	final AudioItem item;

	Audio166907_TrackInfoReadyCallback(final Audio166907 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 goes before any field changes, so it is never left up beside dialog 2.
		this.audio.removeDialog(3);
		
		// All fields are set before refreshTrackInfoViews() so it sees complete values. A null trackInfo
		// still shows the dialog, with empty artist, album and year.
		this.audio.clearTrackInfoTask();
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		
		// No shoutcast text for plain tracks.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.refreshTrackInfoViews();

		// The flag is raised before showDialog(2), so it already reads true while the dialog is
		// being created.
		this.audio.showingTrackInfo = true;
		
		this.audio.scrollTrackInfoToTop();		
		
		this.audio.showDialog(2);
	}
}
