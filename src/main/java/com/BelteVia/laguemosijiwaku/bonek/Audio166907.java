/*
 * Drives an audio playlist screen: a list of tracks, a transport bar with seek bar and time
 * labels, and menus for sharing, shuffle, repeat, track info, downloads and setting a track as a
 * ringtone, notification or alarm sound. onStart binds the playback service through
 * playerConnection and registers three broadcast receivers; onStop saves, unbinds and unregisters
 * them, so each start/stop pair does the work once. The playlist is either built at once from
 * resource arrays or requested from a playlist manager service, whose broadcasts
 * PlaylistManagerReceiver turns into the shown list and hands to the playback service. Shuffle and
 * repeat modes live in shared preferences, while dialog and track info state goes through the
 * saved instance bundle.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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

public class Audio166907 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Fallback shuffle mode: getShuffleMode passes its name as the preference default, so a first
	 * run with nothing stored starts sequential.
	 */
	private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;
	/**
	 * Last fallback in getRepeatMode's chain; the preference lookup itself uses RepeatMode.OFF's
	 * name as its default.
	 */
	private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes;
	 * savePlaybackState writes to the activity's own preferences instead.
	 */
	private static final String PREFERENCES_NAME = "com.example.laguemosijiwaku.bonek.AudioActivity";
	/**
	 * Id given to every playlist this activity builds through the expander, in onCreate and in
	 * expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio166907/playlist_639806_417767_166907";
	/**
	 * File name sent to the playlist manager with each load, save and expand request, so all three
	 * work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio166907_playlist.json";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day; sent as the maximum age with
	 * playlist load requests from onCreate and onRestart.
	 */
	private static final int PLAYLIST_EXPIRATION_TIMEOUT = 24 * 60 * 60 * 1000;
	/**
	 * Cache file handed to the cache service as soon as cacheConnection is connected.
	 */
	private static final String TRACK_FILENAME = "Audio166907_cache.dat";
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate; LIST_INDEX, PLAYER_STATE
	 * and CURRENT_TRACK below go to the activity preferences in savePlaybackState instead.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String CURRENT_TRACK = "currentTrack";
	private final static String STATUS_TEXT = "StatusText";
	private static final String PLAYER_STATE = "playerState";
	private static final String LIST_INDEX = "listIndex";
	private static final String LISTENING_TO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String PLAYLIST_ISEXPANDABLE = "PlaylistIsExpandable";
	private static final String NEEDS_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it differs
	 * from the menu group values that double as permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Context menu group ids: onContextItemSelected switches on the group, while the item id
	 * carries the track position. RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND are also the
	 * request codes of the storage permission request, which lets onRequestPermissionsResult pick
	 * the sound type.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	private static final int ADD_TO_PLAYLIST = 11;
	private static final int ENQUEUE_DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY = 14;
	private static final int STREAM = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int RESET = 18;
	private static final int DELETE = 19;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they form their own id space,
	 * so sharing a number with a menu group has no effect.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	private static boolean initialEnabled = true;
	/**
	 * Static helper whose isParentReachable answers this activity's isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means not yet resolved; onCreate fills it from the theme once, and the share paths pass
	 * it to getAppName.
	 */
	int accentColor = -1;
	/**
	 * Set by onToolbarSwatchReady and used as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * pendingRequestCode holds the menu group (RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND) and
	 * pendingTrackIndex holds the track index. -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;
	/**
	 * Cached play and pause buttons; updatePlayPauseButtons makes one visible and hides the other.
	 */
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * Refreshed from the preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so each new message updates the same toast object instead of
	 * creating another.
	 */
	private Toast toast = null;
	/**
	 * Placeholder colors; applyThemeColors overwrites both in onCreate and again in
	 * onToolbarSwatchReady.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceStarting is set as soon as a bind is requested and serviceBound once the connection
	 * arrives; onStart only binds when both are false, and onStop unbinds when either is true and
	 * clears both, so a bind is never requested twice in one start.
	 */
	private boolean serviceBound = false, serviceStarting = false;
	/**
	 * Feature switches read by onCreateContextMenu and onContextItemSelected; an action whose
	 * switch is off is skipped but still reported as handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Phase of the paused-time blink, flipped on each tick of blinkTimer.
	 */
	private boolean blinkOn = false;
	/**
	 * Handler built with the activity on the main thread; track info callbacks post their dialog
	 * work through it so removeDialog and showDialog run there.
	 */
	private final Handler handler = new Handler();
	private int screenRotation = -1;
	/**
	 * On connect, adopts the service instance, refreshes the seek bar, resumes blinking for a
	 * paused service, and reconciles the service's playlist with the local one before redrawing
	 * the shuffle and repeat indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to the audio service, take its instance from the binder
			ServiceBinder binder = (ServiceBinder)service;
			// The binder exposes the running service through its service field; the cast ties this
			// connection to AudioService.
			audioService = (AudioService)binder.service.get();
			serviceBound = true;
			updateSeekBar();
			// Only the inner if is governed by this test: blinking starts when the service is
			// paused at bind time, e.g. after returning to the screen with playback paused.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				if (blinkTimer != null)
					blinkTimer.start();
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets the local playlist with
				// auto-play off, so the controls have something to act on without starting sound.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioServicePlaylist);
				}
				// A refresh requested before the service was bound is carried out here by moving
				// to the first track, then the flag is cleared so it runs once.
				if (pendingPlaylistRefresh) {
					seekToTrack(0);
					pendingPlaylistRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * On connect stores the cache service and points it at this activity's cache file; disconnect
	 * clears the bound flag and the state tracker.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to the cache service, take its instance from the binder
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.service.get();
			cacheBound = true;
			cacheService.setCacheFile(TRACK_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStateTracker = null;
		}
	};
	/**
	 * While running, each tick shows the current time label if it was hidden and hides it if it
	 * was shown, making it blink; AudioServiceReceiver starts it for Paused and stops it for other
	 * states.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and current time label, and reposts itself
	 * every 1000 ms only while the service reports playing, so the loop ends by itself after pause
	 * or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// A position of -1 still goes to the seek bar as given, but the label shows
					// "0:00" instead of a formatted time.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Track info shown in the info dialog; setTrackInfo fills the strings, onPrepareDialog renders
	 * them and onSaveInstanceState keeps them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose track info is being fetched; saved in the bundle, so a recreated activity reopens
	 * the track info flow for it.
	 */
	AudioItem pendingItem;
	/**
	 * Running track info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Last live stream address whose metadata came back as the empty result; isNewHtml rejects it
	 * so that stream is not fetched again. Volatile makes a write on one thread visible to reads
	 * on others.
	 */
	volatile String lastBadHtml;
	/**
	 * playlistExpandable says the playlist comes from the playlist manager; pendingPlaylistRefresh
	 * asks for a move to the first track once the service is known; leavingActivity is set when
	 * the instance is retained across a configuration change.
	 */
	private boolean playlistExpandable, pendingPlaylistRefresh, leavingActivity, cacheBound;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning remembers a spin request made before the refresh menu item exists;
	 * needsRefreshAction decides whether the menu keeps the refresh item at all.
	 */
	private boolean refreshSpinning, needsRefreshAction;
	/**
	 * True while the track info dialog is open; saved so onCreate can avoid reloading the playlist
	 * under it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStateTracker cacheStateTracker;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	private AudioServiceReceiver audioServiceReceiver;
	private SeekBar seekBar;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Builds "audio_event" by lowering "Audio" and adding the suffix.
	 */
	private static String getPlaybackEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" argument.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /** Builds a title for the current song that may include the song title,
     * album, artist or year
     * @param item the item to describe
     * @return A title for the current item
     **/
    private String buildNowPlayingText(AudioItem item) {
        // With a null item the title stays empty and only the listening_to wrapper is returned.
        String itemTitle = "";

        if (item != null) {
            String itemArtist,
                   itemAlbum,
                   itemYear;

            boolean hasArtist, hasAlbum, hasYear;

            itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                itemArtist = item.artist;
                itemAlbum = item.album;
                itemYear = item.year;

                hasArtist = itemArtist != null && itemArtist.length() > 0;
                hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                hasYear = itemYear != null && itemYear.length() > 0;

                // Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)"; title "Song" with only album "B" gives "Song (B)"; with none of the
                // three the parentheses are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";

                    if (hasArtist) {
                        itemTitle += itemArtist;

                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }

                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        itemTitle += itemAlbum;

                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        itemTitle += itemYear;
                    }

                    itemTitle += ")";
                }

                // A shareable address is appended after a space, e.g. "Song (A) " followed by the
                // item's uri.
                if (item.hasShareableUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += item.uri;
                }
            } else {
                // Without a title the uri alone stands in, and the shareable check is not applied;
                // an empty or null uri leaves an empty string.
                String itemUrl = item.uri;

                if ((itemUrl == null || itemUrl.length() == 0)) {
                    itemTitle = "";
                } else {
                    itemTitle = item.uri;
                }
            }
        }

        // Every branch ends in the listening_to resource, so even an empty title yields that
        // resource with an empty argument rather than an empty string.
        return getString(R.string.listening_to, itemTitle);
    }

	private boolean isNewHtml(String html) {
		// Reads the volatile field once so the null test and the comparison use the same snapshot;
		// with no bad address recorded every non-null address counts as new.
		String lastBadHtml = this.lastBadHtml;

		return html != null && !html.equals(lastBadHtml);
	}

	// Steps of the track info flow, for the track info callbacks
	void clearTrackInfoTask() {
		// Drops the running task and its item together, so the flow has nothing pending.
		pendingTask = null;
		pendingItem = null;
	}

	void scrollTrackInfoToTop() {
		// Makes the next onPrepareDialog scroll the description back to the top.
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the stream info of a track info dialog that is already built; onPrepareDialog fills
	 * the rest when the dialog shows.
	 */
	void refreshTrackInfoViews() {
		if (trackInfoView != null) {
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if (shoutcastText != null)
				shoutcastText.setText(trackInfoShoutcast);
		}
	}

	/** Fills the track info fields from the item and from its metadata: a stream's status or a file's tags. */
	private void setTrackInfo(AudioItem item, AudioResult metadata) {
		// The shared empty result is matched by identity and treated like null. Worked example:
		// item title "Radio" with song title "Tune" becomes "Radio", two line separators, then
		// "Tune"; a non-zero streamStatus selects the online text, and the listener, peak, maximum
		// and bitrate lines follow.
		if (metadata != null && metadata != AudioResult.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.streamStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year come from a file's tags; a stream's result has none, so
		// onPrepareDialog hides their rows.
		trackInfoArtist = metadata != null ? metadata.artist : "";
		trackInfoAlbum = metadata != null ? metadata.album : "";
		trackInfoYear = metadata != null ? metadata.year : "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final AudioResult metadata) {
		// Clears the pending task and item first, so a cancel of the progress dialog after this
		// point finds nothing to cancel.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			// The task listener may call this from any thread; posting moves the dialog swap onto
			// the handler's main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog drops the cached progress dialog, so the next info request
					// builds and prepares a fresh one.
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog fills the views from the fields set just above, which is why
					// setTrackInfo must run before showDialog.
					showDialog(TRACK_INFO_DIALOG);
					// A stream whose metadata could not be fetched is skipped next time.
					if (item.type.isLiveStream() && metadata == AudioResult.empty() && isNewHtml(item.uri))
						lastBadHtml = item.uri;
				}
			});
		}
	}

	@Override
	public void onItemClick(int pos) {
		// Negative positions, such as an adapter's no-position value, are ignored.
		if (pos >= 0) {
			seekToTrack(pos);
			getPlaybackEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int pos) {
        AudioItem item;

        // Each entry carries the track position as its item id, which onContextItemSelected reads
        // back; a null item gets a generic header and no track info entry, and the ringtone entry
        // also needs telephony.
        if (playlist != null && playlist.isValidIndex(pos)) {
            item = playlist.getItem(pos);

            if (item != null) {
            	menu.setHeaderTitle(item.title);
            	menu.add(TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
            	menu.add(RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
            	menu.add(NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
            	menu.add(ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
            	menu.add(SHARE, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

	@Override
	public void onClick(View v) {
		Intent intent;
        if (v != null) {
            // Each control's action is routed by view id; play, pause and stop do nothing until
            // the service is bound.
            int id = v.getId();

            if (id == R.id.play) {
            	if (audioService != null) {
            		// Hands the local playlist to the service and starts playback at the
            		// playlist's current index, or 0 when there is no playlist.
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;

            		intent = new Intent(audioService.getPlayAction(), null, this,
    						audioService.getClass());
            		intent.putExtra("com.example.laguemosijiwaku.bonek.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

    				intent.putExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
    				startService(intent);
    				getPlaybackEventName();
    				getActivityTitleForAnalytics();
            	}
            } else if (id == R.id.pause) {
            	if (audioService != null) {
            		intent = new Intent(audioService.getPauseAction(), null, this,
            				audioService.getClass());
            		startService(intent);
            	}
            } else if (id == R.id.stop) {
            	if (audioService != null) {
            		intent = new Intent(audioService.getStopAction(), null, this,
            				audioService.getClass());
            		startService(intent);
            	}
            } else if (id == R.id.prev) {
				// When the service is playing this playlist the rewind or skip goes to the
				// service; otherwise only the local current index moves and the list is redrawn,
				// without starting playback.
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(
							audioService.getRewindAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            } else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(
							audioService.getSkipAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            } else if (id == R.id.indicator_shuffle) {
            		// Two-way toggle between sequential and shuffle, with a toast naming the new
            		// state.
            		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            		else
            			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
            		Playlist.RepeatMode repeat = getRepeatMode();

            		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step shown in a
            		// toast.
            		switch(repeat) {
            		case OFF:
            			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            			break;

            		case ONE_TRACK:
            			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            			break;

            		case ALL_TRACKS:
            			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            			break;

            		default:
            			break;
            		}
            }
        }
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio166907_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private boolean hasTelephony() {
		// A missing telephony manager is counted as having telephony; only a phone type of
		// PHONE_TYPE_NONE returns false, which hides the ringtone entry and blocks the ringtone
		// type in setAsRingtone.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		String text;
		// The item id is the track position set when the menu was built; -1 goes straight to the
		// base class, and any handled group returns true even when its action is skipped.
		int position = menuItem.getItemId();
		if (position != -1) {
			switch (menuItem.getGroupId()) {
			case RINGTONE:
				if (ringtoneEnabled) {
					// Ringtone flow: write-settings permission first, then storage permission,
					// then setAsRingtone. Each step stores the group in pendingRequestCode and the
					// track index in pendingTrackIndex.
					if (canWriteSettings()) {
						requestStoragePermission(RINGTONE, position);
					} else {
						requestWriteSettingsPermission(RINGTONE, position);
					}
				}
				break;
			case NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
					}
				}
				break;
			case ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(ALARM_SOUND, position);
					}
				}
				break;
			// Shares the chosen track's text; the intent is only sent when both the playlist and
			// the item exist, otherwise a toast explains which is missing.
			case SHARE:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							text = buildNowPlayingText(item);
							// Falls back to the listening_to text with the app name when the item
							// text is empty.
							if (text.length() == 0)
								text = getString(R.string.listening_to,
										AppInfoHelper.getAppName(this, accentColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case TRACK_INFO:
				// Remembers the item and shows the progress dialog; onPrepareDialog for that
				// dialog starts the actual fetch from pendingItem.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			// Downloads a cacheable, non-live item: directly when the cache service is bound,
			// otherwise through a DOWNLOAD intent that starts the service. ENQUEUE_DOWNLOAD below
			// differs only in the last startDownload argument and the AUTOPLAY extra.
			case ADD_TO_PLAYLIST:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, true);
						} else {
							intent = new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", item.uri);
							intent.putExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", true);
							startService(intent);
						}
						getPlaybackEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case ENQUEUE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, false);
						} else {
							intent = new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", item.uri);
							intent.putExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// PLAY and STREAM both move playback to the chosen track through seekToTrack.
			case PLAY:
				seekToTrack(position);
				getPlaybackEventName();
				getActivityTitleForAnalytics();
				break;
			case STREAM:
				seekToTrack(position);
				getPlaybackEventName();
				getActivityTitleForAnalytics();
				break;
			case PAUSE:
				// Pause and stop only act when the chosen position is the current track of the
				// playlist the service holds; other rows are ignored.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case RESET:
				// Resets the saved progress to 0: for the current track of the service's playlist
				// the player is also rewound, for other tracks only the cache entry changes; the
				// list is redrawn only when something was reset.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case DELETE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Deletes the item's cached data directly when bound, else through a
						// DELETE intent to the cache service.
						if (cacheService != null) {
							cacheService.deleteItem(item.uri);
						} else {
							intent = new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: if writing is now allowed the remembered
		// request moves on to the storage step, otherwise the pending pair is cleared; every
		// result still reaches the base class.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		// The request code is the menu group stored when the permission was requested; a grant
		// maps it to the matching RingtoneManager type. An empty grantResults array, as from an
		// interrupted request, counts as a denial.
		switch (requestCode) {
		case RINGTONE:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;
		case ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending pair is cleared after every result, including codes handled by the base
		// class, so a later result cannot reuse a stale track.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Second step of the sound flow: records the request, then either asks for storage access
	 * (with a rationale dialog when the system suggests one) or, if access is already granted,
	 * sets the sound at once and clears the pending pair.
	 */
	private void requestStoragePermission(int ringtoneType, int trackIndex) {
		int writeStoragePermissionCheck;
		boolean shouldShowExternalStoragePermission;

		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		writeStoragePermissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (writeStoragePermissionCheck !=  PackageManager.PERMISSION_GRANTED) {

			shouldShowExternalStoragePermission = ActivityCompat.shouldShowRequestPermissionRationale(this,
	        		Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (shouldShowExternalStoragePermission) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							// The same listener serves OK and Cancel, so the button id tells them
							// apart; the request reuses pendingRequestCode as its code.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio166907.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// The sound group doubles as the request code, which onRequestPermissionsResult
				// switches on.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			switch (pendingRequestCode) {
				case RINGTONE:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

    /**
     * First step of the sound flow on systems that need it: records the request and, on OK, opens
     * the system write-settings screen for this package; its result comes back to onActivityResult
     * under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {

		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" data scopes the settings screen to this app.
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
    }

	/**
	 * OK and Cancel share one click listener, and the cancel listener covers dismissing the dialog
	 * with back or outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio166907_activity_title);

		// With NO_ID the inflated controls keep the id from their own layout instead of taking one
		// from the stub; a failed inflation hides the stub.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and cached for updatePlayPauseButtons.
		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton t;

        // Each control is optional in the layout; a missing one is skipped.
        if ((t = findViewById(R.id.prev)) != null) {
        	t.setOnClickListener(this);
        }

        if ((t = findViewById(R.id.next)) != null) {
        	t.setOnClickListener(this);
        }

        if ((t = findViewById(R.id.indicator_shuffle)) != null) {
        	t.setOnClickListener(this);
        }

        if ((t = findViewById(R.id.indicator_repeat)) != null) {
        	t.setOnClickListener(this);
        }

		recyclerView  = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// The theme color is read only while the field still holds -1.
		if (accentColor == -1) {
			accentColor = AppInfoHelper.getThemeColor(this);
		}

        Bundle savedState = savedInstanceState;
        boolean trackInfoPending;

        if (savedState != null) {
        	showingTrackInfo =  savedState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedState.getString(LAST_BAD_HTML);
			pendingItem = savedState.getParcelable(LISTENING_TO);
			// Track info counts as pending when the bundle holds an item being fetched or the
			// dialog was open; this picks a maximum age of 0 for the load below.
			trackInfoPending = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedState.getString(STATUS_TEXT);
			// Restores the title shown before recreation, which also sets statusText again.
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needsRefreshAction = savedState.getBoolean(NEEDS_REFRESH_ACTION);
			playlistExpandable = savedState.getBoolean(PLAYLIST_ISEXPANDABLE);
		} else {
			trackInfoPending = false;
		}
		pendingPlaylistRefresh = false;

        // When the playlist manager is idle: an expandable playlist is requested through a load
        // with a one-day maximum age (0 while track info is pending), and a plain one is built
        // here from the four resource arrays.
        if (!Audio166907_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio166907_track_types, R.array.Audio166907_track_files);

			if (playlistExpandable) {
				needsRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? PLAYLIST_EXPIRATION_TIMEOUT : 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = Audio166907.PLAYLIST_ID;
				expander = expander.addTracks(this, R.array.Audio166907_track_files,
						R.array.Audio166907_track_titles,
						R.array.Audio166907_track_descriptions,
						R.array.Audio166907_track_types);
				// Modes come from the preferences, so a rebuilt playlist keeps the user's shuffle
				// and repeat choices.
				expander.autoPlayMode = Playlist.AutoPlayMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
        	// The manager is already working: a fresh start only recomputes the flags, and the
        	// refresh icon spins if it is expanding; the result arrives later through
        	// PlaylistManagerReceiver.
        	if (savedState == null)
        		playlistExpandable = needsRefreshAction = Playlist.isExpandable(this,
        				R.array.Audio166907_track_types, R.array.Audio166907_track_files);
        	if (Audio166907_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
		}

        // Makes the volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			screenRotation = display.getRotation();

		// -1 tells applyThemeColors to take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	private void startPlaylistLoad(long maxAge) {
		// LOAD request with the playlist file and the maximum age in milliseconds; the manager
		// answers with a LOADED or NOT_LOADED broadcast.
		Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.action.LOAD",
				null, this, Audio166907_PlaylistManager.class);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, stores the
	 * mode with a synchronous commit, and shows msg only when it is non-empty; the options menu
	 * passes null so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			// OFF draws the plain repeat icon in the secondary color; ONE_TRACK uses the
			// repeat-one icon and ALL_TRACKS the plain icon, both in the primary color.
			switch (mode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor,
		    			PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(primaryColor,
		    			PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				iv.setColorFilter(primaryColor,
		    			PorterDuff.Mode.SRC_IN);
				break;

			default:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor,
		    			PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored name wins, defaulting to OFF; valueOf throws IllegalArgumentException if the
		// stored string names no constant. The playlist, service and constant fallbacks apply only
		// when no preferences object is returned.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String modeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = DEFAULT_REPEAT_MODE;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode for the shuffle mode, under the PLAYLIST_MODE key.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String modeString = prefs.getString(PLAYLIST_MODE, DEFAULT_SHUFFLE_MODE.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = DEFAULT_SHUFFLE_MODE;
			}
		}
		return mode;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The track info dialog's view is kept in trackInfoView so onPrepareDialog,
		// refreshTrackInfoViews and onSaveInstanceState can reach its child views.
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both OK and cancel clear the flag, so onSaveInstanceState stops recording
					// the dialog as open.
					Audio166907.this.showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Audio166907.this.showingTrackInfo = false;
				}
			})
			.create();

			break;
		case TRACK_INFO_PROGRESS_DIALOG:
			final ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling while a task runs cancels it, clears the pending pair and removes the
			// dialog so the next request builds a new one.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}});
			break;
		}
		return dialog;
	}

    private void showToast(String text) {
    	// Empty or null text shows nothing; the toast is created once and afterwards only its text
    	// changes.
    	if (text != null && text.length() > 0) {
    		if (toast == null)
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		if (toast != null) {
    			toast.setText(text);

    			toast.show();
    		}
    	}
    }

    /**
     * Turning shuffle on reorders the local playlist; turning it off only changes the mode here.
     * The service's playlist gets the same mode, then the choice is stored and toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
    	Playlist adapterPlaylist = null;
    	if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			adapterPlaylist = audioService.getPlaylist();
		}
		if (adapterPlaylist != null) {
			adapterPlaylist.shuffleMode = mode;
			// The service's list is reshuffled unless hasSameOrder reports that it matches the
			// local playlist that was just shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !adapterPlaylist.hasSameOrder(playlist) : true)) {
				adapterPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    	// SHUFFLE only recolors the button and keeps whatever icon it shows; SEQUENTIAL and other
    	// values reset the icon and use the secondary color.
    	ImageButton ib = findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			switch (mode) {
			case SEQUENTIAL:
				ib.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
		    	ib.setColorFilter(secondaryColor,
		    			PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				ib.setColorFilter(primaryColor,
		    			PorterDuff.Mode.SRC_IN);
				break;

			default:
				ib.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
		    	ib.setColorFilter(secondaryColor,
		    			PorterDuff.Mode.SRC_IN);
			}
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
        Intent intent;
		// Items that set consumed return true; the rest also go to the base class, including the
		// two shuffle items, which change the mode but leave consumed false.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case R.id.refresh:
			// The scroll and playback state are saved before the playlist is expanded again.
			savePlaybackState();
			expandPlaylist();
			getPlaybackEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		case R.id.share:
			String text = "";
			// A prepared service supplies the text; its "no track" placeholder counts as empty,
			// and a shareable address of the current item is appended. Without a prepared service
			// the local current item is described instead.
			if (audioService != null && audioService.isPrepared()) {
				text = audioService.getNowPlayingText();
				if (text == null || text.length() == 0 || text.equals(getString(R.string.no_track)))
					text = "";
				else
					text = getString(R.string.listening_to, text);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl()) {
					if (text.length() > 0)
						text += " ";
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text =  buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0)
				text = getString(R.string.listening_to,
						AppInfoHelper.getAppName(this, accentColor));

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(intent);
			consumed = true;
			break;
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
			// Repeat items only act and consume when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
        case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
        case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
        case R.id.stop:
        	if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
        	}
        	consumed = true;
        	break;
        default:
        	break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and playback state each time the screen leaves the
		// foreground.
		savePlaybackState();
		leavingActivity = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				View heading;
				View line;

				if ((tv = trackInfoView.findViewById(R.id.title_text)) != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				// Each optional row (artist, album, year, stream info, description) shows its
				// heading, line and text only when its value is non-empty and is hidden otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			final AudioItem item = pendingItem;

			if (item != null) {
				// Live streams are fetched only when their address is not the last one that
				// failed; a known failing stream shows its dialog at once with the empty result.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;

						TrackInfoTask.TaskListener listener = new TrackInfoTask.TaskListener() {
							@Override
							public void onFinished(AudioResult metadata) {
								showTrackInfo(item, metadata);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;

						task.execute(item.uri);
					} else {
						showTrackInfo(item, AudioResult.empty());
					}
				} else {
					pendingItem = item;

					TrackInfoTask.TaskListener infoListener = new TrackInfoTask.TaskListener() {
						@Override
						public void onFinished(AudioResult info) {
							showTrackInfo(item, info);
						}
					};

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoListener);
						pendingTask = task;
						try {
							String assetPath = item.uri;
							// A playlist folder prefixes the asset path, e.g. folder "music" and
							// uri "a.mp3" open "music/a.mp3".
							String assetFolder = playlist.folder;
							if (assetFolder != null && !"".equals(assetFolder))
								assetPath = assetFolder + "/" + assetPath;
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						// Items that are neither live streams nor assets are read by their uri.
						FallbackTrackInfoTask task = new FallbackTrackInfoTask(infoListener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else if (handler !=null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes each time the menu is shown.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				Playlist.ShuffleMode mode =  getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				mi = sm.findItem(id);
				if (mi != null)
					mi.setChecked(true);
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				Playlist.RepeatMode mode =  getRepeatMode();
				int id;

				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				mi = sm.findItem(id);
				if (mi != null)
					mi.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
				menu);
		// The share item is forced onto the toolbar with its icon, or removed when sharing is
		// hidden.
		if (shareMenuShown) {
			MenuItem itm = menu.findItem(R.id.share);
			if (itm != null) {
				itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itm != null) {
					itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itm.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item survives only for manager-driven playlists, and a spin requested before
		// the menu existed starts now.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Cancels the running info task and drops the service reference, so no later callback
		// reaches a dead activity through them.
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
        pendingItem = null;
        audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change.
		leavingActivity = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable(LISTENING_TO, pendingItem);
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(NEEDS_REFRESH_ACTION, needsRefreshAction);
		outState.putBoolean(PLAYLIST_ISEXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * With a menu item the spinner is set and the request cleared; without one the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Always clears the request, even when no menu item exists.
		refreshSpinning = false;
	}

	/** Hands the newly loaded playlist to the audio service, keeping the current track where it can be found. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing while the service is unbound or the new playlist is null.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// If the service holds a different list that is not the same playlist as the new
				// one, it is left alone.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's own index is kept when it still points at the playing item;
					// otherwise the playing item is searched in the new list by item and then by
					// uri. Example: playing item at 4 but moved to 2 in the new list, so 2 becomes
					// current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOf(item.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Carries the player state over so the new list shows play or pause correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts: LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED falls back to expanding from resources, and an ERROR with ERROR_EXPANDING stops
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist p;
				// Worked out before the playlist is replaced: true when the service exists and has
				// either no playlist or the same playlist as the old local one, so the service
				// follows the new list only in those cases.
				boolean updateService = !(audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				p = Audio166907_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					// Stored modes are applied so a loaded list keeps the user's shuffle and
					// repeat settings.
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// persist the playlist
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// update the play progress bar
					updateSeekBar();

					// A paused service playing this list restarts the time blink after the reload.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load rebuilds the playlist from the track resources.
				expandPlaylist();
			} else if ("com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist p;
				boolean updateService = !(audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				p = Audio166907_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS");

				if (status != null) {

					// valueOf throws if the status string names no PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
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
	 * Background pass that brings each playlist item's cache entry in line with the cached files
	 * and the player; it returns whether anything changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio166907 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Brings the cache flags and states of the playlist items in line with
		 * the cached files and the player.
		 */
		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				// Flags of cached items are cleared when isCachingEnabled is false or the cached
				// file is missing; with auto download on, QUEUED items that are cacheable and not
				// live are started.
				boolean autodelete = CacheSettings.isCachingEnabled();
				boolean enqueue = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingListIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, items are compared against the empty item.
					AudioItem playingItem = playingListIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int i, size = activity.playlist.size();
					changed = false;
					// The loop checks for cancellation on every item, so onStop's cancel ends it
					// early.
					for (i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cachePath = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.cacheService.containsItem(cachePath)) {
								CacheItem deletableItem = activity.cacheService.getItem(cachePath);
								if (deletableItem.cached) {
									boolean validDeletable = autodelete
										&& activity.cacheService != null
										&& cachePath != null
										&& cachePath.length() > 0
										&& (new File(activity.cacheService.getFilePath(cachePath)).exists());
									if (!validDeletable) {
										activity.cacheService.setItemFlag(cachePath, false);
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = deletableItem.state;
								if (enqueue && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingListIsActive || !isPlayingItem)) {
									activity.cacheService.setStatus(cachePath, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playingListIsActive && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(cachePath, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(cachePath, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(cachePath, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the cached flag check runs.
					int i, size = activity.playlist.size();
					changed = false;
					for (i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cachePath = item.uri;
							if (activity.cacheService.containsItem(cachePath)
									&& activity.cacheService.getItem(cachePath).cached) {
								boolean validDeletable = autodelete
										&& activity.cacheService != null
										&& cachePath != null
										&& cachePath.length() > 0
										&& (new File(activity.cacheService.getFilePath(cachePath)).exists());
								if (!validDeletable) {
									activity.cacheService.setItemFlag(cachePath, false);
									changed = true;
								}
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled task or an unchanged pass leaves the list as it is.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.laguemosijiwaku.bonek.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Updates the transport bar from the playback service's broadcasts; every broadcast is ignored
	 * unless the service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.example.laguemosijiwaku.bonek.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.STATE");
				intent.getIntExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state) {
				// Preparing shows the service title and the pause button, stops the blink and
				// resets the time to the start.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows the play button and starts the blink.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					// The seek bar is looked up again because onStop clears the field.
					if (seekBar == null)
						seekBar = findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// clear the track title unless it already shows 'no track'
					if (statusText == null || statusText.equals(getString(R.string.no_track)))
						break;
					setTrackTitle("");
					break;
				default:
					break;
				}
				// Every state change redraws the list so row states follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.example.laguemosijiwaku.bonek.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.example.laguemosijiwaku.bonek.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.example.laguemosijiwaku.bonek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the "no track" text; while stopped, any other title is
				// blanked unless "no track" is already shown, in step with the Stopped branch.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}

				// set the main song title to nowPlayingText
				setTrackTitle(nowPlayingText);
			} else if (!"com.example.laguemosijiwaku.bonek.broadcast.TRACK_CHANGED".equals(action)
					&& "com.example.laguemosijiwaku.bonek.broadcast.ERROR".equals(action)) {
				// ERROR broadcasts put their message in the title.
				String errorMessage = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Moves the local playlist to the track, then, if the adapter has that item and the service is
	 * known, hands the playlist to the service and starts playback there.
	 */
	private void seekToTrack(int trackIndex) {
		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.example.laguemosijiwaku.bonek.extra.TRACK_INDEX", trackIndex);

			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar set the title from the
			// service again.
			trackTitleView = null;
			// An unbound service is bound with the same intent; otherwise the seek bar is
			// refreshed now.
			if (!serviceBound) {
				serviceStarting  = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the title for saving and for the "no track" comparisons.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private boolean canWriteSettings() {
		// Before API 23 writing settings needs no runtime grant, so it counts as allowed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Last step of the sound flow: needs mounted external storage, a valid index, a non-live item
	 * and, for the ringtone type, telephony; each failed check shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int item, int type) {
		AudioItem playitem = null;
		Intent intent;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				if (playlist.isValidIndex(item)) {
					playitem = playlist.getItem(item);
				}
				if (playitem != null) {
					if (!playitem.type.isLiveStream()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.AUDIO_ITEM", playitem);
							intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-driven playlists are refreshed here: an expanded status is expanded again
		// and a saved one is loaded with the one-day age.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio166907_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// reload the saved playlist unless it is younger than the expiration timeout
				startPlaylistLoad(PLAYLIST_EXPIRATION_TIMEOUT);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is refreshed on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start; the flag stops a second bind before the connection arrives.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.example.laguemosijiwaku.bonek.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so each start registers once.
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			String stateChangedAction, nowPlayingTextChangedAction,
					positionChangedAction,
					trackChangedAction, errorAction;
			stateChangedAction = "com.example.laguemosijiwaku.bonek.broadcast.STATE_CHANGED";
			nowPlayingTextChangedAction = "com.example.laguemosijiwaku.bonek.broadcast.NOW_PLAYING_TEXT_CHANGED";
			positionChangedAction = "com.example.laguemosijiwaku.bonek.broadcast.POSITION_CHANGED";
			trackChangedAction = "com.example.laguemosijiwaku.bonek.broadcast.TRACK_CHANGED";
			errorAction = "com.example.laguemosijiwaku.bonek.broadcast.ERROR";
			filter = new IntentFilter(stateChangedAction);
			filter.addAction(nowPlayingTextChangedAction);
			filter.addAction(positionChangedAction);
			filter.addAction(trackChangedAction);
			filter.addAction(errorAction);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter;
			String successAction, errorAction;

			successAction = "com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_SET";
			errorAction = "com.example.laguemosijiwaku.bonek.SetRingtoneService.ERROR";
			filter = new IntentFilter(successAction);
			filter.addAction(errorAction);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			String successAction, notLoadedAction, saveAction, expandAction, errorAction;

			successAction = "com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.broadcast.PLAYLIST_LOADED";
			notLoadedAction = "com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			saveAction = "com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.broadcast.PLAYLIST_SAVED";
			expandAction = "com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			errorAction = "com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.broadcast.ERROR";
			filter = new IntentFilter(successAction);
			filter.addAction(notLoadedAction);
			filter.addAction(saveAction);
			filter.addAction(expandAction);
			filter.addAction(errorAction);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		// Refreshes the seek bar, which stays disabled until the service is bound.
		updateSeekBar();
	}

	private void updateSeekBar () {
		// The view is looked up on each call because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Without a service, or with the service on another list, the bar is disabled and left
			// as it is.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
		        seekBar.setEnabled(false);
				return;
			}

			// Enable the seekbar
			seekBar.setEnabled(true);
			// Only a prepared player has a duration and position; the max is set to the duration,
			// the current and total time labels are filled, and the updater loop starts while
			// playing.
			if (audioService.isPrepared()) {
				// Set the maximum number of the seekbar according to song duration
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Retrieves the current position of the seekbar
				int progress = audioService.getPosition();
				if (progress != -1) {
					// Set the track position
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				// Update the display for the seekbar
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

		    // Event listener for changing the position on seekbar
		    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	            @Override
	            public void onProgressChanged(SeekBar seekBar,
	                    int progress, boolean fromUser) {
	                // Check for it was triggered by the user
	                if(fromUser) {
	                	if (audioService != null) {
	                		if (isPlayingCurrentPlaylist())
	                			audioService.seekTo(progress);

	                		setCurrentTimeText(TimeFormatter.format(progress));
	                	}
	                }
	            }

	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }

	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {
	            }

	        });
		    // The early return above guarantees a service here.
		    updatePlayPauseButtons(audioService.isPlaying());
		}
	}

    private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while playing this list; any other case shows play.
		boolean show = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

    private void setTotalTimeText(String totalTime) {
    	if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
    }

	private void setCurrentTimeText(String totalTime) {
    	if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(totalTime);
    }

	/**
	 * True whenever the service holds the same playlist, whatever its playback state.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A manager-driven playlist is saved unless a save is already running.
		if (playlistExpandable) {
			if (!Audio166907_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds whether or not the connection had arrived, then clears both flags.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;

		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;

		}
		// The blinking stops while stopped; onServiceConnected starts it again for a paused
		// service.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

    private void savePlaybackState() {
		if (layoutManager == null)
			return;
	    // The first fully visible row is stored, or 0 when none is; refreshAdapter scrolls back to
	    // it.
	    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	    if (index == -1)
	    	index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor == null)
				return;
			editor.putInt(LIST_INDEX, index);
			if (playlist != null) {
				// Player state and current index are stored only when a playlist exists.
				editor.putString(PLAYER_STATE, playlist.playerState.name());
				editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.action.SAVE",
				null, this, Audio166907_PlaylistManager.class);
		saveIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is set on the manager before its service starts, so the save request finds
		// it.
		Audio166907_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

    /**
     * Asks the playlist manager to expand the track resources into the
     * playlist and to save it afterwards.
     */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio166907_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = Audio166907.PLAYLIST_ID;
		expander.autoPlayMode = Playlist.AutoPlayMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();

		// The template playlist carries id, modes and activity class but no tracks; the track
		// arrays go to the manager as resource ids in the intent.
		Playlist defaultPlaylist = expander.build();
		Audio166907_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
		expandIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166907_track_files);
		expandIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166907_track_titles);
		expandIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166907_track_descriptions);
		expandIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166907_track_types);
		expandIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		// The spinner runs until the EXPANDED or ERROR broadcast stops it.
		startRefreshAnimation();
	}

	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		// The first call creates the adapter; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this,
					playlist, R.layout.audio_list_row_audio166907));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the scroll position saved by savePlaybackState, row 0 when none was saved.
			int pos = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(pos);
		}
		if (pendingPlaylistRefresh && playlist != null && audioService != null) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// && binds tighter than ||: a stopped service always moves to the first track, a
			// paused one only when it holds another playlist.
			if ( audioService.isStopped()
			|| audioService.isPaused() && !samePlaylist)
				seekToTrack(0);
			pendingPlaylistRefresh = false;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
					R.array.activity_000_classes);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int contrastColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout llControls = findViewById(R.id.music_controls);

			if (llControls != null) {
				llControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(contrastColor);
	}

	private void applyThemeColors(int contrastColor) {
		int resId;

		// -1 takes the primary color from the toolbar theme's text color; any other value is used
		// as is.
		if (contrastColor == -1) {
			if ((resId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme)) != 0) {
				primaryColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			primaryColor = contrastColor;
		}
		// Secondary starts equal to primary and is derived from it when a toolbar theme exists.
		secondaryColor = primaryColor;
		if ((resId = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme)) != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId),
					primaryColor);
		}
		// Play, pause, prev, next, title and time labels get the primary color; the shuffle and
		// repeat indicators get the secondary one.
		ImageView ivPlay = findViewById(R.id.play);
		if (ivPlay != null) {
			ivPlay.setColorFilter(primaryColor,
	    			PorterDuff.Mode.SRC_IN);
		}
		ImageView ivPause = findViewById(R.id.pause);
		if (ivPause != null) {
			ivPause.setColorFilter(primaryColor,
	    			PorterDuff.Mode.SRC_IN);
		}
		TextView tvTrackTitle = findViewById(R.id.track_title);
		if (tvTrackTitle != null) {
			tvTrackTitle.setTextColor(primaryColor);
		}
		TextView tvCurrentTime = findViewById(R.id.time_current);
		if (tvCurrentTime != null) {
			tvCurrentTime.setTextColor(primaryColor);
		}
		ImageView ibPrev = findViewById(R.id.prev);
		if (ibPrev != null) {
			ibPrev.setColorFilter(primaryColor,
	    			PorterDuff.Mode.SRC_IN);
		}
		ImageView ibNext = findViewById(R.id.next);
		if (ibNext != null) {
			ibNext.setColorFilter(primaryColor,
	    			PorterDuff.Mode.SRC_IN);
		}
		ImageView ibShuffle = findViewById(R.id.indicator_shuffle);
		if (ibShuffle != null) {
			ibShuffle.setColorFilter(secondaryColor,
	    			PorterDuff.Mode.SRC_IN);
		}
		ImageView ibRepeat = findViewById(R.id.indicator_repeat);
		if (ibRepeat != null) {
			ibRepeat.setColorFilter(secondaryColor,
	    			PorterDuff.Mode.SRC_IN);
		}
		TextView tvTotalTime = findViewById(R.id.time_total);
		if (tvTotalTime != null) {
			tvTotalTime.setTextColor(primaryColor);
		}
	}
}
