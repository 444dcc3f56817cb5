/*
 * Base for background lookups that produce an AudioResult. Subclasses supply doInBackground, and
 * onPostExecute forwards the result to the listener on the main thread.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.os.AsyncTask;

/**
 * Finds a track's info in the background and hands it to its listener on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, AudioResult> {
    public interface TaskListener {
        void onFinished(AudioResult result);
    }

    private final TaskListener listener;

    protected TrackInfoTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        // A null listener simply drops the result.
        if (listener != null) {
            listener.onFinished(result);
        }
    }
}
