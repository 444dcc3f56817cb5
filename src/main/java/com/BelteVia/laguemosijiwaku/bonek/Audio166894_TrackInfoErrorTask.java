/*
 * Runnable for a failed track info request: it removes dialog 3 and shows a long toast, using the
 * owner as Context.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.widget.Toast;

final class Audio166894_TrackInfoErrorTask implements Runnable {
    final Audio166894 audio;

    Audio166894_TrackInfoErrorTask(Audio166894 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then a long toast reports that track info is unavailable.
        this.audio.removeDialog(3);
        // Toast.makeText must run on a thread with a Looper, so this task has to be posted to one.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
