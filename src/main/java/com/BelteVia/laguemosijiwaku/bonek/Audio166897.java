/*
 * Shows one audio playlist in a RecyclerView, with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar, elapsed and total times, and the now-playing title. The activity binds to
 * AudioService in onStart and releases it in onStop. Around that binding it registers three
 * receivers, for player state, for playlist manager results and for ringtone results, and they
 * redraw the controls and the list as broadcasts arrive. The playlist is either built directly
 * from the track resource arrays or, when expandable, loaded and expanded by
 * Audio166897_PlaylistManager through start-service intents, with the result handed back through
 * the manager's static current playlist. Shuffle and repeat choices persist in a shared
 * preferences file and are pushed both to the local Playlist and to the service's copy. Per-track
 * context menu actions lead to ringtone setting behind a two-step permission flow, sharing, cache
 * downloads, and a track info dialog filled by background tasks.
 */
package com.BelteVia.laguemosijiwaku.bonek;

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
import android.media.AudioManager;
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

public class Audio166897 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set only by onToolbarSwatchReady when the swatch supplies a background color other than -1,
     * and painted onto the music_controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved in the
     * instance state and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Broadcasts, clicks and
     * menu actions can arrive before binding completes, so nearly every use checks it for null
     * first.
     */
    private AudioService audioService;

    /**
     * These receivers are created and registered in onStart and unregistered and nulled in onStop,
     * so the null check in onStart registers each receiver at most once per visible period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a running reconciliation stops between playlist items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should be on screen. showTrackInfo sets it before
     * showDialog(2), the OK button and cancel clear it, and it is saved so a recreated activity
     * knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description in the track info dialog; saved from the scroll view,
     * restored in onCreate, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These five strings are written by setTrackInfoFields and round-trip through the saved
     * instance state, so the track info dialog can be refilled after recreation without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is parcelled into the saved state, read by
     * onPrepareDialog for dialog 3, and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Current info fetch; cancelled in onDestroy and when the progress dialog is cancelled, and
     * replaced each time dialog 3 is prepared.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose fetch returned the empty result; hasNewHtml compares
     * against it so that stream is not fetched again. Declared volatile so a write from one thread
     * is visible to others.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true the playlist
     * goes through the manager service (load, expand, save); when false it is built in onCreate
     * straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView seeks to track 0 and then
     * clears the flag.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set true while the activity hands over its non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null when the menu has not been built or the action
     * was removed; startRefreshAnimation only records a deferred request while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to show refresh progress once onCreateOptionsMenu finds the refresh item;
     * saved across recreation so an expansion in flight keeps its spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; true for expandable playlists, saved
     * and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Activity's own playlist. When the service already holds the same playlist, this field is
     * replaced by the service's instance so both sides share one current index and state.
     */
    private Playlist playlist;
    private CacheStateTracker cacheStateTracker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfoHelper.getThemeColor, and it is
     * passed to getAppName for the share fallback text.
     */
    int defaultTextId = -1;
    /**
     * Together with pendingTrackIndex this remembers a ringtone request across the permission
     * dialogs and the settings screen; -1 in both means nothing is pending. Request codes 1, 2 and
     * 3 are ringtone, notification and alarm.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder tint until applyToolbarColors runs. Primary tints the transport buttons, the
     * texts and the active mode indicators; accent tints inactive indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private static boolean sEnabled = true;
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper sParentReachability = new AndromoActivity.ActivityHelper();
    /**
     * serviceStarted records that a bind was requested and serviceBound that the connection
     * arrived. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is also released.
     */
    private boolean serviceStarted = false;
    private boolean serviceBound = false;
    /**
     * Set and cleared by cacheConnection; when null, cache actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Feature switches for the ringtone, notification, alarm and share context items and the share
     * options item; all start enabled here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility for the blinking elapsed time: true shows it, false hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * task callbacks use it to do dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when there is no default display.
     */
    private int rotation = -1;

    /**
     * Receives a broadcast Intent when the media player state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receives a broadcast Intent when audio playback has stopped, transitioned from one set of
         * information to another, or progressed further in a stream.
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared against the five actions registered in onStart.
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so events about another playlist never touch these controls.
            if (isPlayingPlaylist()) {
                if ("com.example.laguemosijiwaku.bonek.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.STATE");
                    int playerType = intent.getIntExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlaybackState constant, because valueOf throws
                    // for any other name and for a missing extra.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused:
                            updateControls(false);

                            if (blinkHelper != null)
                                blinkHelper.start();

                            break;

                        // Playing restarts the seek bar refresh and stops the blink; the time view
                        // is forced visible because the blink may have left it hidden.
                        case Playing: {
                            updateSeekBar();
                            updateControls(true);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        // Preparing takes the title from the service, shows the playing controls
                        // and rewinds the bar and time to zero before the new track's position is
                        // known.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updateControls(true);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            break;

                        // onStop nulls seekBar, so it is looked up again here before it is reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");

                            updateControls(false);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked only when it shows something other than the
                            // no_track placeholder, so the placeholder survives a stop.
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows show per-track state, so the whole list is redrawn after any state
                    // change. recyclerView is set in onCreate before receivers are registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.example.laguemosijiwaku.bonek.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position extra is in the same units as the seek bar, whose maximum
                        // updateSeekBar sets from the service duration; a missing extra moves the
                        // bar to 0.
                        int position = intent.getIntExtra("com.example.laguemosijiwaku.bonek.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.example.laguemosijiwaku.bonek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Title rules: a null or empty text becomes no_track. A non-empty text is
                    // replaced by an empty string while the service is stopped and the title is
                    // not already no_track. For example, text "Song A" arriving while stopped,
                    // with the title showing "Song B", clears the title.
                    String status = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.NOW_PLAYING_TEXT");

                    if ((status != null) && (status.length() != 0)) {
                        if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && ! statusText.equals(getString(R.string.no_track)))
                            status = "";
                    } else
                        status = getString(R.string.no_track);

                    setTrackTitle(status);
                } else if ("com.example.laguemosijiwaku.bonek.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.example.laguemosijiwaku.bonek.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the current title unchanged.
                    String status = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.ERROR_MESSAGE");

                    if (status != null)
                        setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.laguemosijiwaku.bonek.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests this activity sends to
     * Audio166897_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // syncWithService is worked out before the playlist field is replaced, so it compares
            // the service's list with the old local list. The service is updated only when it has
            // no playlist or was already on this one.
            if ("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncWithService = ((audioService != null) &&
                                           ((audioService.getPlaylist() == null) ||
                                            audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes come from preferences and overwrite those of the loaded list, so the
                // user's last choice wins over what was saved with it.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedList = Audio166897_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptPlaylist runs before the view refresh so a matching service gets the
                    // new list with its current track index carried over.
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Loaded list is saved back through the manager after the stored modes were
                    // applied to it.
                    savePlaylist();

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the elapsed time resumes
                    // blinking.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            } else if ("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing loaded, the list is rebuilt from the track resources.
                expandPlaylist();
            } else if ("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as for a loaded list, except that nothing is saved here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean syncWithService = ((audioService != null) &&
                                           ((audioService.getPlaylist() == null) ||
                                            audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedList = Audio166897_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Spinner stops whether or not an expanded list came back.
                stopRefreshAnimation();
            } else if ("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect, stopping the refresh spinner.
                String statusStr = intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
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
     * Receives broadcast Intents from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection to the audio player service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        /**
         * Called when a connection is made to the audio player service.
         * @param className The AudioService component that was connected.
         * @param svc       The IBinder object for communicating with AudioService.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder svc) {
            // Service object is taken out of the ServiceBinder the service returns.
            audioService = (AudioService)((ServiceBinder)svc).service.get();
            serviceBound = true;

            // Seek bar, times and controls are redrawn now that the service's state can be read.
            updateSeekBar();

            // A service that is already paused resumes the blinking time display.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            // Playlists are reconciled: an empty service gets this list without autoplay; a
            // service already holding the same playlist lends its instance, which becomes the
            // local field and the adapter's data; a different non-empty service list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist mediaPlaylist = audioService.getPlaylist();

                if ((mediaPlaylist == null) || (mediaPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(mediaPlaylist)) {
                    // Local and service sides now share one object, so later index changes on
                    // either side show on both.
                    playlist = mediaPlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(mediaPlaylist);
                }

                // Pending refresh plays from the first track once the service is available.
                if (pendingPlaylistRefresh) {
                    seekTo(0);

                    pendingPlaylistRefresh = false;
                }
            }

            // Indicators are redrawn from stored preferences even when no playlist exists yet.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        /**
         * Called when a connection is lost to the audio player service.
         * @param className The AudioService component that was disconnected.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Called when a connection is made to the audio cache service.
         * @param className The AudioCacheService component that was connected.
         * @param svc       The IBinder object for communicating with AudioCacheService.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder svc) {
            // Cache service object is taken out of the ServiceBinder, as for the player.
            cacheService = (AudioCacheService)((ServiceBinder)svc).service.get();
            cacheServiceBound = true;

            // Cache index file for this activity's tracks.
            cacheService.setCacheFile("Audio166897_cache.dat");
        }

        /**
         * Called when a connection is lost to the audio cache service.
         * @param className The AudioCacheService component that was disconnected.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The tracker depends on the cache service and is dropped with the connection.
            cacheStateTracker = null;
        }
    };

    /**
     * Background pass that brings cache entries into line with the files on disk and with the
     * player's state. It returns true when any entry changed, and onPostExecute then redraws the
     * list. The activity field must be set before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio166897 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... arguments) {
            boolean listChanged = false;

            // Nothing is done without both a playlist and a bound cache service; the result is
            // then false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Settings are read once per run, so a change mid-run takes effect on the next
                // run.
                boolean checkingFiles = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays some other playlist, the current item is the empty
                    // item, so no row of this list counts as current.
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = ((isPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();

                    // isCancelled is checked each iteration, so the cancel in onStop stops the
                    // pass between items.
                    for (int i = 0; ((i < itemCount) && (! isCancelled())); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A downloaded entry stays valid only while file checking confirms its file.
                                if (cacheItem.cached && ! (checkingFiles && activity.isCachedFilePresent(uri))) {
                                    // With caching disabled, checkingFiles is false, so every
                                    // entry marked cached is unflagged; with it enabled, only
                                    // entries whose file is missing are.
                                    activity.cacheService.setItemFlag(uri, false);

                                    listChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued entry starts downloading only when auto-download is on
                                // and the item is cacheable and not a live stream; the download is
                                // started without autoplay.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (! item.type.isLiveStream())
                                            activity.cacheService.startDownload(item.uri, false,
                                                                      false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                           (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Any entry still marked playing or streaming that is not the
                                    // current track of the service's playlist is set back to
                                    // STOPPED.
                                    if (! isPlaylist || ! isCurrentItem) {
                                        activity.cacheService.setStatus(uri,
                                                                          CacheItem.CacheState.STOPPED);

                                        listChanged = true;
                                    }
                                }
                            }

                            // Runs after the stale-status reset so the current track ends up
                            // STREAMING, PLAYING or PAUSED as the service reports; a stopped
                            // service leaves it as it was.
                            if (isPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                        listChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                        listChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached flags are checked against the
                    // files.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; ((i < itemCount) && (! isCancelled())); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.containsItem(uri) &&
                                activity.cacheService.getItem(uri).cached &&
                                ! (checkingFiles && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setItemFlag(uri, false);

                                listChanged = true;
                            }
                        }
                    }
                }
            }

            return listChanged;
        }

        @Override
        protected final void onPostExecute(Boolean listChanged) {
            // A cancelled task leaves the list untouched, even if entries changed before the
            // cancel.
            if (! isCancelled()) {
                if (listChanged && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Blinks the elapsed time display while playback is paused.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // Each run flips the flag, so successive ticks alternate visible and invisible;
                // callers that stop the blink set the view visible themselves.
                blinkOn = (! blinkOn);
            }
        }
    });

    /**
     * Updates the progress bar and elapsed time display.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Runs every 1000 ms while the service plays; the chain ends when playback stops or
            // when onStop nulls seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 from getPosition means no position is known, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String timeString = TimeFormatter.format(position);

                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(position);

                        setCurrentTime("0:00");
                    }

                    // Only a playing service reposts the updater; updateSeekBar starts the chain
                    // again later.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     * @param savedInstanceState If the activity is being re-initialized after previously being
     *                           shut down, this Bundle contains the most recent data; otherwise,
     *                           this value is <code>null</code>.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Base class sets the layout through setContentView(), so the views looked up below exist
        // from here on.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio166897_activity_title);

        // Music controls come from a ViewStub; NO_ID as the inflated id keeps the ids of the
        // inflated layout, which later lookups such as R.id.music_controls rely on.
        ViewStub controlsStub = findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View controlsView = controlsStub.inflate();

            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is optional; a missing button is skipped rather than failing. The activity
        // handles all their clicks in onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain the recycler, since it is used without a null check here and
        // throughout.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Only resolved the first time, while it still holds the -1 marker.
        if (defaultTextId == -1)
            defaultTextId = AppInfoHelper.getThemeColor(this);

        boolean refreshNeeded = false;

        // Restores what onSaveInstanceState wrote. refreshNeeded is true when a track info dialog
        // was open or a fetch was pending, which makes the later load ask for age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            refreshNeeded = showingTrackInfo || (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restored title is applied at once so the screen does not flash empty before the
            // service reports.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;

        // A load already in progress in the manager is not restarted, for example after rotating
        // mid-load.
        if (! Audio166897_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio166897_track_types, R.array.Audio166897_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Age passed as MAX_AGE_MILLISECS: 86400000 ms is 24 hours, or 0 when track info
                // was involved.
                long minimumAge = ((showingTrackInfo || refreshNeeded) ? 0L : 86400000L);

                startPlaylistLoad(minimumAge);
            } else {
                // Non-expandable lists are built synchronously from four parallel resource arrays
                // under a fixed id, with modes from preferences, then shown at once.
                Playlist.PlaylistExpander playlistExpander =
                    new Playlist.PlaylistExpander(this);

                playlistExpander.id = "Audio166897/playlist_639806_417767_166897";
                playlistExpander =
                    playlistExpander.addTracks(this,
                                                        R.array.Audio166897_track_files,
                                                        R.array.Audio166897_track_titles,
                                                        R.array.Audio166897_track_descriptions,
                                                        R.array.Audio166897_track_types);
                playlistExpander.autoPlayMode = Playlist.AutoPlayMode.AUTOMATIC;
                playlistExpander.shuffleMode = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                playlistExpander.activityClassName = getClass().getName();

                playlist = playlistExpander.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio166897_track_types, R.array.Audio166897_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in flight keeps its spinner, or records it until the menu exists.
            if (Audio166897_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, layout);

        WindowManager windowMgr = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();

        if (display != null) {
            // getDefaultDisplay can return null, in which case rotation keeps its -1 marker.
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the tint colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending info fetch is cancelled so its callback does not touch a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        // Dropping the service reference makes any late receiver or callback skip service work.
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     * @return The object to be retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag is raised before the base class builds the retained object.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Indicates whether this is a detail activity.
     * @return <tt>true</tt> if it is, <tt>false</tt> if not.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets the layout for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reports whether the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        // "material" is passed as the theme argument to the shared helper.
        return sParentReachability.isParentReachable(this, "material");
    }

    /**
     * Flag to indicate that toolbar theme and colors are managed locally.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns whether the toolbar is enabled.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns the title used for app analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
         return getString(R.string.Audio166897_activity_title);
    }

    /**
     * Returns the activity type used for app analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns an array of the names of the parent classes in the activity hierarchy.
     * @return The string array of parent activity class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns a name for the event that can be used for logging.
     *
     * @return  eventName   a name for the event.
     */
    private static String getEventName() {
        // Lowercases "Audio", giving "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Builds the context menu for a track.
     * @param menu     The context menu to be modified.
     * @param position The position number of the selected track.
     */
    @Override
    public final void onCreateContextMenu(
            ContextMenu menu, int position) {
        // Group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
        // item id carries the track position, which onContextItemSelected reads back. An invalid
        // position adds no items.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem selection = playlist.getItem(position);

            if (selection != null) {
                menu.setHeaderTitle(selection.title);
                // Info item is offered only for a track that exists; a null entry gets the generic
                // header instead.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone item is hidden on devices that report no telephony.
            if (ringtoneEnabled && isTelephonyAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Receive the result from a previous call to startActivityForResult(Intent, int).
     * @param requestCode The integer request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child Activity through its
     *                    setResult(int) method.
     * @param data        An Intent, which can return result data to the caller (various data can be
     *                    attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        if (requestCode == 50) {
            // Settings may have been granted there, so the storage permission step continues for
            // the remembered request and track.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Without the grant the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the user has touched a track in the audio play list.
     * @param position The position of the track in the list. For the first track the position
     *                 value is 0.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; for example, a row clicked while being removed may
        // report -1.
        if (position >= 0) {
            // seekTo selects the track locally and asks the service to play it.
            seekTo(position);

            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();

        }
    }

    /**
     * Called when a view has been clicked.
     * @param view The View that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and starts it with the current index, or 0
            // without a playlist, through a start-service intent rather than a direct call.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent =
                        new Intent(audioService.getPlayAction(),
                                   null,
                                   this,
                                   audioService.getClass());

                    intent.putExtra("com.example.laguemosijiwaku.bonek.extra.TRACK_INDEX",
                                    ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE",
                                    0);
                    startService(intent);

                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent as service actions and need a bound service; without one
                // the tap does nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist it moves back itself; otherwise only the
                // local cursor moves and the list is redrawn to show the new selection.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this,
                                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next mirrors previous, with a MANUAL advance on the local list when the service
                // plays something else.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this,
                                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles on the stored mode: SEQUENTIAL becomes SHUFFLE and any other value
                // becomes SEQUENTIAL, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds share text as the title, then artist, album and year in parentheses, then the URI
     * when it is shareable, all wrapped in the listening_to string. For example, title "Song",
     * artist "A", no album, year "2001" gives "Song (A, 2001)".
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            description = item.title;

            // Parentheses appear only when at least one of artist, album or year is present, and
            // commas separate only the present ones.
            if ((description != null) && (description.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";

                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum)
                            description += ", " + album;

                        if (hasYear)
                            description += ", " + year;
                    } else if (hasAlbum) {
                        description += album;

                        if (hasYear)
                            description += ", " + year;
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                // A shareable URI is appended after a single space.
                if (item.hasShareableUrl())
                    description += ((description.length() > 0) ? " " : "") + item.uri;
            } else {
                // Without a title the URI alone is used, or an empty string when it is missing
                // too; a null item also leaves the description empty.
                description = ((item.uri != null) && (item.uri.length() > 0)) ? item.uri : "";
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Called when an item in the context menu is selected.
     * @param item The context menu item that was selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Any group handled below reports true; unknown groups are passed to the base class.
        boolean handled = true;

        // The item id is the track position from onCreateContextMenu. -1 goes to the
        // superclass.
        int position = item.getItemId();

        if (position != -1) {
            // Group ids come from onCreateContextMenu or from other menus built with the same
            // numbering.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // With write-settings access the flow goes straight to the storage
                        // permission step; otherwise the user is first sent to the system settings
                        // screen, and onActivityResult continues from there.
                        if (canWriteSettings())
                            requestRingtonePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // Share text comes from describeItem; a missing playlist or track shows an
                        // error toast and no chooser is started.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem selection = playlist.getItem(position);

                            if (selection != null) {
                                String description = describeItem(selection);

                                if (description.length() == 0)
                                    description = getString(R.string.listening_to, AppInfoHelper.getAppName(this, defaultTextId));

                                // Plain-text ACTION_SEND lets the user pick any app that accepts
                                // shared text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);

                        if (selection != null) {
                            selection.type.isLiveStream();

                            // Remembered item is what onPrepareDialog for dialog 3 reads to start
                            // the fetch.
                            pendingTrackInfoItem = selection;

                            // Progress dialog appears first; showTrackInfo later replaces it with
                            // dialog 2.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);

                        // Download with autoplay, only for cacheable tracks that are not live
                        // streams; a bound cache service is called directly, otherwise a DOWNLOAD
                        // intent carries the URI and autoplay flag.
                        if ((selection != null) && selection.isCacheable() && (!selection.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.startDownload(selection.uri, false,
                                        true);
                            } else {
                                Intent intent =
                                        new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI",
                                        selection.uri);
                                intent.putExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            String eventName = getEventName();
                            String screenName = getActivityTitleForAnalytics();

                        }
                    }
                    break;

                // Same download without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);

                        if ((selection != null) && selection.isCacheable() && (! selection.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.startDownload(selection.uri, false,
                                        false);
                            } else {
                                Intent intent =
                                        new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI",
                                        selection.uri);
                                intent.putExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selection = playlist.getItem(position);

                        if (selection != null)
                            cacheService.cancelDownload(selection.uri);
                    }
                    break;

                // Groups 14 and 15 both play the chosen track through seekTo.
                case 14:
                    seekTo(position);

                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();

                    break;

                case 15:
                    seekTo(position);

                    eventName = getEventName();
                    screenName = getActivityTitleForAnalytics();

                    break;

                // Pause is sent only when the chosen track is the current one of the playlist the
                // service holds.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass()));
                        }
                    }
                    break;

                // Stop follows the same current-track rule as pause.
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this,
                                                    audioService.getClass()));
                        }
                    }
                    break;

                // Restart: the current track is rewound in the service and its saved cache
                // progress reset; another track only has its saved progress reset, which needs the
                // cache service.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refreshList = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(position), 0);

                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);

                            refreshList = true;
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);

                        if (selection != null) {
                            if (cacheService != null)
                                cacheService.deleteItem(selection.uri);
                            else {
                                Intent intent =
                                        new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI",
                                        selection.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            // Position -1 goes to the base class, as the comment above the switch notes.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Create dialogs that can be managed by the activity.
     * @param id A unique (for the activity) identifier for the dialog to create.
     * @return A new dialog, or <code>null</code> if the ID is not recognized.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info view, 3 the progress shown while the info is
        // fetched; other ids go to the base class.
        Dialog dialog;

        switch (id) {
            case 2:
                // Inflated view is kept so onPrepareDialog can fill it each time the dialog shows.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancel clear the flag, so a later
                                // recreation does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Indeterminate progress without buttons; cancel is the only way out besides
            // completion.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    /**
                     * Called when the progress dialog is cancelled.
                     * @param dialog The interface of the dialog that was cancelled.
                     */
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel stops the fetch and forgets the item; removeDialog discards this
                        // managed dialog so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(id);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Called to load the options menu for this activity.
     * @param menu The options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed the share item is forced into the toolbar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh item is kept only when needRefreshAction is set, and a deferred spinner request
        // is honored now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Three-argument base call finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when an item in the options menu is selected.
     * @param item The menu item that was selected.
     * @return <tt>true</tt> if the selection was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Cases that set handled to false are also passed to the base class by the final return.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only shows a toast that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // List scroll position is saved before re-expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                savePlaylistState();
                expandPlaylist();

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices from the menu need a playlist and show no toast, unlike the
                // indicator button.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.share: {
                // Share text prefers what the prepared service is playing, using its now-playing
                // text unless that is the no_track placeholder, plus a shareable URI. Otherwise it
                // describes the local current track; when both give nothing it falls back to the
                // app name.
                String text = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        ! nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasShareableUrl()) {
                        if (text.length() > 0)
                            text += " ";

                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // getCurrentIndex of -1 means no selection, so describeItem is not called.
                    text = describeItem(playlist.getCurrentItem());
                }

                String shareText = (text.length() == 0)
                        ? getString(R.string.listening_to, AppInfoHelper.getAppName(this, defaultTextId))
                        : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Shuffle menu choices apply the mode but report false, so the base class also
                // sees the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop from the menu counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Base class is consulted only when no case above handled the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Prepare dialogs that can be managed by the activity.
     * @param id     A unique (for the activity) identifier for the dialog to be shown.
     * @param dialog The dialog to be shown, which may have been created previously.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView =
                    trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Each following section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its value is non-empty, and hides all
                // three otherwise, so empty sections take no space.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 =
                    trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView2 != null) {
                        textView2.setText(trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView2 != null)
                        textView2.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView2 = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView2 != null) {
                        textView2.setText(trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView2 != null)
                        textView2.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView2 = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView2 != null) {
                        textView2.setText(trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView2 != null)
                        textView2.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 =
                    trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView2 != null) {
                        textView2.setText(trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView2 != null)
                        textView2.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView2 =
                    trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView2 != null) {
                        textView2.setText(trackInfoDescription);
                        textView2.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scroll is posted so it runs after the dialog lays out its text;
                            // scrolling earlier would have no content height to move into.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView
                                        .scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView2 != null)
                        textView2.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that fits the track type; each path ends in showTrackInfo
            // through the task listener.
            if (pendingTrackInfoItem != null) {
                final AudioItem selection = pendingTrackInfoItem;

                // Live streams are fetched with MetadataFetchTask unless the URI matches
                // lastBadHtml, in which case the empty result is shown at once.
                if (selection.type.isLiveStream()) {
                    String uri = selection.uri;

                    if (hasNewHtml(uri)) {
                        pendingTrackInfoItem = selection;

                        TrackInfoTask.TaskListener taskCallback =
                                new TrackInfoTask.TaskListener() {

                            @Override
                            public final void onFinished(final AudioResult result) {
                                showTrackInfo(selection, result);
                            }
                        };

                        MetadataFetchTask fetchTask = new MetadataFetchTask(taskCallback);

                        trackInfoTask = fetchTask;

                        fetchTask.execute(uri);
                    } else {
                        showTrackInfo(selection, AudioResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = selection;

                    TrackInfoTask.TaskListener taskCallback =
                        new TrackInfoTask.TaskListener() {

                        @Override
                        public final void onFinished(final AudioResult result) {
                            showTrackInfo(selection, result);
                        }
                    };

                    // Bundled assets are read through a file descriptor so AssetInfoTask can read
                    // their tags; other tracks go to FallbackTrackInfoTask by URI.
                    if (selection.isAsset())
                    {
                        AssetInfoTask getTrackInfoTask = new AssetInfoTask(taskCallback);

                        trackInfoTask = getTrackInfoTask;

                        try {
                            String audioFile = selection.uri;
                            String folder = playlist.folder;
                            String path = audioFile;

                            // Asset path is folder/uri when the playlist has a folder, for example
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            if ((folder != null) && ! "".equals(folder)) {
                                path = folder + "/" + audioFile;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(path);
                            getTrackInfoTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            // On a failed open the fetch state is cleared and the progress dialog
                            // removed.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Removal is posted so it happens after the current show call
                            // finishes.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FallbackTrackInfoTask getTrackInfoTask =
                            new FallbackTrackInfoTask(taskCallback);

                        trackInfoTask = getTrackInfoTask;

                        String uri = selection.uri;

                        getTrackInfoTask.execute(uri);
                    }
                }
            } else {
                // Nothing to fetch, as when the saved state had no pending item, so the progress
                // dialog is removed after this call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Prepare the Options Menu each time it is opened.
     * @param menu The options menu.
     * @return True if the menu is to be displayed, false if it is to be suppressed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checkmark the shuffle mode submenu items when the shuffle mode menu is expanded.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();

            if (shuffleSubmenu != null) {
                int itemId;

                // Stored preference, not the service, decides which shuffle entry is checked.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;

                MenuItem shuffleMenuItem = shuffleSubmenu.findItem(itemId);

                if (shuffleMenuItem != null)
                    shuffleMenuItem.setChecked(true);
            }
        }

        // Checkmark the repeat mode submenu items when the repeat mode menu is expanded.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();

            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                int itemId;

                // Any unexpected mode checks the off entry.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatMenuItem = repeatSubmenu.findItem(itemId);

                if (repeatMenuItem != null)
                    repeatMenuItem.setChecked(true);
            }
        }

        // Base class decides whether the menu is shown.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the result from a permission check requested from the context menu.
     * @param requestCode  The integer request code originally specified in
     *                     ActivityCompat.requestPermissions(Activity, String[], int).
     * @param permissions  The name of the requested permissions.
     * @param grantResults The grant results for the corresponding permissions, which be either
     *                     PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Request codes 1 to 3 match the context menu groups. The track position comes from
        // pendingTrackIndex, which is set before the request.
        switch (requestCode) {
            case 1:
                // An empty result array, as for an interrupted request, counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending request is cleared in every case, whether granted, denied or passed on.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is saved. The stored name must be
     * a RepeatMode constant, since valueOf throws otherwise. The playlist and service fallbacks
     * apply only if preferences are unavailable.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.example.laguemosijiwaku.bonek.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Shuffle counterpart of loadRepeatMode: stored name under PLAYLIST_MODE, SEQUENTIAL by
     * default, with the same fallbacks.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.example.laguemosijiwaku.bonek.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Checks whether a stream URI differs from the last one whose HTML failed to parse.
     * @param uri The stream URI.
     * @return  <tt>true</tt> if it differs from the last bad HTML, <tt>false</tt> if not.
     */
    private boolean hasNewHtml(String uri) {
        // A null URI counts as not new, so onPrepareDialog shows the empty result instead of
        // fetching.
        boolean newHtml = false;

        if (uri != null) {
            // Only the single most recent bad URI is remembered; a different failing stream
            // replaces it.
            if (! uri.equals(lastBadHtml))
                newHtml = true;
        }

        return newHtml;
    }

    /**
     * Returns true if the cached file for the URI exists.
     */
    private boolean isCachedFilePresent(String uri) {
        // Short-circuit order keeps getFilePath from being called without a bound cache service or
        // with a null or empty URI.
        return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
               new File(cacheService.getFilePath(uri)).exists();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android 6.0 there is no runtime write-settings grant, so writing is assumed
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Despite its name, pendingTrackIndex holds the track position. The ringtone type comes from
     * the request code: 1 is a ringtone, 2 a notification sound, 3 an alarm sound.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        // Request and track are stored before any dialog or permission prompt, because
        // onRequestPermissionsResult and the dialog listeners read them later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Storage permission is needed before the ringtone service can work; when it is already
        // granted the ringtone is set at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog explains the request before
            // the permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    /**
                     * This method will be invoked when a dialog button is pressed.
                     * @param dialog The dialog that received the click.
                     * @param which The button that was clicked, or the position of the item clicked.
                     */
                    @Override
                    public final void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request code taken from the stored field, which still holds the
                                // value set at the top of this method.
                                ActivityCompat.requestPermissions(Audio166897.this,
                                        new String[] {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK abandons the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed, so the system prompt appears directly; the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new
                    String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
            // other code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then asks whether to open the system write-settings screen;
     * onActivityResult picks the request back up from the stored fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Package URI opens the settings page of this app directly.
                        Uri packageUri = Uri.parse("package:" + getPackageName());

                        intent.setData(packageUri);
                        // Request code 50 is the one onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Update the audio service playlist with the available tracks.
     * @param newPlaylist The new playlist to be used.
     */
    private void adoptPlaylist(final Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping the service on the track it already
        // plays. Without a service or a new list nothing happens.
        if (audioService != null) {
            if (newPlaylist != null) {
                Playlist playlist = audioService.getPlaylist();

                // When the service holds no list, the new one is set directly without index
                // matching.
                if (playlist != null) {
                    Playlist.verify();

                    // An identical list needs no index matching; only the player state is copied.
                    if (!playlist.isIdenticalTo(this.playlist)) {
                        // A service on a different playlist keeps it; the method returns before
                        // setPlaylist.
                        if (! playlist.isSamePlaylist(newPlaylist))
                            return;

                        // Service list's index is kept when its item there is the one the service
                        // is playing. Otherwise the playing item is looked up in the new list,
                        // first as an item and then by URI. For example, a playing track found at
                        // index 5 of the new list makes 5 current.
                        int position = playlist.getCurrentIndex();

                        if ((position == -1) ||
                            ! AudioItem.areSame(playlist.getItem(position),
                                                       audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null) {
                                position = newPlaylist.indexOf(currentItem);

                                if (position == -1) {
                                    position =
                                            newPlaylist.indexOf(currentItem.uri);
                                }
                            } else {
                                position = -1;
                            }
                        }

                        // An index not found or out of range leaves the new list's current index
                        // unchanged.
                        if (newPlaylist.isValidIndex(position)) {
                            newPlaylist.setCurrentIndex(position);
                        }
                    }

                    // New list takes on the service's playback state before it is handed over.
                    newPlaylist.playerState = audioService.getState();
                }

                // startIndex is reset with every handover, as at the other setPlaylist calls.
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Only PHONE_TYPE_NONE means no telephony; a missing TelephonyManager is counted as available.
     */
    private boolean isTelephonyAvailable() {
        boolean hasTelephony = false;

        TelephonyManager phoneState = null;

        phoneState = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if ((phoneState == null) || (phoneState.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
            hasTelephony = true;

        return hasTelephony;
    }

    /**
     * Shows a confirmation dialog with the specified message.
     * @param message       The message to be displayed in the dialog.
     * @param okListener    The action to perform when a dialog button is touched.
     * @param cancelListener  The action to perform when the dialog is cancelled.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by the which argument; back or an
        // outside tap goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                                   .setMessage(message)
                                   .setPositiveButton(android.R.string.ok, okListener)
                                   .setNegativeButton(android.R.string.cancel, okListener)
                                   .setOnCancelListener(cancelListener)
                                   .create()
                                   .show();
    }

    /**
     * Called after onRestoreInstanceState(Bundle, PersistableBundle), onRestart(), or onPause(),
     * for your activity to start interacting with the user.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity goes into the background; saves the list position.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // List scroll position and track state are saved each time the activity leaves the
        // foreground.
        savePlaylistState();

        // Flag is reset here, after onRetainCustomNonConfigurationInstance would have set it.
        retainingInstance = false;
    }

    /**
     * Called when you are no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving.
        if (playlistExpandable && ! Audio166897_PlaylistManager.isSaving(this))
            savePlaylist();

        // Running cache pass is cancelled so it does not outlive the screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        // Unbinds even if the connection never arrived, so a pending bind is not left behind;
        // onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarted = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so later lookups find them again; with seekBar null, the
        // progress updater also stops reposting.
        trackTitleView = null;
        seekBar = null;

        // Spinner is cleared so it is not left on a menu that may be rebuilt.
        stopRefreshAnimation();
    }

    /**
     * Called when the system detects that this activity is now visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Player type is read again in case it changed while stopped.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (! serviceBound && ! serviceStarted) {
            // Flag is set before binding so a second onStart does not bind again while the
            // connection is pending.
            serviceStarted = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 ride along on the bind intent.
            Intent intent = new Intent("com.example.laguemosijiwaku.bonek.audio.action.START", null, this,
                                       AudioService.class);

            intent.putExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for service broadcasts from the player service.
        if (audioServiceReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.example.laguemosijiwaku.bonek.broadcast.STATE_CHANGED");

            filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.ERROR");
            // Default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Register to receive ringtone-updated intents from the ringtone service.
        if (ringtoneReceiver == null) {
            // Ringtone service outcomes.
            IntentFilter filter = new IntentFilter("com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.example.laguemosijiwaku.bonek.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Register to receive playlist-updated intents from the playlist service.
        if (playlistReceiver == null) {
            // Playlist manager outcomes for load, not-loaded, save, expand and error.
            IntentFilter filter = new IntentFilter("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Bar is redrawn right away from whatever the service state is, if it is already bound.
        updateSeekBar();
    }

    /**
     * Save the playlist to persistent storage for later restoration.
     */
    private void savePlaylist() {
        // The playlist travels through the manager's static current-playlist slot, not in the
        // intent; only the file name is an extra.
        Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.action.SAVE", null, this,
                                   Audio166897_PlaylistManager.class);

        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", "Audio166897_playlist.json");
        Audio166897_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * statusText is recorded even when the title view is missing, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Seeds the manager with an empty playlist carrying this list's id, modes and activity
        // class, then asks it to fill it from the four track resource arrays and save afterwards.
        // The reply arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent =
            new Intent("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                       Audio166897_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
            new Playlist.PlaylistExpander(this);

        playlistExpander.id = "Audio166897/playlist_639806_417767_166897";
        playlistExpander.autoPlayMode = Playlist.AutoPlayMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio166897_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166897_track_files);
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166897_track_titles);
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166897_track_descriptions);
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166897_track_types);
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", "Audio166897_playlist.json");
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Spinner starts now and stops when the receiver hears the expand result or an expand
        // error.
        startRefreshAnimation();
    }

    /**
     * Shows progress on the refresh action, or defers it until the menu is created.
     */
    private void startRefreshAnimation() {
        // Refresh icon is swapped for the refresh_progress layout; without the menu item the
        // request is recorded and onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        // A null action view restores the icon; the deferred request is cleared as well.
        startProgressWhenReady = false;
    }

    /**
     * Adapter is created once with the activity for its three leading arguments, since the
     * activity implements both PlaylistAdapter listener interfaces; later calls only swap its
     * playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio166897));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll goes back to the row saved under listIndex by savePlaylistState, or the top
            // when nothing is saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (this.layoutManager != null)
                    this.layoutManager.scrollToPosition(index);
            }

            // Pending refresh starts from track 0 only if the service is stopped, or paused on
            // another playlist; the flag stays set until both playlist and service exist.
            if (pendingPlaylistRefresh) {
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                        (audioService.isPaused() && ! samePlaylist))
                    {
                        seekTo(0);
                    }

                    pendingPlaylistRefresh = false;
                }
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // First fully visible row is saved; -1 (no row fully visible) becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Player state name and current track index are stored next to the scroll
                        // position.
                        String name = playlist.playerState.name();

                        editor.putString("playerState", name);

                        index = playlist.getCurrentIndex();

                        editor.putInt("currentTrack", index);
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Update the repeat mode display and indicator.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // OFF uses the plain repeat icon in the accent tint, ALL_TRACKS the same icon in the
        // primary tint, and ONE_TRACK the repeat-one icon in the primary tint.
        ImageView view = findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (mode) {
                default:
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat mode for the player service.
     * @param mode The new repeat mode (OFF, ONE_TRACK or ALL_TRACKS).
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Mode goes to the service, the local list, the indicator and the preferences, so
        // loadRepeatMode returns it from now on.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.example.laguemosijiwaku.bonek.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Update the shuffle mode display and indicator.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // SEQUENTIAL restores the shuffle icon in the accent tint; SHUFFLE only changes the tint
        // and keeps whatever icon is set.
        ImageButton view = findViewById(R.id.indicator_shuffle);

        if (view != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the shuffle mode for the player service.
     * @param mode The new shuffle mode (SEQUENTIAL or SHUFFLE).
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        // Local list is reshuffled each time SHUFFLE is chosen, including when it was already on.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Service's list is updated separately, since it can be a different object from the local
        // one.
        Playlist playlist =
            ((audioService != null) ? audioService.getPlaylist() : null);

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Service's list is reshuffled only when hasSameOrder reports that its order differs
            // from the local one, or when there is no local list.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                ((this.playlist != null) ? ! playlist.hasSameOrder(this.playlist) : true))
                playlist.shuffle();
        }

        updateShuffleIndicator(mode);

        // Mode is stored under PLAYLIST_MODE, the key loadShuffleMode reads.
        SharedPreferences prefs = getSharedPreferences("com.example.laguemosijiwaku.bonek.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * A single Toast is reused, so a new message replaces the previous text instead of queueing
     * behind it; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns true if the player service is playing the play list.
     */
    private boolean isPlayingPlaylist() {
        // True only with a bound service whose playlist isSamePlaylist reports as this one; many
        // controls and broadcasts depend on it.
        boolean isPlaylist = false;

        isPlaylist = ((audioService != null) &&
                      (playlist != null) &&
                      playlist.isSamePlaylist(audioService.getPlaylist()));

        return isPlaylist;
    }

    // Steps of the track info flow, for the track info callbacks
    void clearTrackInfoTask() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the stream info of a track info dialog that is already built; onPrepareDialog fills
     * the rest when the dialog shows.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView != null) {
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
            }
        }
    }

    /**
     * Displays all the information we have for a track.
     * @param selection The item selected.
     * @param result    Information about the selected track.
     */
    void showTrackInfo(final AudioItem selection, final AudioResult result) {
        // Fields are cleared at once, since the task reports that it is done; the UI work is
        // posted to the handler's thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Progress dialog goes first, then the fields are filled, and showingTrackInfo
                    // is set before showDialog(2) because onPrepareDialog only fills the view
                    // while it is true.
                    removeDialog(3);

                    setTrackInfoFields(selection, result);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    // A stream whose metadata could not be fetched is skipped next time.
                    if (selection.type.isLiveStream() && (result == AudioResult.empty()) && hasNewHtml(selection.uri))
                        lastBadHtml = selection.uri;
                }
            });
        }
    }

    /**
     * Fills the track info fields for a track.
     * @param selection The item selected.
     * @param result    Information about the selected track.
     */
    void setTrackInfoFields(final AudioItem selection, final AudioResult result) {
        // Platform line separator joins the lines of the info text.
        String    line = System.getProperty("line.separator");

        // Empty result is recognised by identity with AudioResult.empty(), the object the no-fetch
        // paths pass in.
        if ((result != null) && (result != AudioResult.empty())) {
            // A known song title goes below the track title after a blank line, for example
            // "Radio", two separators, then "Tune".
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = selection.title + line + line + result.getSongTitle();
            else
                trackInfoTitle = selection.title;

            // Non-zero streamStatus reads as online. Lines for current and unique listeners, peak,
            // maximum and bitrate follow, each on its own line.
            String statusText = ((result.streamStatus != 0)
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline));

            statusText += line;
            statusText += getString(R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners);
            statusText += line;
            statusText += getString(R.string.metadata_peak_listeners,
                                    result.peakListeners);
            statusText += line;
            statusText += getString(R.string.metadata_max_listeners,
                                    result.maxListeners);
            statusText += line;
            statusText += getString(R.string.metadata_bitrate,
                                    result.bitrate);
            trackInfoShoutcast = statusText;
        } else {
            // Without stream data only the track title is kept, and the stream section stays empty
            // so onPrepareDialog hides it.
            trackInfoTitle = selection.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year come from a file's tags; a stream's result has none, so
        // onPrepareDialog hides their sections.
        trackInfoArtist = (result != null) ? result.artist : "";
        trackInfoAlbum = (result != null) ? result.album : "";
        trackInfoYear = (result != null) ? result.year : "";
        // Description always comes from the playlist item, not from the fetched result.
        trackInfoDescription = selection.description;
    }

    /**
     * Called while the activity is in the stopped state, and a user has performed an action that
     * causes the activity to be displayed to the user again.  Activities go through this state
     * whenever the user returns after navigating elsewhere temporarily, such as to another
     * activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable list re-expands it if the manager last expanded it, or
        // reloads it with a 24-hour age (86400000 ms) if it was saved; other statuses do nothing.
        if (playlistExpandable) {
            // Ad state is reset before the playlist work starts.
            AdHelper.reset();

            PlaylistStatus status = Audio166897_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    /**
     * Requests a load of the saved JSON playlist; the receiver handles the LOADED and NOT_LOADED
     * replies, and NOT_LOADED falls back to expanding.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.action.LOAD", null, this,
                Audio166897_PlaylistManager.class);

        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", "Audio166897_playlist.json");
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * View is looked up lazily, and a missing view is skipped.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    private void updateControls(boolean visible) {
        // Pause shows only when the caller says playing and the service plays this playlist; play
        // shows otherwise, so exactly one of the two is visible whenever both exist.
        boolean playing = (visible && isPlayingPlaylist());

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Restores state saved in onSaveInstanceState(Bundle).
     * @param savedInstanceState The data most recently supplied in onSaveInstanceState(Bundle).
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Save any dynamic state information so we can restore it after an orientation change.
     * @param outState The Bundle in which the state information is to be saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each key written here is read back under the same name in onCreate, including
        // LastBad7Html; a renamed key would quietly restore as null.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll offset is captured only while the info dialog is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                            startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Selects the track at the given position and asks the player service to play it.
     */
    private void seekTo(int position) {
        // Local index is set first, then the service gets the list and a play action for that
        // position without autoplay.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter =
                ((PlaylistAdapter)recyclerView.getAdapter());
        // Track is taken through the adapter; with no adapter or no item at that position nothing
        // is sent to the service.
        AudioItem item = ((adapter != null) ? adapter.getItem(position) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());

                intent.putExtra("com.example.laguemosijiwaku.bonek.extra.TRACK_INDEX", position);

                startService(intent);

                // Title view is dropped so updateSeekBar looks up the now-playing text again.
                trackTitleView = null;

                // An unbound service is bound using the same play intent; a bound one just has its
                // bar redrawn.
                if (! serviceBound) {
                    // Bind to the service
                    serviceStarted = true;

                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * View is looked up lazily, as for the total time.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void updateSeekBar() {
        // Bar is looked up on every call because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Bar is enabled only while the service plays this playlist; otherwise it is disabled
            // and left as it is.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Max comes from the service duration, so positions from the service and from
                    // POSITION_CHANGED share its units.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        String nowPlaying = audioService.getNowPlayingText();

                        setTrackTitle(nowPlaying);
                    }

                    int position = audioService.getPosition();

                    // -1 means an unknown position and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String timeString = TimeFormatter.format(position);

                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    // -1 means an unknown duration and is shown as 0:00.
                    if (duration != -1) {
                        String timeString = TimeFormatter.format(duration);

                        setTotalTime(timeString);
                    } else {
                        setTotalTime("0:00");
                    }


                    // Progress updater starts only while playing and then keeps reposting itself.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one each time the bar is redrawn.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    /**
                     * Notification that the user has started a touch gesture.
                     * @param seekBar The SeekBar in which the touch gesture began.
                     */
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    /**
                     * Notification of a change by the user.
                     * @param seekBar  The SeekBar whose progress has changed.
                     * @param progress The current progress level.
                     * @param fromUser <tt>true</tt> if the progress change was initiated by
                     *                 the user.
                     */
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist;
                        // updates from the service and the progress updater are ignored here.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    /**
                     * Notification that the user has finished a touch gesture.
                     * @param seekBar The SeekBar in which the touch gesture ended.
                     */
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Button visibility follows whether the service is actually playing.
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Called when the toolbar colors are known; colors the music controls.
     * @param backgroundColor The toolbar background color, or -1 if none.
     * @param textColor       The toolbar text color, or -1 to use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch background, so the controls keep their current background.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(controlsBackgroundColor);
        }

        applyToolbarColors(textColor);
    }

    /**
     * Colors the music controls; a color of -1 takes the colors from the toolbar theme.
     */
    private void applyToolbarColors(int color) {
        // With -1 the primary color is the text color of the toolbar theme; without a
        // toolbar_theme attribute it keeps its previous value.
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        } else
            primaryColor = color;

        // Accent defaults to the primary color and is replaced by the theme's secondary color for
        // that primary when a toolbar theme exists.
        accentColor = primaryColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0)
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);

        // Primary tint goes to play, pause, prev and next and to the title and time texts; accent
        // goes to the shuffle and repeat indicators.
        ImageView imageView = this.findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = this.findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = this.findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = this.findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = this.findViewById(R.id.prev);

        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = this.findViewById(R.id.next);

        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // update*Indicator calls later retint these according to the mode.
        imageView = this.findViewById(R.id.indicator_shuffle);

        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = this.findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = this.findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Hands the track at the position to SetRingtoneService for the given RingtoneManager type,
     * after checks that each end in a toast.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();

        // External storage must be mounted; otherwise the toast names the kind of sound that could
        // not be set.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selection = ((playlist.isValidIndex(position)) ? playlist.getItem(position) : null);

                if (selection != null) {
                    // Live streams cannot become a ringtone, notification or alarm sound.
                    if (selection.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (! isTelephonyAvailable() &&
                               (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtone type is refused on devices without telephony, while
                        // notification and alarm sounds are still allowed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Service receives the item, the playlist folder for resolving assets, and
                        // the type; its outcome comes back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.AUDIO_ITEM", selection);
                        intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts.
     */
    private String getTypeName(int type) {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            default:
                // Any other type throws; setRingtone only passes the three types above.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

}
