/*
 * Hands the outcome of a metadata fetch to Audio166907. A result reaches showTrackInfo along with
 * the AudioItem captured at construction, so the screen knows which track it belongs to. An error
 * shows nothing from here.
 */
package com.BelteVia.laguemosijiwaku.bonek;

final class Audio166907_TrackInfoMetadataListener implements MetadataFetchTask.MetadataListener {
	final Audio166907 audio;
	final AudioItem item;

	Audio166907_TrackInfoMetadataListener(final Audio166907 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(AudioResult data) {
		this.audio.showTrackInfo(this.item, data);
	}

	@Override
	public final void onError(String message, int err) {
		// Only codes -3 and -1 keep the message as lastBadHtml; all other codes are ignored.
		switch (err) {
			case -3:
			case -1:
				this.audio.lastBadHtml = message;
				break;
		}
	}
}
