/*
 * IntentService runs onHandleIntent for each queued intent on one worker thread, while
 * onStartCommand runs first on the main thread. That split lets a CANCEL reach a download already
 * running, through the shared volatile cancelled flag. Data goes to a '.part' file that is renamed
 * onto the target only after a complete copy.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. A CANCEL for the running uri stops it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.laguemosijiwaku.bonek.";

    /**
     * Written by the worker thread and read from onStartCommand on the main thread, hence
     * volatile; null while nothing is downloading.
     */
    private volatile String runningUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            // A cancel for a uri that is still queued is ignored here, and its download later runs
            // as usual.
            if (uri != null && uri.equals(runningUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcast(String result, Intent request, String message) {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FROM_URI", request.getStringExtra(PREFIX + "extra.FROM_URI"));
        broadcast.putExtra(PREFIX + "extra.TO_PATH", request.getStringExtra(PREFIX + "extra.TO_PATH"));
        broadcast.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        if (message != null) {
            broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        }
        sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        File target = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // Without OVERWRITE an existing file counts as done, and DOWNLOADED is sent with no
        // network access.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        runningUri = uri;
        // Reset for each download, so a cancel aimed at an earlier download does not stop this
        // one.
        cancelled = false;
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                // Any 4xx or 5xx reply becomes an IOException, which the outer catch reports as
                // ERROR.
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " " + uri);
                }
                ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                String type = connection.getContentType();
                // Only the media type before any ';' is compared, e.g. 'audio/mpeg; charset=x' is
                // checked as 'audio/mpeg'.
                if (refused != null && type != null && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type + " " + uri);
                }
                broadcast("DOWNLOADING", intent, null);
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    // The flag is checked before each read, so a cancel takes effect within one 8
                    // KB buffer; a read of -1 at end of stream ends the copy.
                    for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // The partial file is deleted on cancel. On success the rename publishes the whole
            // file at once, and a failed rename is reported as ERROR.
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", intent, null);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", intent, null);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            part.delete();
            broadcast("ERROR", intent, e.getMessage());
        } finally {
            // Cleared on every path, so later CANCEL intents cannot match a finished download.
            runningUri = null;
        }
    }
}
