/*
 * Runnable that removes dialog 3 and then shows a long toast, with the owner as Context, when
 * track info cannot be obtained.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.widget.Toast;

/**
 * Shows a notification of unavailable track information.
 * 
 */
final class Audio166895_TrackInfoErrorTask implements Runnable {
    final Audio166895 owner;

    Audio166895_TrackInfoErrorTask(Audio166895 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Toast.makeText needs a thread with a Looper.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
