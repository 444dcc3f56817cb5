package com.BelteVia.laguemosijiwaku.bonek;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons wired in onCreate, and as both the item click
 * and the context menu listener of the PlaylistAdapter it creates in refreshPlaylistAdapter, so
 * row taps arrive in onItemClick and row menus in onCreateContextMenu.
 */
public class Audio166901 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Preferences
    public static final String PREFS_NAME  = "com.example.laguemosijiwaku.bonek.AudioActivity";
    /**
     * The stored value is a Playlist.ShuffleMode constant name; setPlaylistMode writes it and
     * readShuffleMode parses it with valueOf, so renaming an enum constant makes a previously
     * saved value unreadable.
     */
    public static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Request code for the system write-settings screen opened by writeSettingsListener and
     * matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Constants for context menu items
    private static final int CM_TRACK_INFO = 6;
    /**
     * Context menu group ids: onContextItemSelected reads the group id to pick the action and the
     * item id as the playlist index. Groups 1 to 4 (ringtone, notification, alarm, share) and
     * CM_TRACK_INFO use the values 1 to 4 and 6, so these ids must stay clear of them.
     */
    public static final int CM_DOWNLOAD_AND_PLAY = 11;
    public static final int CM_DOWNLOAD = 12;
    public static final int CM_CANCEL_DOWNLOAD = 13;
    public static final int CM_PLAY = 14;
    public static final int CM_STREAM_AND_PLAY = 15;
    public static final int CM_PAUSE_STREAM = 16;
    public static final int CM_STOP_STREAM = 17;
    public static final int CM_RESET_STREAM = 18;
    public static final int CM_DELETE_CACHED = 19;

    // The dialog where we show info about the selected track
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id of the indeterminate progress dialog shown while track info loads;
     * preparing it in onPrepareDialog is what starts the background task, and removeDialog
     * discards it so each showing is created and prepared again.
     */
    private static final int DIALOG_WAIT = 3;

    // Playlist
    private Playlist playlist = null;

    private static boolean sFlagEnabled = true;

    // Cache state loader
    private CacheStateTracker cacheStateTracker;

    // Label resource used when there is nothing else to share
    int appLabelId = -1;
    // Ringtone request type and track index, remembered while the permissions are requested
    private int pendingType = -1;
    /**
     * -1 in either field means nothing is pending. The pair outlives the confirmation dialog, the
     * settings screen and the permission prompt; onActivityResult resumes only when both are set,
     * and each cancel or completion path resets both.
     */
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Views found lazily with findViewById on first use by their setters; playTrackAt and onStop
     * reset trackTitleView (onStop also progressBar) to null so the next use looks them up again
     * and, for the title, so updateSeekBar rewrites it.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;

    // Background color of the music controls, taken from the toolbar swatch
    private int toolbarColor;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable passes it
     * this activity and the string "material".
     */
    private static AndromoActivity.ActivityHelper sParentHelper = new AndromoActivity.ActivityHelper();
    /**
     * True when the track resources need expanding; the playlist is then loaded, expanded and
     * saved through Audio166901_PlaylistManager instead of being built directly in onCreate.
     * Carried across recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts the first track and clears
     * the flag; onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Set in onCreate from R.id.recycler; playTrackAt, onClick, onContextItemSelected and the
     * service receiver call recycler.getAdapter() without a null check, so the layout must contain
     * that view.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // Track info dialog contents
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog: showTrackInfoDialog fills them, onPrepareDialog copies
     * them into trackInfoView, and onSaveInstanceState and onCreate carry them across recreation
     * so the dialog can be shown again with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose metadata came back as AudioResult.empty(); onPrepareDialog
     * skips the fetch for that uri and shows the dialog with an empty result instead. Kept across
     * recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Click on a recycler view item

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other
        // position goes to playTrackAt, which also makes it the playlist's current index.
        if (position >= 0)
        {
            // Play the selected item
            this.playTrackAt(position);

            // Report event
            Audio166901.getAudioEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    // Context menu click

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Each entry uses the playlist index as its item id and the action as its group id, which
        // is how onContextItemSelected recovers both. A missing playlist or an invalid index
        // leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index))
        {
            // Get the selected item
            AudioItem item = playlist.getItem(index);

            // A null item gets the generic header and no track info entry, but the ringtone,
            // notification, alarm and share entries are still added below.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // hasTelephony also returns true when no TelephonyManager is available, so the
            // ringtone entry is left out only on devices that report PHONE_TYPE_NONE.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the class name list from R.array.activity_000_classes on each call.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio166901_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" tag.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sParentHelper.isParentReachable(this, "material");
    }

    /**
     * Builds "audio_event": "Audio" lowercased to "audio", followed by the "_event" suffix.
     */
    private static String getAudioEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and saved in the instance state.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; startRefreshAnimation and stopRefreshAnimation check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request that arrived before the refresh item existed; onCreateOptionsMenu replays
     * it through startRefreshAnimation once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * One file name for loadPlaylist, expandPlaylist and savePlaylist, so a saved expansion is
     * what the next load reads.
     */
    private static final String PLAYLIST_CLOUD_FILENAME = "Audio166901_playlist.json";

    /**
     * Asks the manager service for the saved playlist, passing maxAgeMillis as its age limit;
     * onCreate passes 0 while track info is in use and 86400000 otherwise, the same value
     * onRestart passes. PlaylistManagerReceiver handles the answer, and its PLAYLIST_NOT_LOADED
     * branch falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Ask the PlaylistManager to load the saved playlist
        Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.action.LOAD", null,
                this, Audio166901_PlaylistManager.class);
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", PLAYLIST_CLOUD_FILENAME);
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the manager service. A Playlist
     * built from the expander without calling addTracks, carrying the id, auto play, shuffle,
     * repeat and activity class, is handed over first; the service gets only resource ids, and
     * PlaylistManagerReceiver replaces this.playlist on PLAYLIST_EXPANDED and stops the spinner
     * started here.
     */
    private void expandPlaylist()
    {
        // Create an Intent to call the PlaylistManager
        Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio166901_PlaylistManager.class);

        // Describe the playlist that is going to be expanded
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id string as the playlist built directly in onCreate.
        expander.id = "Audio166901/playlist_639806_417767_166901";
        expander.autoPlayMode = Playlist.AutoPlayMode.AUTOMATIC;
        expander.shuffleMode = this.readShuffleMode();
        expander.repeatMode = this.readRepeatMode();
        expander.activityClassName = this.getClass().getName();

        Playlist outerPlaylist = expander.build();
        // Stored in the manager's static slot before startService, so it is already in place
        // whenever the service handles the EXPAND Intent.
        Audio166901_PlaylistManager.setCurrentPlaylist(outerPlaylist);

        // Add the track resources
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166901_track_files);
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166901_track_titles);
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166901_track_descriptions);
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166901_track_types);
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", PLAYLIST_CLOUD_FILENAME);
        // Asks the manager to save the expanded result under PLAYLIST_CLOUD_FILENAME, the file
        // loadPlaylist reads later.
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Call the service
        this.startService(intent);

        // Show the refresh progress
        startRefreshAnimation();

        // When ready, we will receive a PLAYLIST_EXPANDED broadcast
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * serviceStarting marks a bindService call still waiting for its connection. onStart binds
     * only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Once connected it keeps the AudioCacheService reference and points it at
     * "Audio166901_cache.dat" before anything else here uses cacheService; a disconnect clears
     * cacheBound and drops the cacheStateTracker.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Unbundle the Binder, cast to ServiceBinder
            ServiceBinder binder = (ServiceBinder) service;
            // Get a reference to the Service
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // Set the cache filename
            cacheService.setCacheFile("Audio166901_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache state tracker depends on the bound service, so it is dropped when the
            // service goes away.
            cacheStateTracker = null;
        }
    };

    /**
     * On connection the activity catches up with the service: it refreshes the seek bar, stops
     * blinking if paused, reconciles the two playlists, plays the first track if a refresh is
     * pending and redraws the shuffle and repeat indicators from the preferences.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Unbundle the Binder, cast to ServiceBinder
            ServiceBinder binder = (ServiceBinder) service;
            // Get a reference to the Service
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) blinkTimer.stop();
            }

            // If the service already holds a non-empty playlist, the activity adopts it only when
            // isSamePlaylist says it is the same list; a different list keeps playing and the
            // activity keeps its own. A service with no or an empty playlist is handed the
            // activity's playlist.
            if (playlist != null && audioService != null)
            {
                // Prefer the service's playlist when it is the same one
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(newPlaylist))
                    {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Show the service's playlist in the list
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Play the first track if a refresh asked for it
                if (refreshPending)
                {
                    // Reached only with a non-null this.playlist; playTrackAt(0) then starts the
                    // first row and the flag is cleared.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Show the shuffle and repeat mode
            updateShuffleIndicator(readShuffleMode());
            updateRepeatIndicator(readRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Makes position the current index, then starts playback only when the adapter returns an item
     * there and audioService is connected; without the service the call just records the index.
     * The service gets the playlist first, and the PLAY Intent carries position as TRACK_INDEX.
     */
    private void playTrackAt(int position)
    {
        // Record the current track
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Get the selected item
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null)
            item = adapter.getItem(position);

        if (item != null && audioService != null)
        {
            // Play now, regardless of whatever the service was doing
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                            audioService.getClass());
            intent.putExtra("com.example.laguemosijiwaku.bonek.extra.TRACK_INDEX", position);
            this.startService(intent);

            // The title view is looked up again when needed
            trackTitleView = null;

            // trackTitleView was just nulled, so updateSeekBar, which sets the title only while
            // that view is null, writes the new now-playing text. A service that is known but
            // unbound (audioService set, serviceBound false) is bound again with the same Intent
            // instead.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Builds the share text for one item: the title with any of artist, album and year in
     * parentheses, then the uri when the item has a shareable URL. For title "T", artist "A", no
     * album and year "Y" the label is "T (A, Y)"; with only an album "B" it is "T (B)".
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label;
        if (item != null)
        {
            label = item.title;
            if (label != null && label.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the known details in parentheses
                if (hasArtist || hasAlbum || hasYear)
                {
                    String text = label + " (";
                    if (hasArtist)
                    {
                        text = text + artist;
                        if (hasAlbum)
                            text = text + ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text = text + album;
                        if (hasYear)
                            text = text + ", " + year;
                    }
                    else if (hasYear)
                        text = text + year;
                    label = text + ")";
                }

                // The uri is appended only when the title is non-empty, so "T (A, Y)" becomes "T
                // (A, Y) " followed by the uri; an untitled item already uses the uri as its
                // label.
                if (item.hasShareableUrl())
                {
                    if (label.length() > 0)
                        label = label + " ";
                    label = label + item.uri;
                }
            }
            else
            {
                // No title: the uri alone, or an empty label when the uri is null or empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    label = item.uri;
                else
                    label = "";
            }
        }
        else
            label = "";

        // Every path, including a null item, ends in the R.string.listening_to format with the
        // label as its argument.
        return getString(R.string.listening_to, label);
    }

    /**
     * Inflated once by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog,
     * refreshTrackInfoViews and onSaveInstanceState read its child views. Null until that dialog
     * is first created.
     */
    private View trackInfoView;

    // Steps of the track info flow, for the track info callbacks
    void clearTrackInfoTask()
    {
        // Forgets the task and the item without cancelling the task.
        this.pendingTask = null;
        this.pendingItem = null;
    }

    void scrollTrackInfoToTop()
    {
        // Resetting the stored offset makes the next onPrepareDialog scroll the description back
        // to the top.
        this.trackInfoScrollY = 0;
    }

    /**
     * Fills the stream info of a track info dialog that is already built; onPrepareDialog fills
     * the rest when the dialog shows.
     */
    void refreshTrackInfoViews()
    {
        // Does nothing until onCreateDialog has inflated trackInfoView.
        if (this.trackInfoView != null)
        {
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (shoutcastText != null)
                shoutcastText.setText(this.trackInfoShoutcast);
        }
    }

    /**
     * Track whose info is being fetched and the task fetching it. onContextItemSelected sets
     * pendingItem before showing DIALOG_WAIT, onPrepareDialog starts pendingTask, and
     * showTrackInfoDialog, the wait dialog's cancel, an IOException and onDestroy clear them.
     * pendingItem is saved in the instance state so onCreate can tell a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Finishes the track info flow for item. The UI work is posted to mainHandler, so it runs on
     * the thread that created the activity whichever thread the task listener calls from; the
     * posted code removes the wait dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfoDialog(final AudioItem item, final AudioResult result)
    {
        // Cleared before posting, so cancelling the wait dialog from now on finds no task to
        // cancel.
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.mainHandler != null)
        {
            this.mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss the wait
                    removeDialog(DIALOG_WAIT);

                    // Fill in the Shoutcast details if there are any
                    if (result != null && result != AudioResult.empty())
                    {
                        // Reached only for a real result; AudioResult.empty() is recognised by
                        // reference. With song title "S" the dialog title becomes the item title,
                        // two line separators and "S"; the status line reads online for any
                        // non-zero streamStatus and offline for 0, followed by current and unique
                        // listeners, peak, maximum and bitrate lines.
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Get the data
                    trackInfoArtist = (result != null) ? result.artist : "";
                    // Artist, album and year are taken from the result even when it is the empty
                    // result; only a null result gives empty strings. The description comes from
                    // the item, and the scroll restarts at the top.
                    trackInfoAlbum = (result != null) ? result.album : "";
                    trackInfoYear = (result != null) ? result.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Create, populate and show the dialog
                    showingTrackInfo = true;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only while it is true; the OK button and cancel clear it
                    // again. A live stream whose result is the empty one then has its uri stored
                    // in lastBadHtml, so its next track info request skips the fetch.
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream whose metadata could not be fetched is skipped next time
                    if (item.type.isLiveStream() && result == AudioResult.empty() && isDifferentFromLastHtml(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri counts as not
     * different, so onPrepareDialog shows that stream's dialog with an empty result instead of
     * fetching.
     */
    private boolean isDifferentFromLastHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Non-null exactly while registered: onStart creates and registers each one when null, onStop
     * unregisters and nulls it, so a repeated onStart does not register twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already made
     * instead of creating another.
     */
    private Toast toast = null;

    /**
     * ARGB 0xdfffffff, white at alpha 0xdf, until applyControlColors replaces both tints from the
     * theme or the toolbar swatch. activeTint marks an enabled shuffle or repeat mode,
     * inactiveTint a disabled one.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * Gate both the context menu entries and their handling in onContextItemSelected; the ringtone
     * entry also needs hasTelephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share item as an always-visible action when true; otherwise onCreateOptionsMenu
     * removes it.
     */
    private boolean showShareAction = true;
    /**
     * True while the track info dialog is meant to be visible: set by showTrackInfoDialog, cleared
     * by its OK button or cancel. Saved across recreation, where it makes onCreate load the
     * playlist with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * Phase of the blink: the blink runnable applies it to currentTimeView and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, the main thread.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reads the saved ShuffleMode name from the PREFS_NAME file, defaulting to SEQUENTIAL; valueOf
     * throws IllegalArgumentException for a stored name that is not a ShuffleMode constant. The
     * fallbacks below (the playlist's mode, then the service's, then SEQUENTIAL) run only while
     * mode is still null.
     */
    private Playlist.ShuffleMode readShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        // Try to get from preferences
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null)
            mode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        // Try to get from Playlist
        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Keys in the activity's own getPreferences file, separate from PREFS_NAME: the first fully
     * visible row, the playlist's player state name and its current index, all written by
     * savePlaylistState.
     */
    private static final String PLAYLIST_POSITION_PREF = "listIndex";

    private static final String PLAYLIST_PLAYER_STATE_PREF = "playerState";

    private static final String PLAYLIST_CURRENT_TRACK_PREF = "currentTrack";

    /**
     * Points the adapter at this.playlist, creating it on the first call with this activity as its
     * click and context menu listener, then scrolls to the row saved by savePlaylistState. Called
     * whenever this.playlist is replaced.
     */
    private void refreshPlaylistAdapter()
    {
        if (this.recycler != null)
        {
            if (this.recycler.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio166901);
                this.recycler.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(this.playlist);
            }

            // Go to previous list scroll position
            SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                // The saved row defaults to 0, so a first start shows the top of the list.
                int position = prefs.getInt(PLAYLIST_POSITION_PREF, 0);
                if (this.layoutManager != null)
                    this.layoutManager.scrollToPosition(position);
            }

            // If a refresh asked for it, play the first track
            if (this.refreshPending && this.playlist != null && this.audioService != null)
            {
                // The condition groups as isStopped() || (isPaused() && !isCurrent): a stopped
                // service gets track 0, a paused one only when it holds a different playlist, and
                // a playing service is left alone. The flag is cleared either way.
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent)
                    this.playTrackAt(0);

                this.refreshPending = false;
            }
        }
    }

    /**
     * Same lookup as readShuffleMode for the repeat mode stored under PREF_REPEAT_MODE, defaulting
     * to OFF.
     */
    private Playlist.RepeatMode readRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // Try to get from preferences
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null)
            mode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        // Try to get from Playlist
        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row and, when a playlist exists, its player state and current
     * index. findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
     * is stored as 0; commit writes synchronously before returning.
     */
    private void savePlaylistState()
    {
        if (this.layoutManager != null)
        {
            // Memorize the current player state, track and scroll index
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PLAYLIST_POSITION_PREF, index);
                    if (this.playlist != null)
                    {
                        editor.putString(PLAYLIST_PLAYER_STATE_PREF, this.playlist.playerState.name());
                        editor.putInt(PLAYLIST_CURRENT_TRACK_PREF, this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its playlist is the same list as this one per
     * isSamePlaylist; it gates the seek bar, the play/pause buttons, the service receiver and
     * which previous/next path onClick takes.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return this.audioService != null &&
               this.playlist != null &&
               this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Hands newPlaylist to the service while keeping playback in place. PlaylistManagerReceiver
     * assigns this.playlist = newPlaylist before calling, so the identity test compares the
     * service's list with the new one; when the service holds an unrelated list the method returns
     * without touching the service.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist playing = this.audioService.getPlaylist();
            if (playing != null)
            {
                Playlist.verify();

                if (!playing.isIdenticalTo(this.playlist))
                {
                    if (!playing.isSamePlaylist(newPlaylist))
                        return;

                    // Look for the current track in the new list
                    int i = playing.getCurrentIndex();
                    // Finds where the playing track sits in the new list: the service's index is
                    // trusted only when it points at the service's current item, otherwise that
                    // item is searched in newPlaylist by item and then by uri. Example: old index
                    // 2 holds a different item than getCurrentItem(), which is found at 5 in
                    // newPlaylist, so 5 becomes current; not found leaves -1, and only a valid
                    // index is set.
                    if (i == -1 || !AudioItem.areSame(playing.getItem(i), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            i = newPlaylist.indexOf(currentItem);
                            if (i == -1)
                                i = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            i = -1;
                    }

                    // Set the new index
                    if (newPlaylist.isValidIndex(i))
                        newPlaylist.setCurrentIndex(i);
                }

                // Carry over the state of the playback
                newPlaylist.playerState = this.audioService.getState();
            }

            // Also reached when the service had no playlist; whenever it had one, the new list
            // first took over the service's playback state.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Dispatches the control buttons by view id. Previous and next go to the service only while it
     * plays this playlist; otherwise they move this playlist's current index and redraw the
     * highlight, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play needs a connected service; it hands over this playlist and asks for its current
            // index, or 0 without a playlist, with PLAYER_TYPE 0.
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.example.laguemosijiwaku.bonek.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    // Report event
                    Audio166901.getAudioEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                if (this.isPlayingCurrentPlaylist())
                    this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                else if (this.playlist != null)
                {
                    this.playlist.previous();

                    // Refresh adapter highlight
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (this.isPlayingCurrentPlaylist())
                    this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Refresh adapter highlight
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
                // playlist's field.
                if (this.readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = this.readRepeatMode();
                switch (mode)
                {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id is the playlist index and the group id the action, as set in
     * onCreateContextMenu. Handled groups return true; an unknown group returns the superclass
     * result directly, and an item id of -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Returns true if the item was handled here
        boolean handled;

        // Get the item that was clicked
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
            // Groups 1 to 3 pass their own number as the action type, which later becomes the
            // storage permission request code and picks the RingtoneManager type. Without
            // write-settings access the user goes through requestWriteSettingsPermission first,
            // which parks the type and row in pendingType and pendingIndex.
            case 1:
                // Ringtone
                if (this.ringtoneMenuEnabled)
                {
                    if (this.canWriteSettings())
                        this.startStorageActionWithPermission(1, index);
                    else
                        this.requestWriteSettingsPermission(1, index);
                }
                break;

            case 2:
                // Notification sound
                if (this.notificationMenuEnabled)
                {
                    if (this.canWriteSettings())
                        this.startStorageActionWithPermission(2, index);
                    else
                        this.requestWriteSettingsPermission(2, index);
                }
                break;

            case 3:
                // Alarm sound
                if (this.alarmMenuEnabled)
                {
                    if (this.canWriteSettings())
                        this.startStorageActionWithPermission(3, index);
                    else
                        this.requestWriteSettingsPermission(3, index);
                }
                break;

            // Shares buildTrackLabel's text through ACTION_SEND, falling back to the app name in
            // the same format when the label is empty; a missing item or playlist shows a toast
            // instead.
            case 4:
                // The user has just clicked "Share this track" on context menu

                if (this.shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String stringResult = buildTrackLabel(audioItem);
                            String text = stringResult.length() == 0
                                    ? getString(R.string.listening_to, AppInfoHelper.getAppName(this, appLabelId))
                                    : stringResult;
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // Start the chooser Activity
                    if (shareIntent != null)
                        this.startActivity(shareIntent);
                }
                break;

            // Starts the track info flow: pendingItem is set before showDialog because
            // onPrepareDialog for DIALOG_WAIT reads it to start the fetch.
            case CM_TRACK_INFO:
                // Track info; the dialog starts loading it
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        this.showDialog(DIALOG_WAIT);
                    }
                }
                break;

            // Only cacheable, non-live items are downloaded. With a bound cache service the
            // download starts directly with true as the last startDownload argument; otherwise a
            // DOWNLOAD Intent with the uri and AUTOPLAY true starts AudioCacheService.
            case CM_DOWNLOAD_AND_PLAY:
                // Download the selected track and autoplay

                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (this.cacheService != null)
                            this.cacheService.startDownload(audioItem.uri, false, true);
                        else
                        {
                            // Create an Intent to call the Service
                            Intent intent = new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", true);

                            // Call the Service
                            this.startService(intent);
                        }

                        // Report event
                        Audio166901.getAudioEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as the case above with autoplay off: false as the last startDownload argument,
            // or AUTOPLAY false in the Intent.
            case CM_DOWNLOAD:
                // Download (no autoplay) the selected track

                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (this.cacheService != null)
                            this.cacheService.startDownload(audioItem.uri, false, false);
                        else
                        {
                            // Create an Intent to call the Service
                            Intent intent = new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", false);

                            // Call the Service
                            this.startService(intent);
                        }
                    }
                }
                break;

            // Needs the bound cache service; there is no Intent path for cancelling.
            case CM_CANCEL_DOWNLOAD:
                // Cancel the download of the selected track

                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                        this.cacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Playing and streaming both go through playTrackAt.
            case CM_PLAY:
                // Play track

                this.playTrackAt(index);

                // Report event
                Audio166901.getAudioEventName();
                this.getActivityTitleForAnalytics();
                break;

            case CM_STREAM_AND_PLAY:
                // Stream and play

                this.playTrackAt(index);

                // Report event
                Audio166901.getAudioEventName();
                this.getActivityTitleForAnalytics();
                break;

            // Pause, stop and reset act on playback only when the row is the current track of the
            // playlist the service is playing.
            case CM_PAUSE_STREAM:
                // Pause stream

                if (this.audioService != null && this.playlist != null)
                {
                    boolean isCurrent = this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(index);
                    if (isCurrent)
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case CM_STOP_STREAM:
                // Stop stream

                if (this.audioService != null && this.playlist != null)
                {
                    boolean isCurrent = this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(index);
                    if (isCurrent)
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            // Seeks the current track to 0 and resets the cached progress of the row's uri to 0;
            // the list redraws only if at least one of the two happened.
            case CM_RESET_STREAM:
                // Reset stream

                if (this.audioService != null && this.playlist != null)
                {
                    boolean isChanged = false;
                    boolean isCurrent = this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(index);
                    if (isCurrent)
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        isChanged = true;
                    }

                    // Reset the current progress in the cache
                    if (this.cacheService != null)
                    {
                        this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                        isChanged = true;
                    }

                    if (isChanged)
                    {
                        // Refresh the recycler adapter
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file through the bound cache service, or by sending a DELETE
            // Intent to AudioCacheService when it is not bound.
            case CM_DELETE_CACHED:
                // Delete cached file of given index

                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (this.cacheService != null)
                            this.cacheService.deleteItem(audioItem.uri);
                        else
                        {
                            // Create an Intent to call the Service
                            Intent intent = new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;

            default:
                // Returns the superclass result at once, skipping handled.
                return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else
        {
            // Not one of the playlist's items; leave it to the parent
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.example.laguemosijiwaku.bonek.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Dialog callbacks

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Shows a message with OK and Cancel wired to the same listener, which must switch on the
        // button id it receives; dismissing with back or a touch outside goes to cancelListener
        // instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows the refresh progress on the refresh action, or remembers to do so once it exists.
     */
    private void startRefreshAnimation()
    {
        // Swaps the refresh item's view for the progress layout when the menu exists; otherwise
        // sets refreshSpinning so onCreateOptionsMenu starts it later.
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshSpinning = false;
        }
        else
            this.refreshSpinning = true;
    }

    /**
     * Hides the refresh progress.
     */
    private void stopRefreshAnimation()
    {
        // Restores the plain refresh icon and drops any deferred spinner request.
        if (this.refreshMenuItem != null)
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);

        this.refreshSpinning = false;
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager counts
     * as telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23, so older versions return true without asking.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            // Marshmallow has added the WRITE_SETTINGS permission; prior versions have it by default
            return true;
    }

    // These are used to continue execution where we left off, after the result of the permission dialog is received
    private void requestWriteSettingsPermission(int type, int index)
    {
        // Remembered until we return from the Settings screen via onActivityResult()
        this.pendingType = type;
        this.pendingIndex = index;

        // Ask the user whether to allow this app on the settings screen
        String prompt = this.getString(R.string.write_settings_permission_request);
        // OK opens the system write-settings screen and the answer comes back in onActivityResult;
        // Cancel or dismissing clears the pending pair.
        this.showConfirmDialog(prompt, this.writeSettingsListener, this.writeSettingsCancelListener);
    }

    /**
     * Positive button: opens ACTION_MANAGE_WRITE_SETTINGS for this package and keeps pendingType
     * and pendingIndex for onActivityResult. The negative button and any other value clear them.
     */
    private DialogInterface.OnClickListener writeSettingsListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int button)
        {
            switch (button)
            {
            case DialogInterface.BUTTON_NEGATIVE:
                // Cancel
                pendingType = -1;
                pendingIndex = -1;
                break;

            case DialogInterface.BUTTON_POSITIVE:
                // Open the Settings screen where the user can check the desired permission
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens this app's own entry of that settings screen.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                break;

            default:
                pendingType = -1;
                pendingIndex = -1;
                break;
            }
        }
    };

    private DialogInterface.OnCancelListener writeSettingsCancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            // Cancel
            pendingType = -1;
            pendingIndex = -1;
        }
    };

    /**
     * The result code is not used: returning from the settings screen is followed by a fresh
     * canWriteSettings check, and only a granted check with both pending values set continues to
     * the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (this.canWriteSettings())
                {
                    // The user has actually checked the permission; continue writing the settings
                    if (pendingType != -1 && pendingIndex != -1)
                        this.startStorageActionWithPermission(pendingType, pendingIndex);
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        // The superclass receives every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Second step of setting a system sound. type is 1 (ringtone), 2 (notification) or 3 (alarm)
     * and doubles as the request code of the storage permission request, which is how
     * onRequestPermissionsResult knows what to finish; pendingIndex carries the row. With the
     * permission already granted it acts at once and clears the pending pair.
     */
    private void startStorageActionWithPermission(int type, int index)
    {
        // Remembered until the permission dialog returns via onRequestPermissionsResult()
        this.pendingType = type;
        this.pendingIndex = index;

        // Android 6.0: ask for file system read/write permissions at runtime
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, a confirmation dialog explains the need
            // first and its OK button makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Message explaining why should the user allow storage
                String promptMessage = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener storageListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the type stored above, so it serves as
                                // the request code.
                                ActivityCompat.requestPermissions(Audio166901.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener storageCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                this.showConfirmDialog(promptMessage, storageListener, storageCancelListener);
            }
            else
            {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            switch (type)
            {
            case 1:
                this.setAsSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                this.setAsSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                this.setAsSystemSound(index, RingtoneManager.TYPE_ALARM);
                break;

            // Any other type sets nothing but still clears the pending pair.
            default:
                break;
            }

            // No permission dialog will be shown... we no longer need these
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * requestCode is the action type from startStorageActionWithPermission: 1 ringtone, 2
     * notification, 3 alarm. An empty grantResults means the request was cancelled. The row comes
     * from pendingIndex, and the pending pair is cleared after every result, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // If the request has been cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSystemSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSystemSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSystemSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // We no longer need to remember these
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Checks in order: external storage mounted ("mounted" is the value of
     * Environment.MEDIA_MOUNTED), a playlist, a valid row, not a live stream, and for ringtones a
     * telephony device. Each failure shows its own toast; success starts SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSystemSound(int index, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem ai = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                    ai = playlist.getItem(index);

                if (ai != null)
                {
                    if (ai.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else
                    {
                        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            // Call the SetRingtoneService here
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException, so a new sound type must be added here too.
     */
    private String getSoundTypeName(int type)
    {
        String description;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                description = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                description = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                description = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return description;
    }

    /**
     * Last text put in the title, kept even when the view is missing, saved across recreation and
     * compared against R.string.no_track by the service receiver.
     */
    private String statusText;
    /**
     * Records the text first, then looks up the title view if needed and shows the text when the
     * view is found.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (this.trackTitleView == null)
            this.trackTitleView = this.findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = this.findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = this.findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    /**
     * Each run shows or hides currentTimeView by blinkVisible and then flips the flag; nothing
     * happens until that view has been looked up. Started by the Preparing, Stopped and Playing
     * states and stopped on Paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Syncs the seek bar with the service; it runs in onStart, after connecting, on the Playing
     * state and after a playlist load. The bar is enabled only while the service plays this
     * playlist; with a prepared track it takes the duration as maximum, the position and both
     * times, and starts progressUpdater while playing.
     */
    private void updateSeekBar()
    {
        // Looked up on every call, so it works again after onStop nulled the field.
        this.progressBar = this.findViewById(R.id.seekbar);
        if (this.progressBar != null)
        {
            if (audioService != null && this.isPlayingCurrentPlaylist())
            {
                progressBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    progressBar.setMax(audioService.getDuration());
                    if (this.trackTitleView == null)
                        this.setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getPosition();
                    // A position of -1 is shown as 0 and "0:00"; a duration of -1 likewise shows
                    // "0:00".
                    if (pos != -1)
                    {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1)
                        setTotalTimeText(TimeFormatter.format(dur));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
                else
                    progressBar.setProgress(0);

                // The listener is replaced on every call. Only user drags count: they seek while
                // this playlist is playing and update the time text in any case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Reached only while the bar is enabled, so the buttons follow the service's
                // playing state.
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                progressBar.setEnabled(false);
        }
    }

    /**
     * Moves the bar and time text to the service position and posts itself again after 1000 ms
     * while the service is playing; the chain ends once playback stops, the service reference is
     * null or progressBar was nulled by onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        progressBar.postDelayed(Audio166901.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon with the inactive tint; SHUFFLE only
     * recolours with the active tint and keeps whatever icon is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Stored next to PREF_SHUFFLE_MODE in the PREFS_NAME file, holding a Playlist.RepeatMode name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Applies a shuffle mode everywhere it lives: this playlist, the service's playing list, the
     * indicator and the PREFS_NAME preferences, then shows message if non-empty. Choosing SHUFFLE
     * reshuffles this playlist each time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // Shuffle or not?
        if (this.playlist != null)
        {
            // Set the mode and shuffle it if necessary
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        // Shuffle or not? (updating the currently playing list)
        Playlist playing = null;
        if (this.audioService != null)
            playing = this.audioService.getPlaylist();
        if (playing != null)
        {
            playing.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the playing list unless it matches this list
                boolean isSwitching = this.playlist == null || !playing.hasSameOrder(this.playlist);
                // The service's list is reshuffled only when there is no local playlist or
                // hasSameOrder reports that its order differs from the freshly shuffled local one.
                if (isSwitching)
                    playing.shuffle();
            }
        }

        // Update and memorize the shuffle indicator UI
        this.updateShuffleIndicator(mode);
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        // Show confirmation message
        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // Update the repeat indicator UI
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * Sets the repeat mode on the service, this playlist, the indicator and the preferences, in
     * that order, then shows message if given; the options menu passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Active player or not?
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);

        // Repeat or not?
        if (this.playlist != null)
            this.playlist.repeatMode = mode;

        // Update and memorize the repeat indicator UI
        this.updateRepeatIndicator(mode);
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show confirmation message
        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    /**
     * Exactly one of play and pause ends up visible: pause only when isPlaying is true and the
     * service plays this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Update play toggle button
        boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null)
            this.playButton = this.findViewById(R.id.play);
        if (this.playButton != null)
        {
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        // Update pause button
        if (this.pauseButton == null)
            this.pauseButton = this.findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            if (showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores null or empty messages; the shared toast is made once with empty text and reused
     * afterwards.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets activeTint from color, or from the toolbar theme's text color when color is -1 and the
     * theme attribute resolves. Play, pause, previous, next and the title and time texts get the
     * active tint, shuffle and repeat the inactive one.
     */
    private void applyControlColors(int color)
    {
        // -1 means: take the text color of the toolbar theme
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                this.activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else
            this.activeTint = color;

        // inactiveTint starts equal to activeTint and is derived from it through the theme's
        // secondary color when the toolbar theme resolves.
        this.inactiveTint = this.activeTint;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            this.inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeTint);

        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.activeTint);
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(this.activeTint);
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(this.activeTint);
    }

    /**
     * Sets up controls, list and playlist. The playlist comes from the manager service when the
     * resources are expandable, or is built directly here when not; while the manager is already
     * loading or expanding nothing new is started and its broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio166901_activity_title);

        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Every control button reports to onClick; missing buttons are skipped.
        if (this.playButton == null)
            this.playButton = findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recycler must exist in the layout; it is used without a null check from here on.
        this.recycler = findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        if (this.appLabelId == -1)
            this.appLabelId = AppInfoHelper.getThemeColor(this);

        // Restore the saved state
        boolean busyWithTrackInfo;
        // Restores what onSaveInstanceState wrote, under the same keys.
        if (bundle != null)
        {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            boolean showing = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track info fetch was running, which counts as busy just
            // like an open info dialog.
            busyWithTrackInfo = this.pendingItem != null ? true : showing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
            busyWithTrackInfo = false;

        this.refreshPending = false;
        if (!Audio166901_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166901_track_types,
                    R.array.Audio166901_track_files);
            if (this.playlistExpandable)
            {
                // Load the saved playlist; force a reload while the track info is in use
                this.needRefreshAction = true;
                // With no track info open or pending the saved playlist is loaded with a max age
                // of 86400000; otherwise 0 is passed.
                this.loadPlaylist(!this.showingTrackInfo && !busyWithTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist straight from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio166901/playlist_639806_417767_166901";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio166901_track_files,
                        R.array.Audio166901_track_titles,
                        R.array.Audio166901_track_descriptions,
                        R.array.Audio166901_track_types);
                tracks.autoPlayMode = Playlist.AutoPlayMode.AUTOMATIC;
                tracks.shuffleMode = this.readShuffleMode();
                tracks.repeatMode = this.readRepeatMode();
                tracks.activityClassName = this.getClass().getName();
                // No broadcast is involved on this path: the list is built and shown at once.
                this.playlist = tracks.build();
                this.refreshPlaylistAdapter();
            }
        }
        else
        {
            // Manager already busy: a fresh start recomputes the flags a saved state would have
            // carried, and an expansion in progress shows the spinner.
            if (bundle == null)
            {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio166901_track_types, R.array.Audio166901_track_files);
            }
            if (Audio166901_PlaylistManager.isExpanding(this))
                this.startRefreshAnimation();
        }

        // Stream type 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on
        // this screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            this.displayRotation = defaultDisplay.getRotation();
        // -1 asks for the toolbar theme's text color; onToolbarSwatchReady applies the swatch
        // colors later.
        this.applyControlColors(-1);
    }

    /**
     * Managed dialogs: called once per id until removeDialog discards it. DIALOG_TRACK_INFO has no
     * removeDialog call here, so trackInfoView is inflated once and refilled by onPrepareDialog;
     * DIALOG_WAIT is removed after each use and built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface di, int button)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface di)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case DIALOG_WAIT:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        // Cancelling the wait has an effect only while a task is running; it
                        // cancels the task with interruption, drops the pending item and removes
                        // the dialog.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                break;
            }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * showShareAction and needRefreshAction. Finding the refresh item replays a deferred spinner
     * request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning)
                this.startRefreshAnimation();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running track info task and drops the references to it, the pending item and the
     * service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Handled items return true without reaching the superclass; the shuffle items apply their
     * mode but report false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The list state is saved first, so refreshPlaylistAdapter restores the same scroll
        // position once PLAYLIST_EXPANDED arrives.
        case R.id.refresh:
            this.savePlaylistState();
            this.expandPlaylist();

            // Report event
            Audio166901.getAudioEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;

        // Repeat choices need a playlist; without one they fall through to the superclass.
        case R.id.repeat_mode_all:
            if (this.playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (this.playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (this.playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // Prefers the service's now-playing text while a track is prepared, skipping the no-track
        // placeholder and appending a shareable uri; else the playlist's current row through
        // buildTrackLabel; with neither, the app name in the listening_to format.
        case R.id.share:
            {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared())
                {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                    text = this.buildTrackLabel(this.playlist.getCurrentItem());

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfoHelper.getAppName(this, this.appLabelId))
                        : text;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }

        case R.id.shuffle_mode_off:
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (this.audioService != null)
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, player state and current track each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or for DIALOG_WAIT starts the background
     * task for pendingItem; it runs on each showDialog, so each wait dialog starts one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        titleText.setText(this.trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream details, description) shows its
                // heading, divider and text only when its value is non-empty and hides all three
                // otherwise, so a value from an earlier track never remains in the reused view.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Shoutcast
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out its new
                            // text; it restores trackInfoScrollY, which onSaveInstanceState
                            // captured or showTrackInfoDialog reset to 0.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_WAIT)
        {
            // Start loading the info of the pending track
            final AudioItem trackItem = this.pendingItem;
            // Chooses the fetch by item type: live streams get MetadataFetchTask unless their uri
            // is lastBadHtml, assets get AssetInfoTask on an opened file descriptor, and other
            // items FallbackTrackInfoTask. Each task's listener calls showTrackInfoDialog when
            // finished.
            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    if (this.isDifferentFromLastHtml(trackItem.uri))
                    {
                        this.pendingItem = trackItem;
                        TrackInfoTask.TaskListener callback = new TrackInfoTask.TaskListener()
                        {
                            @Override
                            public void onFinished(AudioResult result)
                            {
                                showTrackInfoDialog(trackItem, result);
                            }
                        };

                        // Fetch the stream metadata in the background
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        // Kept in pendingTask so the wait dialog's cancel and onDestroy can cancel
                        // it.
                        this.pendingTask = task;
                        task.execute(trackItem.uri);
                    }
                    else
                        this.showTrackInfoDialog(trackItem, AudioResult.empty());
                }
                else
                {
                    this.pendingItem = trackItem;
                    TrackInfoTask.TaskListener callback = new TrackInfoTask.TaskListener()
                    {
                        @Override
                        public void onFinished(AudioResult result)
                        {
                            showTrackInfoDialog(trackItem, result);
                        }
                    };

                    if (trackItem.isAsset())
                    {
                        // Read the fd and pass it to a task
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.pendingTask = task;

                        try
                        {
                            // Get the AssetFileDescriptor
                            String uri = trackItem.uri;
                            String folder = this.playlist.folder;
                            // Asset path: folder "F" and uri "a.mp3" give "F/a.mp3"; a null or
                            // empty folder uses the uri alone. this.playlist must be non-null
                            // here.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            // Execute the task; it will call the callback when done
                            task.execute(new AssetFileDescriptor[]{ this.getAssets().openFd(path) });
                        }
                        catch (IOException exception)
                        {
                            // If the asset cannot be opened, the pending state is dropped and the
                            // dialog is shown without extra info, posted so it runs after this
                            // preparation finishes.
                            exception.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;

                            // Show the dialog without the extra info
                            if (this.mainHandler != null)
                            {
                                this.mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfoDialog(trackItem, AudioResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Read the info in the background
                        FallbackTrackInfoTask task = new FallbackTrackInfoTask(callback);
                        this.pendingTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            }
            else if (this.mainHandler != null)
            {
                // Nothing to load
                this.mainHandler.post(new Runnable()
                {
                    // Nothing to fetch: the wait dialog is removed in a posted step, after the
                    // current showDialog call has finished.
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_WAIT);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the saved modes; an unknown repeat
     * mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(this.readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = this.readRepeatMode();
                int checkedId;
                switch (mode)
                {
                case OFF:
                    checkedId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back from a stop with an expandable playlist re-reads the manager's status: an
     * expanded list is expanded again and a saved one loaded with the usual max age; other
     * statuses start nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio166901_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                this.loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. pendingItem is stored only when set, and the dialog's scroll
     * offset only while the info dialog is showing; onCreate reads 0 for a missing offset.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!this.serviceBound && !this.serviceStarting)
        {
            // Set before bindService so a later onStart finds the bind under way, and onStop
            // unbinds even if the connection never arrived.
            this.serviceStarting = true;
            Intent intent = new Intent("com.example.laguemosijiwaku.bonek.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, guarded by its null field, and its filter
        // also requires the DEFAULT category.
        if (this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.laguemosijiwaku.bonek.broadcast.STATE_CHANGED");
            filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                registerReceiver(this.audioReceiver, filter);
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.laguemosijiwaku.bonek.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                registerReceiver(this.ringtoneReceiver, filter);
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                registerReceiver(this.playlistReceiver, filter);
        }

        // The service may not be connected yet; updateSeekBar then disables the bar until
        // onServiceConnected calls it again.
        this.updateSeekBar();
    }

    /**
     * Reverses onStart: saves an expandable playlist, cancels the cache sync, unbinds, unregisters
     * the receivers and forgets the cached views and the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio166901_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceStarting)
        {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioReceiver != null)
        {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.progressBar = null;
        // Also clears refreshSpinning; onCreate starts the spinner again if an expansion is still
        // running when the activity is recreated.
        this.stopRefreshAnimation();
    }

    /**
     * A backgroundColor of -1 leaves the control bar background unchanged; textColor goes to
     * applyControlColors, where -1 also means the theme text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        this.applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's per-track state with the playlist and the player in the
     * background and returns whether anything changed; onPostExecute then redraws the list. The
     * activity field must be set before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio166901 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean somethingChanged;

            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                // Read once per run; with caching off, every cached flag of the playlist's entries
                // is cleared below.
                boolean caching = CacheSettings.isCachingEnabled();
                boolean couldBeQueued = CacheSettings.isAutoDownloadEnabled();

                // Update the cache state of all items in the playlist
                if (this.activity.audioService != null)
                {
                    boolean isCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list every item is compared with
                    // AudioItem.empty(), so none counts as the current item.
                    AudioItem currentCached = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    somethingChanged = false;
                    for (int index = 0; index < trackCount && !this.isCancelled(); index++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // For every track in the playlist, get its cache status
                            String uri = audioItem.uri;

                            boolean isCurrentItem = audioItem.isSameAs(currentCached);
                            if (this.activity.cacheService.containsItem(uri))
                            {
                                // A cached flag is cleared when caching is off or hasCachedFile
                                // finds no file for the uri.
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);

                                // Clear the auto deletion flag when the cached file is gone
                                if (cacheItem.cached && !(caching && this.activity.hasCachedFile(uri)))
                                {
                                    this.activity.cacheService.setItemFlag(uri, false);
                                    somethingChanged = true;
                                }

                                // Start queued downloads, stop items that are no longer playing
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading when auto download is on and
                                // the item is cacheable and not live; a PLAYING or STREAMING entry
                                // that is not the service's current track becomes STOPPED.
                                if (couldBeQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        // Download this file
                                        this.activity.cacheService.startDownload(audioItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem))
                                {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    somethingChanged = true;
                                }
                            }

                            // If the service's current track is found, check its current state
                            if (isCurrent && isCurrentItem)
                            {
                                // The current track's entry follows the player: STREAMING or
                                // PLAYING while playing, PAUSED when paused, unchanged otherwise.
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        somethingChanged = true;
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        somethingChanged = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Just clean up cached items whose files are gone
                    int trackCount = this.activity.playlist.size();
                    // No service connected: only the cached flags are cleaned up.
                    somethingChanged = false;
                    for (int index = 0; index < trackCount && !this.isCancelled(); index++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.containsItem(uri)
                                    && this.activity.cacheService.getItem(uri).cached
                                    && !(caching && this.activity.hasCachedFile(uri)))
                            {
                                this.activity.cacheService.setItemFlag(uri, false);
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }
            else
                somethingChanged = false;

            return somethingChanged;
        }

        @Override
        protected void onCancelled() {}

        /**
         * Redraws the list only for a run that was not cancelled and changed something.
         */
        @Override
        protected void onPostExecute(Boolean changed)
        {
            if (!this.isCancelled() && changed && this.activity.recycler != null)
            {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when the bound cache service gives a path for the non-empty uri and a file exists
     * there.
     */
    private boolean hasCachedFile(String uri)
    {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getFilePath(uri)).exists();
    }

    // PlaylistManager receiver

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies manager results. LOADED and EXPANDED replace this.playlist with the manager's
         * current playlist while keeping the saved shuffle and repeat modes, pass it to the
         * service and redraw; NOT_LOADED falls back to expandPlaylist; ERROR with status
         * ERROR_EXPANDING stops the spinner; SAVED needs nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isCurrent is worked out before the list is replaced: true when the service has no
            // playlist or its playlist matches the old one.
            if ("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Is the service currently playing the current playlist?
                boolean isCurrent = audioService != null &&
                                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Remember the current repeat and shuffle modes in the new playlist
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();

                // Replace the current playlist with the newly loaded one
                Playlist newPlaylist = Audio166901_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Restore modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after the assignment, so updateServicePlaylist compares the service's
                    // list with the new one.
                    updateServicePlaylist(playlist);

                    // Update the UI
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(readShuffleMode());
                    updateRepeatIndicator(readRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    // The service was on the old list or had none, so it is switched to the loaded
                    // one.
                    if (isCurrent)
                    {
                        // Use the updated playlist in the current audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A paused player stops the time blink, as on first connection.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) blinkTimer.stop();
                    }
                }
            }
            else if ("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Build the playlist from the resources
                expandPlaylist();
            }
            else if ("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Is the service currently playing the current playlist?
                boolean isCurrent = audioService != null &&
                                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Remember the current repeat and shuffle modes in the new playlist
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();

                // Replace the current playlist with the newly expanded one
                Playlist newPlaylist = Audio166901_PlaylistManager.getCurrentPlaylist();
                // Unlike the loaded branch this one does not call savePlaylist; the EXPAND Intent
                // already asked the manager to save.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Restore modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Update the UI
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(readShuffleMode());
                    updateRepeatIndicator(readRepeatMode());

                    if (isCurrent)
                    {
                        // Use the updated playlist in the current audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Don't need this any more
                stopRefreshAnimation();
            }
            else if (!"com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise; a null extra is ignored.
                String statusName = intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        // Turn the refresh animation off
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sends the current playlist to the manager for saving under PLAYLIST_CLOUD_FILENAME.
     */
    private void savePlaylist()
    {
        // Create an Intent to call the service
        Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.action.SAVE", null,
                this, Audio166901_PlaylistManager.class);
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", PLAYLIST_CLOUD_FILENAME);
        // Stored in the manager's static slot before startService, so the service finds this
        // playlist when it handles SAVE.
        Audio166901_PlaylistManager.setCurrentPlaylist(this.playlist);

        // Call the service
        this.startService(intent);
    }
    // Audio service receiver

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Mirrors service broadcasts into the controls, but only while the service plays this
         * playlist; broadcasts arriving while another list plays are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                // Reflect the change on the UI
                if ("com.example.laguemosijiwaku.bonek.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.STATE");
                    intent.getIntExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for an
                    // unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                    // Preparing: shows the coming title, the pause button and the blink, and
                    // resets the bar and time.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the progress
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: resets the bar (looking it up again if onStop cleared it), shows
                    // play, blinks the time and clears the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        if (progressBar == null)
                            progressBar = findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless it shows the "no track" text
                        if (statusText != null && !statusText.equals(Audio166901.this.getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing: updateSeekBar sets the maximum and position and starts
                    // progressUpdater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: shows the play button and stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.stop();
                        break;

                    default:
                        break;
                    }

                    // Refresh cached status
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.example.laguemosijiwaku.bonek.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Moves the bar to SEEK_POSITION, 0 when absent, once the bar has been looked
                    // up.
                    if (progressBar != null)
                    {
                        int progress = intent.getIntExtra("com.example.laguemosijiwaku.bonek.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                else if ("com.example.laguemosijiwaku.bonek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty or missing text becomes the no-track string; while the service is
                    // stopped, a title that is not the no-track text is kept blank instead of
                    // updated.
                    String nowPlayingText = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(Audio166901.this.getString(R.string.no_track)))
                            // Keep the title cleared while stopped
                            nowPlayingText = "";

                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.example.laguemosijiwaku.bonek.broadcast.TRACK_CHANGED".equals(action)
                        && "com.example.laguemosijiwaku.bonek.broadcast.ERROR".equals(action))
                {
                    // Show the error in the title
                    String errorMessage = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.ERROR_MESSAGE");
                    // Shows the service's error message in the title when the extra is present.
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

}
