/*
 * Checks Playlist's index moves under the repeat modes, that shuffling visits every track once,
 * and that same id differs from same items, all on small playlists built from plain names with
 * every track typed "file".
 */
package com.BelteVia.laguemosijiwaku.bonek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(String id, String... files) {
        // The id is passed as both expander arguments, and each name serves as the track's file,
        // title and description.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "file");
        return expander.addTracks(files, files, files, types).build();
    }

    @Test
    public void indexMovesFollowTheRepeatMode() {
        Playlist p = playlist("p", "a", "b", "c");
        // A new playlist has no current track (-1), and the first manual advance moves to 0.
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // With repeat off, advancing from the last track fails and keeps index 2; ALL_TRACKS then
        // wraps 2 to 0, and previous wraps 0 back to 2.
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // Index 7 of a three-track list resets the current index to -1, and getItem(7) gives null.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(null, p.getItem(7));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist p = playlist("p", "a", "b", "c", "d", "e");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle starts from index 3; each advance must land on an index not seen yet, until
        // advance returns false after all 5.
        p.setCurrentIndex(3);
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(seen.add(p.getCurrentIndex()));
        }
        assertEquals(5, seen.size());
        // hasSameOrder holds for two unshuffled playlists whose files differ, so it compares order
        // and not items.
        assertTrue(playlist("q", "a", "b").hasSameOrder(playlist("r", "c", "d")));
    }

    @Test
    public void identityIsTheIdWhileIdenticalIsTheSameItems() {
        Playlist p = playlist("one", "a", "b");
        Playlist sameContent = playlist("two", "a", "b");
        Playlist sameId = playlist("one", "b", "a");
        assertTrue(p.isIdenticalTo(sameContent));
        assertFalse(p.isSamePlaylist(sameContent));
        assertTrue(p.isSamePlaylist(sameId));
        assertFalse(p.isIdenticalTo(sameId));
        assertFalse(p.isSamePlaylist(null));
        // In the reversed playlist "a" is at index 1, so indexOf looks up by file.
        assertEquals(1, sameId.indexOf("a"));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(p.getItem(0), null));
    }
}
