/*
 * MetadataFetchTask listener bound to one item. Metadata, including an empty result, goes to the
 * screen's showTrackInfo with that item, and onError never opens or closes a dialog.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Forwards a track info lookup for the captured item to the activity.
 */
final class Audio166889_TrackInfoMetadataListener implements MetadataFetchTask.MetadataListener {
	final Audio166889 audio;
	final AudioItem item;

	Audio166889_TrackInfoMetadataListener(Audio166889 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(AudioResult audioResult) {
		audio.showTrackInfo(item, audioResult);
	}

	@Override
	public final void onError(String errorHtml, int responseCode) {
		// Only codes -3 and -1 keep the error HTML. Every other error code is dropped without
		// effect.
		switch (responseCode) {
		case -3:
		case -1:
			audio.lastErrorHtml = errorHtml;
			break;
		default:
			break;
		}
	}
}
