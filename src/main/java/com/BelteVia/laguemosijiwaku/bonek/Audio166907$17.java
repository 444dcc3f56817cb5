package com.BelteVia.laguemosijiwaku.bonek;

final class Audio166907$17 implements TrackInfoCallback {
	final Audio166907 audio;
	final AudioItem item;

	Audio166907$17(final Audio166907 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		
		// All fields are set before setTrackInfo() so it sees complete values. A null trackInfo
		// still shows the dialog, with empty artist, album and year.
		this.audio.freePreviousTrackInfo();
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

		this.audio.setTrackInfo();

		this.audio.showingTrackInfo = true;
		
		this.audio.setTrackInfoType();		
		
		this.audio.showDialog(2);
	}
}
