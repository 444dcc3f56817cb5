/*
 * Keeps tracks in insertion order plus a separate play-order list of indexes into them. previous
 * and advance walk that list only in SHUFFLE mode and otherwise walk the indexes in order, so the
 * current index always names a track position, never a play-order position. PlaylistExpander
 * builds a Playlist from resource arrays and fetches podcast RSS feeds over HTTP on whatever
 * thread calls build. PlaylistFile persists a playlist as JSON, including its shuffle order and
 * current index. Both helpers expose volatile state so another thread can poll progress or cancel.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a shuffle order and a repeat mode.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum AutoPlayMode {AUTOMATIC}

    public enum AdvanceReason {MANUAL}

    public String id = "";
    public String name = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String folder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String author;
    public String description;
    public String category;
    public String artwork;

    private final List<AudioItem> items = new ArrayList<>();
    /** The play order, as indexes into items; the identity unless shuffled. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex folds any out-of-range value to -1.
     */
    private int currentIndex = -1;

    /**
     * The new item's index is also appended to the play order, so order stays a permutation of
     * 0..size-1; after a shuffle, added tracks go to the end of the shuffled order.
     */
    void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // E.g. 5 on a three-track list becomes -1, clearing the current track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // With no current track this is false, even for index -1.
        return currentIndex != -1 && index == currentIndex;
    }

    /**
     * Matches by AudioItem.isSameAs and returns the first hit, so a duplicated track resolves to
     * its earliest position.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        // Gives the empty string rather than null for a bad index.
        return isValidIndex(index) ? items.get(index).uri : "";
    }

    /**
     * In SEQUENTIAL mode a fresh 0..size-1 list is built on each call, so the stored shuffle order
     * survives a mode switch and is reused when SHUFFLE returns.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Moves back one track in play order; from the first track, ALL_TRACKS wraps to the last.
     * @return false when there is no track to move to
     */
    public boolean previous() {
        List<Integer> playOrder = playOrder();
        // With no current track indexOf gives -1, making position -2. E.g. order [2,0,1] with
        // current track 0 gives position 0, which moves to track 2.
        int position = playOrder.indexOf(currentIndex) - 1;
        // Wrapping needs a current track; with none, position stays negative and the branch below
        // picks the first track instead.
        if (position < 0 && currentIndex != -1 && repeatMode == RepeatMode.ALL_TRACKS) {
            position = playOrder.size() - 1;
        }
        if (position < 0) {
            // From no current track, previous starts at the head of the play order rather than
            // failing.
            if (currentIndex == -1 && !playOrder.isEmpty()) {
                currentIndex = playOrder.get(0);
                return true;
            }
            return false;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * Moves on one track in play order; past the last track, ALL_TRACKS wraps to the first.
     * @return false at the end of the list, where the current index stays
     */
    public boolean advance(AdvanceReason reason) {
        List<Integer> playOrder = playOrder();
        // With no current track indexOf gives -1, so position 0 starts at the head of the play
        // order. E.g. three tracks with the current one at play position 2 give 3, which wraps to
        // 0 only under ALL_TRACKS.
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= playOrder.size() && repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        }
        // An empty list lands here even under ALL_TRACKS, because position 0 is still past the
        // end.
        if (position >= playOrder.size()) {
            return false;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track, if there is one.
     */
    public void shuffle() {
        // Shuffles the stored order in place; playOrder hands out this same list in SHUFFLE mode.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf makes this remove the value rather than the element at that
            // position, e.g. track 3 wherever it sits.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so equal ids with different tracks still count as the same playlist;
        // a null id never matches.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Playlist other) {
        // Compares items one by one with isSameAs in stored order; play order and current index
        // are ignored.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the stored order lists element by element, even when shuffleMode is SEQUENTIAL
        // and that order is not the one being played.
        return other != null && order.equals(other.order);
    }

    /**
     * True when any track of the resource arrays is a podcast feed, which has to be expanded.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] files = res.getStringArray(filesRes);
        String[] types = res.getStringArray(typesRes);
        // Stops at the shorter array, so extra types or untyped files are not checked.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before two playlists are compared; a playlist keeps no state that needs settling
     * first.
     */
    public static void verify() {
    }

    /**
     * Builds a playlist from a screen's parallel track arrays, replacing each podcast feed by its
     * items.
     */
    public static class PlaylistExpander {
        private enum State {PENDING, RUNNING, DONE}

        public String id = "";
        public String name = "";
        public AutoPlayMode autoPlayMode = AutoPlayMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String author;
        public String description;
        public String category;
        public String artwork;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so a thread polling isPending or isRunning, or calling cancel, sees changes
         * made by the thread running build.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        /**
         * This constructor ignores the context and leaves id and name empty.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Missing titles, descriptions and types default to empty strings, so shorter arrays
            // never throw; the files array alone sets the track count.
            for (int i = 0; i < files.length; i++) {
                AudioItem item = new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        AudioItem.Type.parse(i < types.length ? types[i] : ""));
                item.description = i < descriptions.length ? descriptions[i] : "";
                tracks.add(item);
            }
            return this;
        }

        public Playlist build() {
            // Feed reading happens synchronously inside build; state moves from PENDING through
            // RUNNING to DONE around it.
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            for (AudioItem track : tracks) {
                // A cancel stops expansion between tracks and still returns the partly filled
                // playlist rather than null.
                if (cancelled) {
                    break;
                }
                if (track.type == AudioItem.Type.PODCAST) {
                    // One unreadable feed discards everything built so far, and build returns
                    // null.
                    if (!readFeed(track.uri, playlist)) {
                        state = State.DONE;
                        return null;
                    }
                } else {
                    // Non-podcast tracks are added as given, keeping their place relative to the
                    // expanded feed items.
                    playlist.add(track);
                }
            }
            state = State.DONE;
            return playlist;
        }

        /**
         * Adds the enclosures of an RSS feed as file tracks and takes on the channel's metadata. A
         * feed that can't be read or parsed gives false, and the expansion fails.
         */
        private boolean readFeed(String url, Playlist playlist) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take the encoding from the XML declaration.
                    parser.setInput(in, null);
                    AudioItem item = null;
                    boolean inImage = false;
                    // cancelled is checked on every event, so a cancel mid-feed keeps the items
                    // read so far and still returns true.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        String tag = parser.getName();
                        if (event == XmlPullParser.END_TAG) {
                            // Items whose uri is still empty, e.g. with no enclosure tag, are not
                            // added.
                            if ("item".equals(tag) && item != null) {
                                if (item.uri.length() > 0) {
                                    playlist.add(item);
                                }
                                item = null;
                            } else if ("image".equals(tag)) {
                                inImage = false;
                            }
                        } else if (event == XmlPullParser.START_TAG) {
                            if ("item".equals(tag)) {
                                // An open item switches the later branches from channel fields to
                                // item fields until its end tag.
                                item = new AudioItem("", "", AudioItem.Type.FILE);
                            } else if ("enclosure".equals(tag) && item != null) {
                                item.uri = parser.getAttributeValue(null, "url");
                            } else if (tag.endsWith("image") && parser.getAttributeValue(null, "href") != null) {
                                if (item == null) {
                                    playlist.artwork = parser.getAttributeValue(null, "href");
                                }
                            } else if ("image".equals(tag)) {
                                inImage = true;
                            } else if ("url".equals(tag) && inImage) {
                                playlist.artwork = parser.nextText();
                            } else if ("title".equals(tag) && item != null) {
                                item.title = parser.nextText();
                            } else if ("description".equals(tag)) {
                                if (item != null) {
                                    item.description = parser.nextText();
                                } else {
                                    playlist.description = parser.nextText();
                                }
                            } else if (("author".equals(tag) || "itunes:author".equals(tag)) && item == null) {
                                playlist.author = parser.nextText();
                            } else if ("category".equals(tag) && item == null) {
                                playlist.category = parser.nextText();
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                return true;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return false;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Only sets the flag; build and readFeed notice it at their next check.
         */
        public synchronized void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves and loads a playlist as JSON in the app's files directory, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum PlaylistLoaderState {PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED}

        /**
         * Volatile because load checks it in its read loop, so setting it to CANCELLED from
         * another thread stops a load in progress.
         */
        public volatile PlaylistLoaderState state = PlaylistLoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = PlaylistLoaderState.LOADING;
            File file = new File(context.getFilesDir(), filename);
            try (InputStream in = new FileInputStream(file)) {
                // Sizes the buffer from the current file length and reads until it is full or the
                // stream ends early, keeping only the bytes actually read.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length && state != PlaylistLoaderState.CANCELLED) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                // A cancelled load returns without throwing, leaves playlist and timestamp
                // unchanged, and keeps the state CANCELLED.
                if (state == PlaylistLoaderState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
                // A file without a timestamp fails the load, since getLong throws JSONException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = PlaylistLoaderState.DONE;
            } catch (FileNotFoundException e) {
                state = PlaylistLoaderState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistLoaderState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = PlaylistLoaderState.SAVING;
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                // The timestamp is taken as saving starts and written into the same JSON object.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = PlaylistLoaderState.DONE;
            } catch (JSONException | IOException e) {
                state = PlaylistLoaderState.FAILED;
                // IO errors are rethrown as they are; JSON errors are wrapped in an IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public Playlist toPlaylist(Context context) {
            // Returns the loaded or given playlist, which is null before a successful load on an
            // object built with no playlist.
            return playlist;
        }

        public boolean hasFailed() {
            return state == PlaylistLoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoaderState.LOADING || state == PlaylistLoaderState.SAVING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null author, folder and the
            // like are absent and load back as null through optString's fallback.
            json.put("id", p.id).put("name", p.name).put("folder", p.folder)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("author", p.author).put("description", p.description)
                    .put("category", p.category).put("artwork", p.artwork)
                    .put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("type", item.type.name()).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("description", item.description));
            }
            // The order is saved too, so a shuffled sequence survives a save and load.
            return json.put("items", items).put("order", new JSONArray(p.order));
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.getString("id");
            p.name = json.optString("name");
            // optString with a null fallback keeps absent keys null rather than the empty string
            // it gives otherwise.
            p.folder = json.optString("folder", null);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.author = json.optString("author", null);
            p.description = json.optString("description", null);
            p.category = json.optString("category", null);
            p.artwork = json.optString("artwork", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                // uri, title and type are required; a missing one fails the load with
                // JSONException.
                AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"), AudioItem.Type.valueOf(o.getString("type")));
                // Missing artist, album, year and description load as empty strings, not null.
                item.artist = o.optString("artist");
                item.album = o.optString("album");
                item.year = o.optString("year");
                item.description = o.optString("description");
                p.items.add(item);
            }
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                p.order.add(order.getInt(i));
            }
            // Runs after the items are added, so a saved index still inside the list is kept and
            // any other value becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
