/*
 * Tests AudioService and SoundboardService under Robolectric, with ShadowMediaPlayer media info
 * registered for each URL. Setup loads the three URLs as a playlist titled A, B and C. Every
 * command goes through onStartCommand and is followed by idling the main looper, so the player's
 * prepare and state callbacks have run before the assertions. Broadcasts are looked up by action,
 * newest first.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.example.laguemosijiwaku.bonek.";
    private static final String[] URLS = {"http://localhost/a.ogg", "http://localhost/b.ogg", "http://localhost/c.ogg"};

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        for (String url : URLS) {
            // MediaInfo(5000, 0) gives each URL a duration of 5000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(new Playlist.PlaylistExpander("p", "p")
                .addTracks(URLS, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"})
                .build());
    }

    private void send(AudioService target, String action, Integer index) {
        Intent intent = new Intent(action);
        if (index != null) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        target.onStartCommand(intent, 0, 1);
        // Idling runs the asynchronous prepare and the callbacks it triggers, so state has settled
        // when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the end so the latest broadcast with that action wins; returns null when
        // none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals(PREFIX + action)) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void playingATrackBroadcastsPlayingAndShowsTheNotification() {
        send(service, service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Playing", lastBroadcast("broadcast.STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"));
        assertEquals("B", lastBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(lastBroadcast("broadcast.TRACK_CHANGED"));
        assertEquals(5000, service.getDuration());
        // Playing takes audio focus; the next test checks that pausing gives it up.
        assertEquals(AudioService.AudioStatus.HaveFocus, service.audioStatus);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void pauseSkipAndRewindFollowTheRepeatModeAtTheEndOfTheList() {
        send(service, service.getPlayAction(), 2);
        send(service, service.getPauseAction(), null);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(AudioService.AudioStatus.NoFocus, service.audioStatus);
        send(service, service.getSkipAction(), null);
        // With repeat off, skipping from the last track (index 2) leaves both the index and the
        // paused state unchanged.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the skip wraps from C to A and starts playing, and rewind then wraps
        // back from A to C.
        send(service, service.getSkipAction(), null);
        assertEquals("A", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        send(service, service.getRewindAction(), null);
        assertEquals("C", service.getCurrentItem().title);

        // A track that completes at the end of the list stops without repeat, and plays again with ONE_TRACK
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // onCompletion is called directly with the service's own MediaPlayer, as the player would
        // call it when a track ends.
        service.onCompletion(service.player.mediaPlayer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        service.onCompletion(service.player.mediaPlayer);
        // Stopped is asserted without idling, so the stop is expected to happen within
        // onCompletion itself.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void anErrorIsReportedWithItsMessage() {
        // addException makes setting this data source throw, so playing index 0 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("unreachable"));
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play A", lastBroadcast("broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // After the failure, startIndex is 1, one past the failed track.
        assertEquals(1, service.startIndex);
    }

    @Test
    public void soundboardPlaysAUrlRestartsItFromZeroAndStops() {
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        String action = "com.BelteVia.laguemosijiwaku.bonek.soundboard.action.";
        // The soundboard takes the URL as the intent's data, under its own action namespace rather
        // than the playlist service's prefix.
        soundboard.onStartCommand(new Intent(action + "URL", Uri.parse(URLS[1])), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Playing, soundboard.getState());
        assertEquals(URLS[1] + " (Playing)", soundboard.getNowPlayingText());

        soundboard.player.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, soundboard.getPosition());
        // Play on a track that is already playing restarts it at 0 instead of resuming at 3000.
        send(soundboard, soundboard.getPlayAction(), null);
        assertEquals(0, soundboard.getPosition());
        assertEquals(AudioService.PlaybackState.Playing, soundboard.getState());

        send(soundboard, soundboard.getStopAction(), null);
        assertEquals(AudioService.PlaybackState.Stopped, soundboard.getState());
    }
}
