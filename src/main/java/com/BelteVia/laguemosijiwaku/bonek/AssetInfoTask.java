/*
 * Reads the tags of a bundled track on the TrackInfoTask background thread. The descriptor's start
 * offset and length limit the retriever to that one asset within the packaged file. Any runtime
 * failure gives AudioResult.empty(), and the retriever is released on every path.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled track's tags.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return FallbackTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return AudioResult.empty();
        } finally {
            FallbackTrackInfoTask.release(retriever);
        }
    }
}
