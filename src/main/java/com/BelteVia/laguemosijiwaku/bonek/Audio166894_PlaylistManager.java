/*
 * A background service that loads, expands and saves playlists, one request at a time, with each
 * request given as an Intent action. LOAD reads a playlist file and checks its age. EXPAND builds
 * a full playlist from the static current playlist and four string-array resources, and can then
 * save it. SAVE writes the current playlist to a file. Each step records its status in shared
 * preferences, where the static is* helpers can read it from other components. Results go out as
 * broadcasts. CANCEL is handled in onStartCommand, so it takes effect while a request is still
 * running.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.BelteVia.laguemosijiwaku.bonek.Playlist.PlaylistExpander;
import com.BelteVia.laguemosijiwaku.bonek.Playlist.PlaylistFile;
import com.BelteVia.laguemosijiwaku.bonek.Playlist.PlaylistFile.PlaylistLoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Audio166894_PlaylistManager service is used to save, load and expand playlists in the
 * background.  Its operations are controlled using Intents.
 * 
 */
public class Audio166894_PlaylistManager extends IntentService {
    /**
     * Written only through setStatus and read by onDestroy and the broadcasts. It is volatile
     * because onDestroy runs on the main thread while setStatus runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The only assignment sets this to true. After that, later LOAD and EXPAND requests in the
     * same service instance report cancellation instead of running.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared across service instances and with callers. LOAD and EXPAND replace
     * it when they succeed, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * This and store are fields, not locals, so that onStartCommand and onDestroy can cancel the
     * running job from the main thread.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistFile store;

    public Audio166894_PlaylistManager() {
        super("Audio166894_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist, or null if the load was cancelled or failed, the file is stale,
     * missing or unreadable. The stale, fresh, not-found and error cases each set a status. Cancel
     * and failure leave the status at LOADING. With maxAge 86400000 and a file timestamp 90000000
     * ms before the start, age exceeds maxAge and the result is STALE. A timestamp in the future
     * gives a negative age and is also STALE. A maxAge of zero or less turns the check off.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        store = new PlaylistFile();
        if (store != null) {
            try {
                // Captured before the load, so age is measured from when loading began and does
                // not include how long the read took.
                long loadStartTime = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.hasFailed()) {
                    // Loading was cancelled or aborted
                } else {
                    long age = loadStartTime - store.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the current state of the service
     * 
     * @param contextWrapper
     *            the wrapper of the application context of the caller
     * @return the current status of the service
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN if no status was ever stored. The stored string must match a
        // PlaylistStatus constant name, because valueOf accepts nothing else. The preferences name
        // must match the one in setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.example.laguemosijiwaku.bonek.Audio166894.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the playlist the service operates on.
     * 
     * @param playlist
     *            the playlist to process
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Callers set this before sending EXPAND or SAVE, since both read the static field.
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename, and returns early. Bad input or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFile(playlist);

            if (store != null) {
                try {
                    store.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent finishIntent = new Intent();
                    finishIntent
                            .setAction("com.example.laguemosijiwaku.bonek.Audio166894.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    finishIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    finishIntent.putExtra(
                            "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(finishIntent);
                    // Returning here keeps the error status and error broadcast below for failures
                    // only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the state/progress of the service
     * 
     * @param status
     *            the new service status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so broadcasts in this process see the new value. commit writes
        // synchronously, so readStatus in another component sees the status once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.example.laguemosijiwaku.bonek.Audio166894.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status before calling this.
     * Filename and playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent finishIntent = new Intent();
        finishIntent
                .setAction("com.example.laguemosijiwaku.bonek.Audio166894.PlaylistManager.broadcast.ERROR");
        finishIntent.addCategory(Intent.CATEGORY_DEFAULT);
        finishIntent.putExtra(
                "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
            finishIntent
                    .putExtra(
                            "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME",
                            filename);
        if (playlistId != null)
            finishIntent
                    .putExtra(
                            "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);

        sendBroadcast(finishIntent);
    }

    /**
     * Checks if the service is currently expanding a playlist.
     * 
     * @param contextWrapper
     *            the wrapper of the application context of the caller
     * @return true if a playlist expansion is in progress, false otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the service is currently loading or expanding a playlist.
     * 
     * @param contextWrapper
     *            the wrapper of the application context of the caller
     * @return true if a playlist loading or expansion is in progress, false otherwise
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the service is currently saving or expanding a playlist.
     * 
     * @param contextWrapper
     *            the wrapper of the application context of the caller
     * @return true if a playlist saving or expansion is in progress, false otherwise
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled. A save is left to finish so it is not cut off
        // partway. Any running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING && store != null
                && (store.isRunning() || store.isPending())) {
            store.state = PlaylistLoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The status is set to LOADING before any work, so pollers see it even while the
            // filename is being checked.
            if ("com.example.laguemosijiwaku.bonek.Audio166894.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the maximum age defaults to 86400000 ms, which is 24
                // hours.
                long maxAge = intent.getLongExtra(
                        "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns. The service-wide
                    // flag, the store or the expander can each signal it.
                    if (cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent finishIntent = new Intent();
                            finishIntent
                                    .setAction("com.example.laguemosijiwaku.bonek.Audio166894.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            finishIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is updated before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            finishIntent
                                    .putExtra(
                                            "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME",
                                            filename);
                            sendBroadcast(finishIntent);
                        }
                    } else {
                        // The STATUS extra carries what loadPlaylist set, such as STALE, NOT_FOUND
                        // or ERROR_LOADING. When the store reported failure, it is still LOADING.
                        Intent finishIntent = new Intent();
                        finishIntent
                                .setAction("com.example.laguemosijiwaku.bonek.Audio166894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        finishIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        finishIntent.putExtra(
                                "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS",
                                status.name());
                        finishIntent
                                .putExtra(
                                        "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME",
                                        filename);
                        sendBroadcast(finishIntent);
                    }
                }
            } else if ("com.example.laguemosijiwaku.bonek.Audio166894.PlaylistManager.action.EXPAND".equals(action)) {
                // Resource IDs default to 0 when their extras are absent. Filename and the save
                // flag start empty so that a missing current playlist leaves them unset.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist curPl = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                int expanderResId = 0;
                int chapterTitlesResId = 0;
                int chapterDescriptionsResId = 0;
                int chapterTrackTypesResId = 0;
                String filename = null;
                boolean save = false;

                if (curPl != null) {
                    playlistId = curPl.id;
                    expanderResId = intent.getIntExtra(
                            "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILES_RES_ID", 0);
                    chapterTitlesResId = intent.getIntExtra(
                            "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TITLES_RES_ID", 0);
                    chapterDescriptionsResId = intent.getIntExtra(
                            "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    chapterTrackTypesResId = intent.getIntExtra(
                            "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent
                            .getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(
                                "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                }
                if (curPl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked before any resource work, so a cancel that came earlier skips the whole
                // build.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                    return;
                } else if (curPl != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the current playlist's id and name. The author,
                        // description, category and artwork are copied below, so the built
                        // playlist keeps the same metadata.
                        expander = new PlaylistExpander(
                                curPl.id, curPl.name);
                        if (expander != null) {
                            // All four IDs must name existing string-array resources, because
                            // getStringArray throws Resources.NotFoundException for an unknown ID
                            // such as the default 0.
                            String[] files = res.getStringArray(expanderResId);
                            String[] titles = res
                                    .getStringArray(chapterTitlesResId);
                            String[] descriptions = res
                                    .getStringArray(chapterDescriptionsResId);
                            String[] trackTypes = res
                                    .getStringArray(chapterTrackTypesResId);

                            expander.author = curPl.author;
                            expander.description = curPl.description;
                            expander.category = curPl.category;
                            expander.artwork = curPl.artwork;
                            // Tracks are added from the four arrays and then built in one chain,
                            // and the result becomes the new playlist.
                            playlist = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();

                        }
                    }
                }
                // A cancel that came in during the build is seen here through the expander, and
                // the built result is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }

                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent finishIntent = new Intent();
                        finishIntent
                                .setAction("com.example.laguemosijiwaku.bonek.Audio166894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        finishIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one before the broadcast, and
                        // a later SAVE writes this expanded version.
                        currentPlaylist = playlist;
                        finishIntent
                                .putExtra(
                                        "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                        sendBroadcast(finishIntent);
                    }
                    // The save runs after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.example.laguemosijiwaku.bonek.Audio166894.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever is in the static current playlist at the time this request
                // is handled.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent
                        .getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            } else if ("com.example.laguemosijiwaku.bonek.Audio166894.PlaylistManager.action.CANCEL".equals(action)) {
                // No-op - the cancel field has been set in onStartCommand, so
                // there will be no more processing after the current job
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        // This runs on the main thread as soon as the Intent arrives, not after queued requests,
        // so CANCEL can reach the running store and expander right away. Every Intent, CANCEL
        // included, is still passed to super and queued, where onHandleIntent ignores CANCEL.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.laguemosijiwaku.bonek.Audio166894.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = PlaylistLoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, startFlags, startId);
    }
}
