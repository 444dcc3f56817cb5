/*
 * Runnable that ends a failed track info lookup on an Audio166889 screen without showing any info.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.widget.Toast;

final class Audio166889_TrackInfoErrorTask implements Runnable {
	final Audio166889 audio;

	Audio166889_TrackInfoErrorTask(Audio166889 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of opening dialog 2.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
