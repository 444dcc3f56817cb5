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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
