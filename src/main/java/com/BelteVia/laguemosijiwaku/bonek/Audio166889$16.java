package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Forwards a track info lookup for the captured item to the activity.
 */
final class Audio166889$16 implements MetadataFetchTask.MetadataListener {
	final Audio166889 this$0;
	final AudioItem val$escapedItem;

	Audio166889$16(Audio166889 audio166889, AudioItem audioitem) {
		this$0 = audio166889;
		val$escapedItem = audioitem;
	}

	@Override
	public final void onMetadata(AudioResult audioResult) {
		this$0.showTrackInfo(val$escapedItem, audioResult);
	}

	@Override
	public final void onError(String errorHtml, int responseCode) {
		// Only codes -3 and -1 keep the error HTML. Every other error code is dropped without
		// effect.
		switch (responseCode) {
		case -3:
		case -1:
			this$0.lastErrorHtml = errorHtml;
			break;
		default:
			break;
		}
	}
}
