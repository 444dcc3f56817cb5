/*
 * STUB: a stand-in for the podcast host and the stream server, which can't be had here.
 * A small HTTP server, written from what the app calls:
 *   /<file>    the audio files of FOLDER
 *   /feed.xml  an RSS feed with one item (an enclosure) for each of those files
 *   /stream    a live stream that loops the files until the listener leaves
 *   /7.html    the stream server's status line, from its own counters:
 *              current listeners, status, peak, max, unique, bitrate, song title
 * Run: java stubs/MediaServer.java PORT FOLDER. Tests start it in-process with start().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class MediaServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;

    private final HttpServer server;
    private final File folder;
    private int current, peak;
    private final Set<String> unique = new HashSet<>();
    private volatile String songTitle = "";

    private MediaServer(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    /** Starts a server on loopback; port 0 takes a free one. */
    public static MediaServer start(int port, File folder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        MediaServer media = new MediaServer(http, folder);
        http.createContext("/", media::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return media;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private File[] files() {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/feed.xml")) {
                send(exchange, 200, "application/rss+xml", feed(exchange).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                File file = new File(folder, path.substring(1));
                if (path.length() > 1 && file.isFile() && file.getParentFile().equals(folder)) {
                    send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String feed(HttpExchange exchange) {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Stub feed</title><description>Files served by the stub server</description>"
                + "<itunes:author>Stub server</itunes:author><category>Audio</category>"
                + "<itunes:image href=\"" + base + "artwork.png\"/>");
        for (File file : files()) {
            rss.append("<item><title>").append(file.getName()).append("</title><description>")
                    .append(file.length()).append(" bytes</description><enclosure url=\"").append(base)
                    .append(file.getName()).append("\" length=\"").append(file.length())
                    .append("\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    private synchronized String status() {
        // On a stream server, the status field shows whether a source is feeding the stream. This
        // stub sets it to 1 whenever FOLDER holds at least one file.
        int streamStatus = files().length > 0 ? 1 : 0;
        return "<html><body>" + current + "," + streamStatus + "," + peak + "," + MAX_LISTENERS + ","
                + unique.size() + "," + BITRATE + "," + songTitle + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        File[] files = files();
        if (files.length == 0) {
            send(exchange, 404, "text/html", new byte[0]);
            return;
        }
        // Stream servers refuse listeners beyond their maximum. This stub never checks
        // MAX_LISTENERS, so it accepts every listener, and the count reported in /7.html can go
        // past 32.
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; ; i = (i + 1) % files.length) {
                songTitle = files[i].getName();
                // Stream servers pass audio on at the pace the source sends it. This stub writes
                // each whole file as fast as the listener reads, so a client can get far ahead of
                // playback time.
                out.write(Files.readAllBytes(files[i].toPath()));
                out.flush();
            }
        } catch (IOException listenerLeft) {
            // The listener closed the connection
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        MediaServer media = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + media.port() + "/");
    }
}
