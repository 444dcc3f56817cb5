/*
 * TrackInfoCallback bound to one item on an Audio166889 screen. When the lookup finishes, it
 * clears the pending task, copies artist, album and year from the result, blanks the stream field,
 * refreshes the views and shows dialog id 2. Title and description always come from the captured
 * item, not from the result.
 */
package com.BelteVia.laguemosijiwaku.bonek;

final class Audio166889_TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio166889 audio;
	final AudioItem item;

	Audio166889_TrackInfoReadyCallback(Audio166889 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the title and description from the item and
		// blank artist, album and year.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.scrollTrackInfoToTop();
		audio.showDialog(2);
	}
}
