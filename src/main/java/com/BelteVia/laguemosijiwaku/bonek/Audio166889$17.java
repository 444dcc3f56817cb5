package com.BelteVia.laguemosijiwaku.bonek;

final class Audio166889$17 implements TrackInfoCallback {
	final Audio166889 this$0;
	final AudioItem val$escapedItem;

	Audio166889$17(Audio166889 audio166889, AudioItem audioitem) {
		this$0 = audio166889;
		val$escapedItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.hideTrackInfoProgress();
		this$0.trackInfoTitle = val$escapedItem.title;
		// A null result still opens the dialog, with the title and description from the item and
		// blank artist, album and year.
		if (result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$escapedItem.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfoDialog();
		this$0.showDialog(2);
	}
}
