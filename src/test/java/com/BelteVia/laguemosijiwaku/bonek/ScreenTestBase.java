/*
 * A subclass names one screen class and inherits every test here. Before each test a new temporary
 * folder with only sample.ogg is served and the screen is started, so the feed's episodes follow
 * whatever that folder holds. Each helper performs one UI action and then calls host.runServices,
 * so the services it starts have finished before the assertions read the service, the preferences
 * or the list.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * What a player screen does, each through the screen as Robolectric builds it, with its
 * services run by ScreenHost and the stub media server serving a copy of the sample tracks.
 */
public abstract class ScreenTestBase<T extends Activity> {
    /**
     * Here the prefix names the shared preferences file where the screens save the shuffle and
     * repeat modes.
     */
    static final String PREFIX = "com.example.laguemosijiwaku.bonek.";
    // The context menu's groups, as the screens number them
    static final int GROUP_RINGTONE = 1;
    static final int GROUP_SHARE = 4;
    static final int GROUP_TRACK_INFO = 6;

    final ScreenHost host = new ScreenHost();
    /**
     * Files copied into this folder show up as feed episodes; the refresh test adds one.
     */
    File served;
    T screen;

    abstract Class<T> screenClass();

    @Before
    public void startScreen() throws Exception {
        // A temporary copy lets a test add files to the served folder without touching the assets.
        served = Files.createTempDirectory("served").toFile();
        Files.copy(new File("src/main/assets/sample.ogg").toPath(), new File(served, "sample.ogg").toPath());
        host.startServer(served);
        screen = host.start(screenClass()).get();
    }

    @After
    public void stopServer() {
        host.stop();
    }

    RecyclerView list() {
        return ScreenHost.list(screen);
    }

    void click(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        host.runServices();
    }

    void tapRow(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.runServices();
    }

    boolean contextItem(int group, int position) throws Exception {
        // The item id carries the row position and the group picks the action; the result reports
        // whether the screen handled it.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        boolean handled = screen.onContextItemSelected(item);
        host.runServices();
        return handled;
    }

    /** Picks an item of the options menu that the screen builds. */
    void menuItem(int id) throws Exception {
        // The menu is built anew on each call, and the assertion fails early if the screen does
        // not offer the item.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(id));
        screen.onOptionsItemSelected(menu.findItem(id));
        host.runServices();
    }

    SharedPreferences settings() {
        return screen.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void listShowsTheSamplePlaylistExpanded() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        // Asset, file, stream and the podcast's single episode make four rows.
        assertEquals(4, adapter.getItemCount());
        assertEquals(AudioItem.Type.ASSET, adapter.getItem(0).type);
        assertEquals(ScreenHost.SERVER + "stream", adapter.getItem(2).uri);
        // The podcast is replaced by the feed's one episode
        assertEquals(ScreenHost.SERVER + "sample.ogg", adapter.getItem(3).uri);
        View row = list().findViewHolderForAdapterPosition(1).itemView;
        assertEquals(adapter.getItem(1).title, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // A long press raises the screen's context menu for the row
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        assertEquals(adapter.getItem(1).title, menu.getHeaderTitle().toString());
        assertNotNull(menu.findItem(1));
        // The track info item comes first in the row's context menu.
        assertEquals(GROUP_TRACK_INFO, menu.getItem(0).getGroupId());
    }

    @Test
    public void tappingARowPlaysItAndShowsPause() throws Exception {
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseNextPreviousAndStop() throws Exception {
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next from the paused state moves to row 1 and plays it.
        click(R.id.next);
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        click(R.id.prev);
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
        menuItem(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    }

    @Test
    public void shuffleAndRepeatTogglesAndMenuItemsAreSaved() throws Exception {
        // From the starting modes, one tap of the shuffle indicator sets SHUFFLE and one tap of
        // the repeat indicator sets ONE_TRACK; the values are stored as mode names.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", settings().getString("PLAYLIST_MODE", null));
        menuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", settings().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", settings().getString("REPEAT_MODE", null));
        menuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", settings().getString("REPEAT_MODE", null));
        // Tapping a row afterwards checks that the service picks up the saved repeat mode.
        tapRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    }

    /** Asks for a row's track info, and gives the text of a view of the dialog once it holds the expected text. */
    private String trackInfo(int position, int viewId, String expected) throws Exception {
        contextItem(GROUP_TRACK_INFO, position);
        // The dialog fills its fields in the background, so this polls until the expected text
        // appears.
        ScreenHost.waitFor(() -> trackInfoText(viewId).contains(expected));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return trackInfoText(viewId);
    }

    private static String trackInfoText(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog != null ? dialog.findViewById(viewId) : null;
        // Returning "" while no dialog or view exists lets the polling go on instead of throwing.
        return view != null ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoReadsTheAssetsTags() throws Exception {
        // The title and artist come from the metadata the ScreenHost constructor registers.
        assertTrue(trackInfo(0, R.id.title_text, "Bonek sample").contains("Bonek sample"));
        assertEquals("Bonek", trackInfoText(R.id.artist_text));
    }

    // Robolectric prepares a managed dialog only when it creates it, so each track info test shows one
    @Test
    public void trackInfoReadsTheStreamsStatus() throws Exception {
        String online = screen.getString(R.string.metadata_status_online);
        // Row 2 is the stream, whose status the stub server answers with online and a 128 bitrate.
        String stream = trackInfo(2, R.id.shoutcast_text, online);
        assertTrue(stream, stream.contains(online));
        assertTrue(stream, stream.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setAsRingtoneWithPermissionAndRefused() throws Exception {
        // Mounted external storage and the write-settings permission must both hold before the
        // ringtone is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(Settings.System.canWrite(screen));
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(GROUP_RINGTONE, 0);
        // The track is copied under its own file name into the public ringtones folder, and the
        // default ringtone URI points at that copy.
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "sample.ogg");
        assertTrue(ringtone.exists());
        assertEquals(Uri.fromFile(ringtone),
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // With the permission denied, the refusal comes through onRequestPermissionsResult with
        // GROUP_RINGTONE as the request code, and afterwards no service is left queued.
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(GROUP_RINGTONE, 1);
        screen.onRequestPermissionsResult(GROUP_RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        host.runServices();
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());
    }

    @Test
    public void shareATrackAndWhatIsPlaying() throws Exception {
        // Sharing row 1 is expected to put the served sample's URL into the text.
        contextItem(GROUP_SHARE, 1);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertNotNull(shared);
        assertTrue(sharedText(shared).contains(ScreenHost.SERVER + "sample.ogg"));

        tapRow(2);
        menuItem(R.id.share);
        String text = sharedText(shadowOf(screen).getNextStartedActivity());
        // Sharing what plays formats listening_to with the stream's title and ends with the stream
        // URL.
        assertTrue(text, text.startsWith(screen.getString(R.string.listening_to, "Live stream")));
        assertTrue(text, text.endsWith(ScreenHost.SERVER + "stream"));
    }

    static String sharedText(Intent intent) {
        // A chooser intent wraps the real send intent in EXTRA_INTENT, so that one is unwrapped
        // before the text is read.
        Intent send = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        // A second file in the served folder gives the feed two episodes, so refreshing yields 5
        // rows with the new one last, at index 4.
        Files.copy(new File(served, "sample.ogg").toPath(), new File(served, "second.ogg").toPath(), StandardCopyOption.REPLACE_EXISTING);
        menuItem(R.id.refresh);
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        assertEquals(5, adapter.getItemCount());
        assertEquals(ScreenHost.SERVER + "second.ogg", adapter.getItem(4).uri);
    }

    @Test
    public void refreshWithTheFeedsHostDownKeepsTheRows() throws Exception {
        // With the server stopped the feed cannot be read, and the four rows from the first
        // expansion must stay.
        host.stop();
        menuItem(R.id.refresh);
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        assertEquals(4, adapter.getItemCount());
        assertEquals(ScreenHost.SERVER + "sample.ogg", adapter.getItem(3).uri);
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        // Nothing has played yet, so the screen only shows the no_current_track toast.
        menuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
