/*
 * Checks MetadataFetchTask against three cases: the stub MediaServer's stream endpoint, a JDK
 * HttpServer that returns a plain HTML page, and a port with nothing listening. The shared reply
 * array records what the listener heard. Index 0 holds the result; for an error, index 1 holds the
 * url and index 2 the status code.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
    private final Object[] reply = new Object[3];

    /** Fetches a stream's status, and gives what the listener was told: result, or url and error. */
    private Object[] fetch(String streamUrl) throws Exception {
        new MetadataFetchTask(new MetadataFetchTask.MetadataListener() {
            @Override
            public void onMetadata(AudioResult result) {
                reply[0] = result;
            }

            @Override
            public void onError(String url, int status) {
                reply[1] = url;
                reply[2] = status;
            }
        }).execute(streamUrl);
        // The task finishes on another thread, so the test polls until either callback has filled
        // its slot.
        ScreenHost.waitFor(() -> reply[0] != null || reply[1] != null);
        return reply;
    }

    @Test
    public void readsTheStatusLineOfTheStreamsServer() throws Exception {
        MediaServer server = MediaServer.start(0, new File("src/main/assets"));
        try {
            AudioResult result = (AudioResult) fetch("http://localhost:" + server.port() + "/stream")[0];
            // The stub stream reports status 1, 32 max listeners and bitrate 128, with an empty
            // song title.
            assertEquals(1, result.streamStatus);
            assertEquals(32, result.maxListeners);
            assertEquals(128, result.bitrate);
            assertEquals("", result.getSongTitle());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aReplyWithNoStatusLineIsErrorMinusOne() throws Exception {
        // Port 0 on the loopback address lets the system choose the port, and backlog 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Stream is down</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/live";
            assertEquals(url, fetch(url)[1]);
            // A 200 reply whose body lacks the status line is reported through onError with -1.
            assertEquals(-1, reply[2]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noConnectionIsErrorMinusThreeAndTheEmptyResult() throws Exception {
        int port;
        // Borrows a free port and releases it, leaving a port with nothing listening.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://localhost:" + port + "/stream";
        assertEquals(-3, fetch(url)[2]);
        AudioResult[] result = new AudioResult[1];
        // A single-argument lambda listener gets, for the failed connection, the very instance
        // that AudioResult.empty() returns; the check compares by identity.
        new MetadataFetchTask(r -> result[0] = r).execute(url);
        ScreenHost.waitFor(() -> result[0] != null);
        assertSame(AudioResult.empty(), result[0]);
    }
}
