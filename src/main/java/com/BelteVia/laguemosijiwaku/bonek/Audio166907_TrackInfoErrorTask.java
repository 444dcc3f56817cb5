/*
 * Handles a failed track-info lookup on Audio166907: it removes dialog 3, then reports the failure
 * with the unable_to_get_track_info string.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.widget.Toast;

final class Audio166907_TrackInfoErrorTask implements Runnable {
	final Audio166907 audio;

	Audio166907_TrackInfoErrorTask(final Audio166907 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// No dialog is shown on failure, only a long toast.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
