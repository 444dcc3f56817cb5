package com.BelteVia.laguemosijiwaku.bonek;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.BelteVia.laguemosijiwaku.bonek.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service to help manage audio file downloads for caching
 */
public class AudioCacheService extends Service implements CacheStateTracker {

    /**
     * Null only after onDestroy. The public tracker methods check for null and fall back to empty
     * defaults.
     */
    private CacheStateTracker cache;
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private boolean loading, saving;
    /**
     * An empty cacheFileName means no cache file is in use yet, which setCacheFile relies on. An
     * empty pendingFileName means no load is waiting.
     */
    private String loadingFileName, savingFileName, cacheFileName = "", pendingFileName = "";

    private final Handler handler = new Handler();

    public AudioCacheService() {
        this.cache = new AudioCacheMap();
    }

    /**
     * Relays FileDownloader broadcasts as AudioCache broadcasts, but only for uris already present
     * in the map. Unknown or empty uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        /**
         * BroadcastReceiver to respond to file download broadcasts from the FileDownloader service
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.laguemosijiwaku.bonek.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    String path = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.TO_PATH");
                    cache.setStatus(uri, CacheState.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.laguemosijiwaku.bonek.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", uri);
                    broadcast.putExtra("com.example.laguemosijiwaku.bonek.extra.TO_PATH", path);
                    sendBroadcast(broadcast);
                }
            }
            if ("com.example.laguemosijiwaku.bonek.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    String path = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.TO_PATH");
                    // The flag is set before the status change, so anything reacting to DOWNLOADED
                    // already sees the item flagged.
                    cache.setItemFlag(uri, true);
                    cache.setStatus(uri, CacheState.DOWNLOADED);

                    // Autoplay is passed through from the downloader broadcast unchanged. It
                    // defaults to false when absent.
                    boolean autoplay = intent.getBooleanExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.laguemosijiwaku.bonek.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", uri);
                    broadcast.putExtra("com.example.laguemosijiwaku.bonek.extra.TO_PATH", path);
                    broadcast.putExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }
            } else
            if ("com.example.laguemosijiwaku.bonek.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    // A cancelled download only changes the status. No AudioCache broadcast is
                    // sent beyond the STATUS_CHANGE from the listener.
                    cache.setStatus(uri, CacheState.CANCELLED);
                }
            } else
            if ("com.example.laguemosijiwaku.bonek.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    cache.setStatus(uri, CacheState.ERROR);
                    String error = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.ERROR_MESSAGE");
                    // When the downloader sent a message, it is forwarded in the FILE extra.
                    // Otherwise a plain error with a blank FILE is sent.
                    if (error != null && error.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.laguemosijiwaku.bonek.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.laguemosijiwaku.bonek.extra.FILE", error);
                        sendBroadcast(broadcast);
                    } else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Tracks save results for savingFileName and releases any pending cache load once the save is
     * over.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        /**
         * BroadcastReceiver to respond to cache save broadcasts from the AudioCacheSaver service
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.laguemosijiwaku.bonek.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME");
                // Only the result for the file currently being saved counts. A stale or unrelated
                // SAVED broadcast leaves the saving state alone.
                if (file != null && file.equals(savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.laguemosijiwaku.bonek.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME", file);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFileName = "";
                    // setCacheFile sets a pending name when it switches files. The new file starts
                    // loading only after the old file's save has ended, so the old map is written
                    // out before it is replaced.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // If there's a cache waiting to be loaded, begin loading the pending cache
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else
            if ("com.example.laguemosijiwaku.bonek.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME");
                // Even a cancelled save releases any pending load, so switching files does not
                // stall.
                if (file != null && file.equals(savingFileName)) {
                    broadcastCancelled(file);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // If there's a cache waiting to be loaded, begin loading the pending cache
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else
            if ("com.example.laguemosijiwaku.bonek.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME");
                // A failed save still releases the pending load. The map that failed to save is
                // then replaced when the load completes.
                if (file != null && file.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // If there's a cache waiting to be loaded, begin loading the pending cache
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Installs a loaded map as the current cache when the reply matches loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        /**
         * BroadcastReceiver to respond to cache load broadcasts from the AudioCacheLoader service
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.laguemosijiwaku.bonek.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME");
                // Only the reply for the file currently loading is accepted. Replies for any other
                // file name, or with no name, are ignored.
                if (file != null && file.equals(loadingFileName)) {
                    // cacheFileName changes only here, after a load finishes. Until then,
                    // setCacheFile and onDestroy still see the previous file name.
                    cacheFileName = file;
                    // The loaded map replaces the current one, so the listener must be attached
                    // again here. Without it, status changes would stop reaching the STATUS_CHANGE
                    // broadcast and the client listener.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.example.laguemosijiwaku.bonek.extra.AUDIO_CACHE");
                    // A file that has just loaded is no longer waiting, so the pending name is
                    // cleared.
                    if (file.equals(pendingFileName))
                        pendingFileName = "";
                    // Attach the listener to the loaded map
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheState status) {
                            broadcastStatus(uri, status);
                            if (listener != null)
                                listener.onStatusChanged(uri, status);
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.laguemosijiwaku.bonek.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME", file);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFileName = "";
                }
            } else
            if ("com.example.laguemosijiwaku.bonek.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME");
                if (file != null && file.equals(loadingFileName)) {
                    broadcastCancelled(file);
                    loading = false;
                    loadingFileName = "";
                }
            } else
            if ("com.example.laguemosijiwaku.bonek.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME");
                if (file != null && file.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    @Override
    /**
     * Create receivers and intent filters
     */
    public void onCreate() {
        // The constructor already creates a map, so this mainly replaces the shared EMPTY map with
        // a usable one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Create a new map if there is no usable one
            cache = new AudioCacheMap();
        }
        // Status changes are forwarded as a STATUS_CHANGE broadcast first, then to the optional
        // client listener.
        cache.setListener(new CacheListener() {
            public void onStatusChanged(String uri, CacheState status) {
                broadcastStatus(uri, status);
                if (listener != null)
                    listener.onStatusChanged(uri, status);
            }
        });
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguemosijiwaku.bonek.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.laguemosijiwaku.bonek.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.laguemosijiwaku.bonek.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.laguemosijiwaku.bonek.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguemosijiwaku.bonek.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.laguemosijiwaku.bonek.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.laguemosijiwaku.bonek.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguemosijiwaku.bonek.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.laguemosijiwaku.bonek.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.laguemosijiwaku.bonek.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Register a receiver for broadcasts sent from within this application
     * @param receiver  the receiver to register
     * @param filter    the intent filter
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from API 33 onward. It limits these receivers to broadcasts
        // from this application. Older versions register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


    @Override
    /**
     * Unregister receivers, and save cache to storage
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // savingFileName was reset just above, so this save is not skipped as a duplicate. It has
        // to run before the cache is set to null, because saveCache does nothing without a cache.
        saveCache(cacheFileName);
        if (cache != null)
            cache.setListener(null);
        // From here on, every tracker method returns its empty default, and downloads, deletes and
        // loads do nothing.
        cache = null;
    }

    @Override
    /**
     * Process intent actions, then return not sticky so the service is not restarted after an OS "kill"
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START needs no work of its own. Starting the service runs onCreate, which sets up the
        // map and receivers.
        if (action.equals("com.example.laguemosijiwaku.bonek.AudioCache.action.START")) {
            // Starting the service needs no further work
        } else if (action.equals("com.example.laguemosijiwaku.bonek.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name. The same
            // default applies to LOAD_CACHE below.
            if (file == null || file.length() == 0)
                file = "com.example.laguemosijiwaku.bonek_cache.dat";
            saveCache(file);
        } else if (action.equals("com.example.laguemosijiwaku.bonek.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME");
            if (file == null || file.length() == 0)
                file = "com.example.laguemosijiwaku.bonek_cache.dat";
            loadCache(file);
        } else if (action.equals("com.example.laguemosijiwaku.bonek.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.example.laguemosijiwaku.bonek.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.laguemosijiwaku.bonek.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", false);
            // A missing FROM_URI reaches startDownload as null, which returns false without doing
            // anything.
            startDownload(uri, overwrite, autoplay);
        } else if (action.equals("com.example.laguemosijiwaku.bonek.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI");
            deleteItem(uri);
        }
        // Don't restart the service if it is killed by the OS
        return Service.START_NOT_STICKY;
    }

    @Override
    /**
     * Return a binder for this service
     */
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        IBinder binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    /**
     * Return true meaning onRebind will be called instead of onBind next time a client binds
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Broadcast a status change of a cache item
     * @param uri     the remote url of the item, used as a unique key
     * @param status  the current CacheState
     */
    final void broadcastStatus(String uri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguemosijiwaku.bonek.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, so receivers convert it back with
        // CacheState.valueOf.
        intent.putExtra("com.example.laguemosijiwaku.bonek.extra.STATUS", status.name());
        intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Broadcast "error"
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.laguemosijiwaku.bonek.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is always present on this broadcast, as a blank string.
        intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FILE", "");
        sendBroadcast(intent);
    }



    /**
     * Begin saving the cache file to disk
     * @param file  the cache file name
     */
    private void saveCache(String file) {
        // A save for the file already being saved is skipped. An empty name means no file is in
        // use, so nothing is saved. A null cache, after onDestroy, is never saved.
        if (file != null && file.length() > 0 && cache != null
                && !file.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cache is put into the intent as the concrete AudioCacheMap type, so the field
            // must hold an AudioCacheMap whenever a save runs.
            final AudioCacheMap c = (AudioCacheMap)cache;
            intent.putExtra("com.example.laguemosijiwaku.bonek.extra.AUDIO_CACHE", c);
            intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME", file);
            saving = true;
            savingFileName = file;
            startService(intent);
        }
    }

    /**
     * Begin loading the cache file from disk
     * @param file  the cache file name
     */
    final void loadCache(String file) {
        // A second load request for the file already loading is dropped until its reply arrives.
        if (file != null && file.length() > 0 && cache != null
                && !file.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME", file);
            loading = true;
            loadingFileName = file;
            startService(intent);
            // Loading the pending file directly consumes the pending request, so the saver
            // receiver will not start it a second time.
            if (file.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Set the cache file name
     */
    public final void setCacheFile(String file) {
        // If a cache file is already in use, save it first; the new file is loaded once saving ends
        if (file.length() > 0) {
            // No file is in use yet, so there is nothing to save first and the file is loaded
            // directly.
            if (cacheFileName == null || cacheFileName.length() == 0) {
                loadCache(file);
            } else {
                // A different file is queued as pending, and the current file is saved first. The
                // saver receiver starts the load once that save ends.
                if (!file.equals(cacheFileName)) {
                    pendingFileName = file;
                    saveCache(cacheFileName);
                } else {
                    // Asking for the file already in use cancels any earlier pending switch.
                    pendingFileName = "";
                }
            }
        }
    }


    /**
     * Cancel the download of an item if it is downloading
     * @param uri   the remote url of the item, used as a unique key
     */
    public final void cancelDownload(String uri) {
        // Only items in the DOWNLOADING state are cancelled. Items still QUEUED or in any other
        // state are left as they are.
        if (cache != null && uri != null && uri.length() > 0) {
            CacheState status = cache.getStatus(uri);
            if (status == CacheState.DOWNLOADING) {
                // The CANCEL action is sent to the FileDownloader component explicitly, with the
                // uri identifying which download to stop.
                Intent intent = new Intent("com.example.laguemosijiwaku.bonek.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**
     * Delete the cached file and set the item ready to be downloaded again
     * @param uri   the remote url of the item, used as a unique key
     * @return      true if the item is cached and its deletion was handled
     */
    public final boolean deleteItem(final String uri) {
        boolean result = false;
        if (cache != null && uri != null && uri.length() > 0) {
            if (CacheSettings.isCachingEnabled()) {
                // The result is true once the item is reported as cached, even if its path is
                // empty or the delete later fails. The actual outcome arrives later as a DELETED
                // or ERROR broadcast.
                if (cache.isCached(uri)) {
                    result = true;
                    // If it's already in cache, get the current path
                    final String path = cache.getFilePath(uri);
                    // A cached item with an empty path is left unchanged, although true is still
                    // returned.
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // Deletion finishes asynchronously. The cache field is read inside the
                            // callback when it runs, not when the delete is started, and is null
                            // if the service was destroyed meanwhile.
                            new FileDeleter(new DeleteListener() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        // If delete succeeds, set item ready to be re-downloaded
                                        if (cache != null) {
                                            cache.setItemFlag(uri, false);
                                            cache.setStatus(uri, CacheState.READY);
                                        }
                                        Intent intent = new Intent();
                                        intent.setAction("com.example.laguemosijiwaku.bonek.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", uri);
                                        intent.putExtra("com.example.laguemosijiwaku.bonek.extra.TO_PATH", path);
                                        sendBroadcast(intent);
                                    } else {
                                        // The error text includes the local path. The FILE extra
                                        // carries the uri so receivers can match the failed item.
                                        String text = getString(R.string.unable_to_delete_file, path);
                                        Intent intent = new Intent();
                                        intent.setAction("com.example.laguemosijiwaku.bonek.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.example.laguemosijiwaku.bonek.extra.ERROR_MESSAGE", text);
                                        intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FILE", uri);
                                        sendBroadcast(intent);
                                    }
                                }
                            }).execute(path);
                        } else {
                            // If file doesn't exist, set item ready to be re-downloaded
                            cache.setItemFlag(uri, false);
                            cache.setStatus(uri, CacheState.READY);
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Broadcast cancelled file status
     * @param file   the file name of the cache that was cancelled
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguemosijiwaku.bonek.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FILENAME", file);
        sendBroadcast(intent);
    }



    /**
     * Get the AudioCacheMap item corresponding to the uri
     * @param uri   the remote url of the item, used as a unique key
     * @return      a cache item, or an empty item if the cache is null
     */
    @Override
    public final CacheItem getItem(String uri) {
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }


    /**
     * Check to see if the cache already contains the item
     * @param uri   the remote url of the item, used as a unique key
     * @return      true if the uri exists in the cache, false if not or if null
     */
    @Override
    public final boolean containsItem(String uri) {
        return (cache != null) ? cache.containsItem(uri) : false;
    }


    /**
     * get the folder in which cached items are saved
     * @return  the cache folder path, or a blank string if the cache is null
     */
    @Override
    public final String getCachePath() {
        return (cache != null) ? cache.getCachePath() : "";
    }


    /**
     * get the display name of the file for formatting within the user interface
     * @param uri the source Uri string
     * @return The display name of the cached audio file, or a blank string if the cache is null
     */
    @Override
    public final String getDisplayName(String uri) {
        return (cache != null) ? cache.getDisplayName(uri) : "";
    }


    /**
     * Set the cache listener
     * @param listener  the cache listener
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }


    /**
     * get the path at which the cached item is saved, or a blank string if the cache is null
     * @param uri   the remote url of the item, used as a unique key
     * @return  the path at which the cached item is saved
     */
    @Override
    public final String getFilePath(String uri) {
        return (cache != null) ? cache.getFilePath(uri) : "";
    }


    /**
     * Generate a path to store a cached file from the uri string
     * @param uri The remote uri string where the file will be downloaded from
     * @return The local path the media file will be downloaded to
     */
    @Override
    public final String generatePath(String uri) {
        return (cache != null) ? cache.generatePath(uri) : "";
    }


    /**
     * Check whether there is a cached copy of this item
     * @param uri the url of the item, used as a unique key
     * @return true if the cache reports the item as cached, false if not or if the cache is null
     */
    @Override
    public final boolean isCached(String uri) {
        return (cache != null) ? cache.isCached(uri) : false;
    }


    /**
     * Get the CacheState of the file, or CacheState.NONE if cache is null
     * @param uri   the remote uri string where the file will be downloaded from
     * @return      The caching status of the item, as per the CacheState enum
     */
    @Override
    public final CacheState getStatus(String uri) {
        return (cache != null) ? cache.getStatus(uri) : CacheState.NONE;
    }


    /**
     * Set the cache progress
     * @param uri       the remote url of the item, used as a unique key
     * @param progress  cache progress as a percentage 0 - 100 percent
     */
    @Override
    public final void setItemProgress(String uri, int progress) {
        if (cache != null) {
            cache.setItemProgress(uri, progress);
        }
    }


    /**
     * Set the cache progress and status of an item
     * @param uri       the remote url of the item, used as a unique key
     * @param progress  cache progress as a percentage 0 - 100 percent
     * @param newState  the cache state as an enum constant
     */
    @Override
    public final void setItemState(String uri, int progress, CacheState newState) {
        if (cache != null) {
            cache.setItemState(uri, progress, newState);
        }
    }


    /**
     * Set the current status of an item
     * @param uri       the remote url of the item, used as a unique key
     * @param newStatus The new status of the item, as an enum constant
     */
    @Override
    public final void setStatus(String uri, CacheState newStatus) {
        if (cache != null) {
            cache.setStatus(uri, newStatus);
        }
    }


    /**
     * Set the item's path
     * @param uri   the remote url of the item, used as a unique key
     * @param path  the media file save path
     */
    @Override
    public final void setItemPath(String uri, String path) {
        if (cache != null) {
            cache.setItemPath(uri, path);
        }
    }


    /**
     * Set the item's flag
     * @param uri   the remote url of the item, used as a unique key
     * @param flag  the flag value
     */
    @Override
    public final void setItemFlag(String uri, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(uri, flag);
        }
    }


    /**
     * Call the FileDownloader service to download the file in background and update cache map
     * Does not download again if the item is cached and its file exists, unless overwrite is set
     * @param uri   the remote url of the item, used as a unique key
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
        if (cache != null && uri != null && uri.length() > 0) {
            // overwrite skips the already-cached check entirely. The item is then queued again
            // even if a file exists.
            if (!overwrite && cache.isCached(uri)) {
                // If it's already in cache, get the current path
                String path = cache.getFilePath(uri);
                // A cached item whose file no longer exists falls through and is downloaded again.
                if (new File(path).exists()) {
                    // The item is marked READY and ALREADY_IN_CACHE is sent instead of starting a
                    // download. True is returned as if a download had been handled.
                    cache.setStatus(uri, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.laguemosijiwaku.bonek.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", uri);
                    intent.putExtra("com.example.laguemosijiwaku.bonek.extra.TO_PATH", path);
                    intent.putExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // Check cache settings to see if we may initiate downloads
            if (CacheSettings.isCachingEnabled()) {
                // The item is marked QUEUED before the downloader starts. The downloader's own
                // DOWNLOADING broadcast moves it on from there.
                cache.setStatus(uri, CacheState.QUEUED);
                File root = new File(cache.getCachePath());
                // The result of mkdirs is ignored, because it also returns false when the folder
                // already exists.
                root.mkdirs();
                String path = cache.generatePath(uri);
                // The generated path is stored first, and TO_PATH is then read back from the map.
                // The downloader therefore receives whatever path the map keeps for the uri.
                cache.setItemPath(uri, path);
                // Call the file downloader service class to download the file
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", uri);
                intent.putExtra("com.example.laguemosijiwaku.bonek.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.example.laguemosijiwaku.bonek.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", autoplay);
                // The downloader always receives OVERWRITE false. The caller's overwrite only
                // bypasses the already-cached check above.
                intent.putExtra("com.example.laguemosijiwaku.bonek.extra.OVERWRITE", false);
                // Only audio is requested, and text/html is listed as an unacceptable response
                // type for the downloader.
                ArrayList<String> error = new ArrayList<>();
                error.add("text/html");
                intent.putStringArrayListExtra("com.example.laguemosijiwaku.bonek.extra.UNACCEPTABLE_MIME_TYPES", error);
                startService(intent);
                return true;
            }
        }
        return false;
    }

}
