/*
 * Runnable that reports a failed track info request by removing dialog 3 and showing a long toast
 * from a string resource.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.widget.Toast;

final class Audio166897_TrackInfoErrorTask implements Runnable
{
	final Audio166897 owner;

    Audio166897_TrackInfoErrorTask(Audio166897 owner)
    {
    	this.owner = owner;
    }

	/**
	 * Removes dialog 3 and reports in a long toast that track info could not be obtained.
	 */
	public final void run()
	{			
    	owner.removeDialog(3);

    	// The owner serves as the toast's Context, and Toast.makeText needs a thread with a
    	// Looper.
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
