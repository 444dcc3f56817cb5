/*
 * Runs File.delete on the first path in doInBackground and hands its boolean to the DeleteListener
 * from onPostExecute. A failed delete and a missing file both report false.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a background thread and answers its listener on the main one.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleteResult(success);
    }
}
