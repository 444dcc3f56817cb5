/*
 * Runs playlist load, expand and save requests one at a time on a background worker and keeps the
 * resulting playlist in a static field that other components read through getCurrentPlaylist. LOAD
 * reads a playlist file and accepts it only if it is young enough, EXPAND builds a new playlist
 * from the current one plus track data in string-array resources, and SAVE writes the current
 * playlist to a file. EXPAND and SAVE use whatever an earlier LOAD or EXPAND stored, so they need
 * one of those to have succeeded first. Each step records a PlaylistStatus in shared preferences
 * and sends a broadcast with the outcome. CANCEL is caught in onStartCommand on the main thread
 * and sets volatile flags that the worker checks.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it queues intents passed to onStartCommand and hands them to onHandleIntent
 * one at a time on one worker thread, so the volatile fields are written from the main thread and
 * read from the worker.
 */
public class Audio166895_PlaylistManager extends IntentService {
    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    // Intent action constants
    static final String ACTION_CANCEL = "com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.action.CANCEL";
    static final String ACTION_SAVE = "com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.action.SAVE";
    static final String ACTION_LOAD = "com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.action.EXPAND";

    // Intent extra parameter constants
    static final String EXTRA_FILENAME = "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME";
    /**
     * Honoured only when EXTRA_FILENAME is not an empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource IDs of string arrays that hold the track data for an expand; a missing extra reads
     * as 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or below turns off the age check; when the extra is absent, LOAD uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // ------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------

    // Currently loaded playlist
    private static Playlist currentPlaylist = null;

    // Status of PlaylistManager service from previous operation
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Currently executing expander
    volatile private Playlist.PlaylistExpander expander = null;

    // Currently executing loader
    volatile private Playlist.PlaylistFile loader = null;

    // true if cancelled operation
    volatile private boolean cancelled = false;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio166895_PlaylistManager() {
        super("Audio166895_PlaylistManager");
    }

    // ------------------------------------------------------------------------
    // loadPlaylist()
    // ------------------------------------------------------------------------
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        // Returns null unless the file loads, is not cancelled, has not failed and passes the age
        // check. A cancel or a failure without an exception writes no status here, so the LOADING
        // status set by the caller remains.
        Playlist playlist = null;

        // Kept in a field rather than a local so that onStartCommand and onDestroy can mark this
        // load as cancelled while it runs.
        loader = new Playlist.PlaylistFile();

        if (loader != null)
        {
            try
            {
            // Taken before the load, so time spent reading the file does not add to the playlist's
            // age.
            long currentTime = System.currentTimeMillis();

            loader.load(this, fileName);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                // For example, a file stamped 3,600,000 ms before currentTime has age 3,600,000,
                // which passes the default one-day limit of 86,400,000.
                long playlistAge = currentTime - loader.timestamp;

                // && binds tighter than ||, so a non-positive maxAge accepts any timestamp;
                // otherwise a timestamp later than currentTime gives a negative age and is treated
                // as STALE.
                if (maxAge <= 0 || playlistAge >= 0 && playlistAge <= maxAge) {
                    playlist = loader.toPlaylist(this);
                    writeStatus(PlaylistStatus.FRESH);
                } else
                    writeStatus(PlaylistStatus.STALE);
            }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass; in the reverse order the compiler rejects it as already caught.
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // ------------------------------------------------------------------------
    // readStatus()
    // ------------------------------------------------------------------------
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Returned when the preferences are missing or hold no status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read status from last operation
        SharedPreferences prefs = context.getSharedPreferences("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager", 0);

        // Enum valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlaylistStatus constant.
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    // ------------------------------------------------------------------------
    // getCurrentPlaylist()
    // ------------------------------------------------------------------------
    static Playlist getCurrentPlaylist()
    {
        // Static, so the playlist outlives each service instance for as long as the process lives.
        return currentPlaylist;
    }

    // ------------------------------------------------------------------------
    // setCurrentPlaylist()
    // ------------------------------------------------------------------------
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Validates its input, then writes through a PlaylistFile kept in the loader field. Success
     * ends in status SAVED and a PLAYLIST_SAVED broadcast; a null playlist, a null or empty name,
     * or an IOException ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            writeStatus(PlaylistStatus.SAVING);

            // Stored in loader, but onDestroy skips cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null)
            {
                // Should never get here
                return;
            }
            try
            {
                loader.save(this, filename);

                writeStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();

                // Receivers get the file name so they can tell which save completed.
                broadcastIntent.setAction("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // ------------------------------------------------------------------------
    // writeStatus()
    // ------------------------------------------------------------------------
    private void writeStatus(PlaylistStatus stat) {
        // The field copy lets broadcastError put the latest status into its intent without reading
        // the preferences back.
        status = stat;

        SharedPreferences prefs = getSharedPreferences("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager", 0);

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", stat.name());
                // commit writes synchronously, so a later readStatus from another component sees
                // this value; its boolean result is ignored.
                prefsEditor.commit();
            }
        }
    }

    // ------------------------------------------------------------------------
    // broadcastError()
    // ------------------------------------------------------------------------
    private void broadcastError(String fileName, String playlistId)
    {
        // Broadcast error
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was written last, which is why every caller writes the error
        // status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(broadcastIntent);
    }

    // ------------------------------------------------------------------------
    // isLoading()
    // ------------------------------------------------------------------------
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        // An expand also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // ------------------------------------------------------------------------
    // isExpanding()
    // ------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    // ------------------------------------------------------------------------
    // isSaving()
    // ------------------------------------------------------------------------
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        // An expand also counts as saving, since it can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // ------------------------------------------------------------------------
    // onCreate()
    // ------------------------------------------------------------------------
    public void onCreate()
    {
        super.onCreate();
    }

    // ------------------------------------------------------------------------
    // onDestroy()
    // ------------------------------------------------------------------------
    public void onDestroy()
    {
        // A load is cancelled here by setting its state, but a running save is not cut short, so a
        // file being written is not abandoned midway.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.PlaylistLoaderState.CANCELLED;

        // Stops an expansion still pending or running when the service goes away.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    // ------------------------------------------------------------------------
    // onHandleIntent()
    // ------------------------------------------------------------------------
    @Override protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread; a later intent waits until this one returns.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Read intent parameters

                writeStatus(PlaylistStatus.LOADING);

                // A null or empty name fails at once with ERROR_LOADING and no file access.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (fileName == null || "".equals(fileName))
                {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Checks the service-wide flag and the loader, and also any expander left in
                    // the field by an earlier expand in this same service instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // If operation cancelled
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Broadcast completion with name of playlist
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a receiver that calls getCurrentPlaylist on
                            // this broadcast sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Broadcast completion with error status
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
                        // the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                writeStatus(PlaylistStatus.EXPANDING);

                // Get current playlist
                Playlist currentlyExecutingPlaylist = Audio166895_PlaylistManager.getCurrentPlaylist();

                if (currentlyExecutingPlaylist != null)
                {
                    String playlistId = currentlyExecutingPlaylist.id;
                    Playlist sourcePlaylist = currentlyExecutingPlaylist;

                    // Read intent parameters

                    String[] fileNames = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypeNames = null;

                    // An ID of 0 is not a valid resource, so an absent extra makes getStringArray
                    // throw Resources.NotFoundException.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descripResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Get filename to save expanded playlist to
                    final String toFileName = intent.getStringExtra(EXTRA_FILENAME);

                    // Get whether to save expanded playlist
                    boolean saveAfterExpanding = !"".equals(toFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expanded playlist
                    Playlist playlist = null;

                    // cancelled is set only by onStartCommand and never cleared, so a cancel
                    // received earlier by this instance makes the expand stop here before any
                    // work.
                    if (cancelled)
                    {
                        // If operation cancelled
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        // Get resources
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null)
                            {
                                fileNames = resources.getStringArray(filesResID);
                                titles = resources.getStringArray(titlesResID);
                                descriptions = resources.getStringArray(descripResID);
                                trackTypeNames = resources.getStringArray(trackTypeResID);

                                // Copies the descriptive fields so the expanded playlist keeps the
                                // source's metadata; only the track list comes from resources.
                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.artwork = sourcePlaylist.artwork;

                                // The four arrays are passed as read; any pairing of their entries
                                // is done inside addTracks.
                                playlist = expander.addTracks(fileNames, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }

                    // A cancel that arrives during addTracks is reported here even when build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        // If operation cancelled
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        writeStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            // Update copy of currently play list with expanded one
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before sending, so receivers and a
                            // later SAVE work with the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, and savePlaylist then overwrites
                        // EXPANDED with SAVING and SAVED. A null toFileName passes the
                        // empty-string test and ends in savePlaylist as ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, toFileName);
                    }
                    else
                    {
                        // Since expander was not shutdown, operation must
                        // have failed.
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when nothing cancelled but no playlist was built, for example
                        // when getResources returned null or build returned null.
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No playlist to expand
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No earlier LOAD or EXPAND stored a playlist, so there is no ID to report.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // If no playlist has been loaded, savePlaylist turns this into ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio166895_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancel is handled in onStartCommand()
            }
        }
    }

    // ------------------------------------------------------------------------
    // onStartCommand()
    // ------------------------------------------------------------------------
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handle cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Runs on the main thread before the intent is queued, so it can reach work the worker
            // thread is doing now rather than waiting its turn.
            cancelled = true;

            // Signal loader to cancel
            if (loader != null) {
                // Sets the state directly so that the loader's isCancelled check sees the cancel.
                loader.state = Playlist.PlaylistFile.PlaylistLoaderState.CANCELLED;
            }

            // Signal expander to cancel
            if (expander != null) {
                expander.cancel();
            }

            // Stop service
            stopSelf();
        }

        // The CANCEL intent is still queued here and reaches onHandleIntent later, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
