/*
 * Drives Audio166889_PlaylistManager's intent handling by calling onHandleIntent directly, and
 * checks three paths: expanding the sample playlist against the stub media server and saving it,
 * loading that file first fresh and then stale, and a missing file or an unreachable feed. Results
 * are read through the manager's static current playlist, its stored status from readStatus, and
 * the last intent the application broadcast. Because these values outlive a single call, the tests
 * clear the current playlist before a load so that a leftover value cannot satisfy the assertions.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions, broadcasts and extras are matched by these full strings, so they must agree exactly
     * with the names the manager uses.
     */
    private static final String PREFIX = "com.example.laguemosijiwaku.bonek.";
    private static final String MANAGER = PREFIX + "Audio166889.PlaylistManager.";
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

    /**
     * The Robolectric application's shadow records every broadcast, and its files dir is where the
     * saved playlist file lands.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the expand test starts a server, so this stays null elsewhere, which is why stopServer
     * checks it.
     */
    private MediaServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Each call creates a new service instance; what one call leaves for the next is reached only
     * through the static getters and readStatus.
     */
    private Audio166889_PlaylistManager manager() {
        return Robolectric.buildService(Audio166889_PlaylistManager.class).create().get();
    }

    /**
     * The four extras name parallel array resources, one entry per track, plus the target file and
     * the save flag.
     */
    private Intent expandIntent() {
        Intent intent = new Intent(MANAGER + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio166889_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio166889_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio166889_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio166889_track_types);
        intent.putExtra(EXTRA + "FILENAME", "test_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The expander gets only the application and an id, so the playlist made current here has
        // no tracks; the SAVE test relies on it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "test/playlist";
        Audio166889_PlaylistManager.setCurrentPlaylist(expander.build());
        return intent;
    }

    /**
     * maxAge is in milliseconds; a saved file older than maxAge is expected to come back STALE
     * instead of FRESH.
     */
    private Intent loadIntent(String filename, long maxAge) {
        return new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // On an empty list this is get(-1), which throws, so callers assume at least one broadcast
        // was sent.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void expandSavesAndLoadsTheFeedsItemsFreshThenStale() throws Exception {
        // Port 8765 matches the host in the expected URIs, and the folder serves the bundled
        // assets together with the stub feed.
        server = MediaServer.start(8765, new File("src/main/assets"));
        manager().onHandleIntent(expandIntent());

        Playlist expanded = Audio166889_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.SAVED, Audio166889_PlaylistManager.readStatus(app));
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        // asset, file and stream stay; the podcast is replaced by its one enclosure
        assertEquals(4, expanded.size());
        assertEquals(AudioItem.Type.ASSET, expanded.getItem(0).type);
        assertEquals(AudioItem.Type.STREAM, expanded.getItem(2).type);
        // The feed's enclosure URI points at the stub server and is typed FILE, not STREAM; the
        // feed's author and artwork are copied onto the playlist.
        assertEquals("http://localhost:8765/sample.ogg", expanded.getItem(3).uri);
        assertEquals(AudioItem.Type.FILE, expanded.getItem(3).type);
        assertEquals("Stub server", expanded.author);
        assertEquals("http://localhost:8765/artwork.png", expanded.artwork);

        // With no current playlist, the load assertions can pass only if the playlist really was
        // read back from the file.
        Audio166889_PlaylistManager.setCurrentPlaylist(null);
        manager().onHandleIntent(loadIntent("test_playlist.json", 60000));
        assertEquals(PlaylistStatus.FRESH, Audio166889_PlaylistManager.readStatus(app));
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        Playlist loaded = Audio166889_PlaylistManager.getCurrentPlaylist();
        // Both kinds of identity must hold: the same items in the same order, and the same id.
        assertTrue(loaded.isIdenticalTo(expanded));
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals("Stub server", loaded.author);

        // Sleeping 20 ms makes the 10 ms max age below already expired; the file still exists, so
        // the result is STALE and not NOT_FOUND.
        Thread.sleep(20);
        manager().onHandleIntent(loadIntent("test_playlist.json", 10));
        assertEquals(PlaylistStatus.STALE, Audio166889_PlaylistManager.readStatus(app));
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        // The STATUS extra carries the status name as text.
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aMissingFileIsNotFound() {
        Audio166889_PlaylistManager.setCurrentPlaylist(null);
        // Even with a max age of 0 the missing file decides the result: NOT_FOUND, not STALE.
        manager().onHandleIntent(loadIntent("missing.json", 0));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio166889_PlaylistManager.readStatus(app));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio166889_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aFeedThatFailsEndsInErrorExpandingAndLeavesTheSavedFile() throws Exception {
        // expandIntent also makes an empty playlist current, which SAVE writes
        Intent expand = expandIntent();
        // SAVE writes the empty current playlist, which gives the test a file whose bytes it can
        // compare after the failed expand.
        manager().onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", "test_playlist.json"));
        File saved = new File(app.getFilesDir(), "test_playlist.json");
        byte[] before = Files.readAllBytes(saved.toPath());

        // No server runs, so the feed can't be read
        manager().onHandleIntent(expand);
        // With no server the feed read fails: the status becomes ERROR_EXPANDING, no
        // PLAYLIST_EXPANDED broadcast is ever sent, and ERROR comes last.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio166889_PlaylistManager.readStatus(app));
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertNotEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", sent.getAction());
        }
        assertEquals(MANAGER + "broadcast.ERROR", lastBroadcast().getAction());
        // The file must match byte for byte, so a failed expand does not save even when
        // SAVE_AFTER_EXPANDING is set.
        assertArrayEquals(before, Files.readAllBytes(saved.toPath()));
    }
}
