package com.BelteVia.laguemosijiwaku.bonek;

import android.widget.Toast;

final class Audio166889$19 implements Runnable {
	final Audio166889 this$0;

	Audio166889$19(Audio166889 audio166889) {
		this$0 = audio166889;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of opening dialog 2.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
