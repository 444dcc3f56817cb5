/*
 * Reports a failed track-info lookup on the outer Audio166901 screen: it removes dialog 3 and
 * shows a long toast instead of the info dialog.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.widget.Toast;

final class Audio166901_TrackInfoErrorTask implements Runnable
{
    final Audio166901 outer;
    
    Audio166901_TrackInfoErrorTask(Audio166901 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
