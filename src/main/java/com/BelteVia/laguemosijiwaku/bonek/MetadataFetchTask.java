/*
 * Builds the status page address from only the stream url's protocol, host and port, fetches it on
 * the background thread, strips HTML tags and splits the text into seven comma fields. Failures
 * set the error field instead of throwing, and onPostExecute reads it on the main thread to pick
 * onError or onMetadata.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream server's /7.html status line: current listeners, status, peak, max, unique,
 * bitrate and song title. Gives the empty result when there is none.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {
    /** The reply was no status line. */
    static final int ERROR_NO_STATUS_LINE = -1;
    /** The server could not be reached. */
    static final int ERROR_NO_CONNECTION = -3;

    public interface MetadataListener {
        void onMetadata(AudioResult result);

        void onError(String url, int status);
    }

    private final MetadataListener metadataListener;
    private String url;
    /**
     * Zero means success; written in doInBackground and read afterward in onPostExecute.
     */
    private int error;

    public MetadataFetchTask(TaskListener listener) {
        super(listener);
        this.metadataListener = null;
    }

    public MetadataFetchTask(MetadataListener listener) {
        super(null);
        this.metadataListener = listener;
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        url = urls[0];
        String body;
        try {
            URL stream = new URL(url);
            // A url with no explicit port gives -1, which URL resolves to the protocol's default
            // port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                // Error replies are read too, so an error page holding a status line still parses.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                // ISO-8859-1 maps every byte to a character, so decoding cannot fail.
                body = in != null ? new String(in.readAllBytes(), StandardCharsets.ISO_8859_1) : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_NO_CONNECTION;
            return AudioResult.empty();
        }
        // The limit of 7 keeps commas in the title inside the last field, e.g. '5,1,9,100,4,128,A,
        // B' gives the title 'A, B'.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            AudioResult result = new AudioResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6];
            return result;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            error = ERROR_NO_STATUS_LINE;
            return AudioResult.empty();
        }
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        // Calls the superclass hook first, then reports to the MetadataListener only when this
        // task was built with one.
        super.onPostExecute(result);
        if (metadataListener != null) {
            if (error != 0) {
                metadataListener.onError(url, error);
            } else {
                metadataListener.onMetadata(result);
            }
        }
    }
}
