/*
 * Runs playlist loading, expanding and saving as queued background requests, one at a time, picked
 * by the intent action (LOAD, EXPAND, SAVE, CANCEL). Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static query helpers can read progress from any context
 * without a service instance. Results go out as broadcasts with the DEFAULT category, carrying the
 * filename, playlist id or status name. The static currentPlaylist links the requests: a
 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so they need an earlier LOAD
 * or setCurrentPlaylist. CANCEL is handled on the calling thread and marks the loader or builder
 * currently in use.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166890_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors; written on the worker thread when a
     * LOAD or EXPAND succeeds.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; once set it stays true for this instance, so later LOAD and EXPAND
     * requests report cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced by each load and save, so it always refers to the most recent file operation;
     * onStartCommand and onDestroy reach into it to cancel.
     */
    private volatile Playlist.PlaylistFile playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistBuilder = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the persisted status rather than the instance field, so callers see the last status
     * any instance wrote; a stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus currentState = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return currentState;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand can end in
        // a save.
        if (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    public Audio166890_PlaylistManager() {
        super("Audio166890_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only when it exists, is pending or running, and the service is not
        // saving, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isPending() && !this.playlistLoader.isRunning()))) {
            this.playlistLoader.state = Playlist.PlaylistFile.PlaylistLoaderState.CANCELLED;
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a CANCEL reaches the request already running on the
        // worker thread; the intent is still passed to super and queued, where onHandleIntent
        // ignores it.
        if (!(intent == null || !"com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistFile.PlaylistLoaderState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, that is 24 hours, when the sender gives no age limit.
                long maxAgeMillis = intent.getLongExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent send = new Intent();
                        send.setAction("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        send.addCategory("android.intent.category.DEFAULT");
                        send.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS", this.status.name());
                        send.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(send);
                    } else if (loadedPlaylist != null) {
                        Intent sendLoaded = new Intent();
                        sendLoaded.setAction("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        sendLoaded.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast so receivers that call getCurrentPlaylist see
                        // the new playlist; status is already FRESH from loadPlaylist.
                        currentPlaylist = loadedPlaylist;
                        sendLoaded.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(sendLoaded);
                    }
                }
            } else if ("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a concurrent setCurrentPlaylist cannot change which
                // playlist is expanded partway through.
                Playlist currentlyLoadedPlaylist = currentPlaylist;
                if (currentlyLoadedPlaylist != null) {
                    String currentPlaylistId = currentlyLoadedPlaylist.id;
                    boolean saveAfterExpanding = false;
                    int filesResId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME");
                    // Saving is requested only when the extra flag is true and the filename is not
                    // empty; a missing filename still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    if (!("".equals(filename) || !intent.getBooleanExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = true;
                    }
                    // Catches a CANCEL that arrived before the expansion started, so no resources
                    // are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else if (currentlyLoadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistBuilder = new Playlist.PlaylistExpander(currentlyLoadedPlaylist.id, currentlyLoadedPlaylist.name);
                            if (this.playlistBuilder != null) {
                                // The four ids default to 0 when absent, and each must name a
                                // string-array resource; addTracks takes the arrays as parallel
                                // lists of file, title, description and type.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.playlistBuilder;
                                // Carries the loaded playlist's metadata over so the expanded
                                // playlist keeps the same description, category, author and
                                // artwork beside its new tracks.
                                playlistExpander.description = currentlyLoadedPlaylist.description;
                                playlistExpander.category = currentlyLoadedPlaylist.category;
                                playlistExpander.author = currentlyLoadedPlaylist.author;
                                playlistExpander.artwork = currentlyLoadedPlaylist.artwork;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Tested before the null check so a build cut short by cancel reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent sendExpanded = new Intent();
                        sendExpanded.setAction("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        sendExpanded.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        sendExpanded.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(sendExpanded);
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or missing filename
                // becomes ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the field first for this instance's broadcasts, then commits synchronously so
     * getStatus from another component sees the change at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist rv = null;
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader != null) {
            try {
                // Time is taken before the load, so the time spent reading the file is not counted
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long age = now - this.playlistLoader.timestamp;
                    // A non-positive limit turns the age check off; a negative age, meaning a
                    // timestamp in the future, counts as stale. Example: now 100000, timestamp
                    // 40000, limit 50000 gives age 60000, over the limit, so STALE and a null
                    // result.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        rv = this.playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rv;
    }

    /**
     * Status always comes from the instance field, so callers must call setStatus first; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    private void savePlaylist(Playlist list, String filename) {
        // An empty or null filename or a null playlist fails before any file work, with the
        // filename, possibly null, echoed in the error.
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader here, with status SAVING set just before, lets onDestroy see the
        // save and leave it running.
        this.playlistLoader = new Playlist.PlaylistFile(list);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
}
