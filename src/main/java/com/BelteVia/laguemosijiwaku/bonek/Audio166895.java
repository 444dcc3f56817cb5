package com.BelteVia.laguemosijiwaku.bonek;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.AssetManager;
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
 * The main activity for an audio podcast.
 */
@SuppressWarnings("deprecation")
public class Audio166895 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Whether activity is starting for first time.
	 */
	private static boolean isFirstRun = true;

	/**
	 * Static, so all instances share one helper.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * Color embedded in toolbar image.
     */
    private int toolbarColor;

	/**
	 * Index for theme that determines colors and logo.
	 */
	int themeIndex = -1;

	/**
	 * Last text passed to setTrackTitle; saved and restored with the instance.
	 */
	private String statusText;

	/**
	 * Whether the refresh action stays in the options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * A spinner was requested before the refresh menu item existed.
	 */
	private boolean progressPending;

	/**
	 * Null when the menu has no refresh action.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Tells onPrepareDialog and onSaveInstanceState that the track info dialog is on screen.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;

	/**
	 * Vertical scroll of the track info text, restored after re-creation.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	/** Description from podcast item. */
	String trackInfoDescription;

	private Toast toast = null;

	/**
	 * Uri that isDifferentFromLastHtml compares against; an equal uri skips the live metadata
	 * fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * Reference to current audio item for which we are getting track info.
	 */
	AudioItem pendingItem;

	/**
	 * Reference to task that gets track info and displays it in a dialog.
	 */
	TrackInfoTask infoTask;

	/**
	 * -1 means no pending request; otherwise 1, 2 or 3, the sound type code.
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * -1 means no pending track.
	 */
	private int pendingTrackPosition = -1;

	// Color attributes
	private int activeColor = 0xdfffffff;

	/**
	 * Both colors are ARGB white with alpha 0xDF (223 of 255, about 87%). They apply until
	 * applyToolbarColors sets theme-derived values.
	 */
	private int inactiveColor = 0xdfffffff;

	// Playlist.
	private Playlist playlist;

	// Playlist support
	protected RecyclerView playlistView;

	protected LinearLayoutManager layoutManager;

	/**
	 * True when the playlist comes from the manager's file rather than from resources alone.
	 */
	private boolean playlistExpandable;

	/**
	 * Starts the first track once both the service and the playlist are ready.
	 */
	private boolean pendingRefresh;

	private boolean retainingInstance;

	// Display elements.
	private SeekBar seekBar;

	private TextView timeCurrentView;

	private TextView timeTotalView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private PlayerType playerType = PlayerType.STREAM;

	// Audio service.
	private AudioService audioService;

	/**
	 * True only between onServiceConnected and onStop or a disconnect.
	 */
	private boolean serviceBound = false;

	/**
	 * Set while a bind is requested but not yet connected.
	 */
	private boolean serviceStarting = false;

	// Audio service broadcast receiver
	private AudioServiceReceiver audioReceiver;

	// Cache service.
	private AudioCacheService cacheService;

	private boolean cacheBound;

	private CacheStatusTask cacheTask;

	// Cache state tracker.
	private CacheStateTracker cacheStateTracker;

	// Playlist manager broadcast receiver.
	private PlaylistManagerReceiver playlistReceiver;

	// Set ringtone broadcast receiver
	private SetRingtoneReceiver ringtoneReceiver;

	/** Options menu mode for declarative ring/notif/alarm/etc items. */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	private boolean shareMenuShown = true;

	private boolean blinkOn = false;

	/**
	 * Created on the main thread, so posted work runs there.
	 */
	private final Handler handler = new Handler();

    /**
     * -1 until read from the display in onCreate.
     */
    private int lastRotation = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service in its service field; it is cast to AudioService. Every
			// later use of audioService depends on this callback having run.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			// Update the Play/Pause buttons and the seek bar.
			updateSeekBar();

			// Blink the current time while paused.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives ours. A non-empty service
				// playlist is adopted only when it describes the same list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Tag along with the service playlist if it is ours.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Sharing the service's instance means index and state changes made by the
						// service show up in our list without copying.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Give the service our playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Autostart the refreshed playlist if necessary.
				if (pendingRefresh) {
					// A refresh that finished before the service was bound is deferred to this
					// point, then autostarts from the first track exactly once.
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// Update the shuffle and repeat icons.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			// The cache service is pointed at this activity's own cache file as soon as it
			// connects, before any cache call from here.
			cacheService.setCacheFile("Audio166895_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The cache tracker is dropped with the connection so nothing keeps using state from a
			// lost service.
			cacheBound = false;
			cacheStateTracker = null;
		}
	};

	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick toggles visibility, so the current time blinks at the BlinkTimer interval
			// while playback is paused.
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the label then shows 0:00 instead of a
					// formatted -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}

					// The updater re-posts itself every 1000 ms only while playing, so the loop
					// ends by itself once playback pauses or stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Song", no album, artist "Band", no year gives
	 * "Song (Band)". A remote item adds a space and its uri.
	 */
	private String formatNowPlaying(AudioItem item) {
		// Return the "now playing" string that includes extra field values to share with user.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String albumName = item.album;
				String artistName = item.artist;
				String yearText = item.year;

				boolean haveAlbum = albumName != null && albumName.length() > 0;
				boolean haveArtist = artistName != null && artistName.length() > 0;
				boolean haveYear = yearText != null && yearText.length() > 0;
				// The parenthesised part lists only the non-empty fields, in the order album,
				// artist, year, separated by ", ".
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += albumName;
						if (haveArtist) {
							title += ", " + artistName;
						}
						if (haveYear) {
							title += ", " + yearText;
						}
					}
					else if (haveArtist) {
						title += artistName;
						if (haveYear) {
							title += ", " + yearText;
						}
					}
					else if (haveYear) {
						title += yearText;
					}

					title += ")";
				}

				if (item.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				nowPlaying = title;
			}
			else {
				// With no title the uri alone is used. With neither title nor uri the text is
				// empty but is still wrapped in listening_to.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		// The result is always passed through the listening_to format string, even when nowPlaying
		// is empty.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Gets permission to write to external storage.
	 *
	 * @param requestCode code for setting the source audio
     * @param position position of the item to set as ringtone or alarm
	 */
	private void requestStoragePermission(int requestCode, int position) {
		// Save the parameters
		pendingPermissionRequest = requestCode;
		pendingTrackPosition = position;

		// Check if we need to get permissions.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Check for the need to display a rationale.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display a dialog before requesting the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							switch (id) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio166895.this,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingPermissionRequest);
									break;

								default:
									// Clear and ignore.
									pendingPermissionRequest = -1;
									pendingTrackPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Clear and ignore.
							pendingPermissionRequest = -1;
							pendingTrackPosition = -1;
						}
					});
			}
			else {
				// No rationale needed. Just make the request.
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
		}
		else {
			// Storage permission is already held, so the action runs at once. Codes other than 1,
			// 2 and 3 do nothing here but still clear the pending state.
			switch (requestCode) {
				case 1:
				    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
				    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
			}

			// Clear.
			pendingPermissionRequest = -1;
			pendingTrackPosition = -1;
		}
	}

	// Steps of the track info flow, for the track info callbacks
	void clearTrackInfoTask() {
		infoTask = null;
		pendingItem = null;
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
	 * Load the playlist file.
	 * @param maxAge maximum desired age in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.action.LOAD", null,
				this, Audio166895_PlaylistManager.class);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", "Audio166895_playlist.json");
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills in and shows the dialog with an audio podcast item's description and track
	 * info. Normally called from track info task's completion callback.
	 *
	 * @param item   description from podcast item.
	 * @param result track info for currently playing ICY stream.
	 */
	void showTrackInfo(final AudioItem item, final AudioResult result) {
		// Clear the pending path
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			// Task callbacks may arrive off the main thread, so all dialog and field updates are
			// posted to the handler created with this activity.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the dialog.
					removeDialog(3);

					// A null result or the empty() result means no stream metadata, and only the
					// item's title and description are shown.
					if (result != null && result != AudioResult.empty()) {
						String eolString = System.getProperty("line.separator");

						String title = result.getSongTitle();
						// With a stream title the dialog title becomes the item title, a blank
						// line, then the stream title.
						if (title.length() > 0) {
							trackInfoTitle = item.title + eolString + eolString + title;
						}
						else {
							trackInfoTitle = item.title;
						}

						// A non-zero streamStatus is shown as online and zero as offline, followed
						// by listener, peak, max and bitrate lines.
						trackInfoShoutcast = (result.streamStatus != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) +
								eolString +
								getString(R.string.metadata_current_listeners, result.currentListeners,
										result.uniqueListeners) +
								eolString +
								getString(R.string.metadata_peak_listeners, result.peakListeners) +
								eolString +
								getString(R.string.metadata_max_listeners, result.maxListeners) +
								eolString +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						// Show description from podcast.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// These fields come from a file's tags, or are cleared so that sections left
					// over from an earlier item are hidden by onPrepareDialog.
					trackInfoArtist = result != null ? result.artist : "";
					trackInfoAlbum = result != null ? result.album : "";
					trackInfoYear = result != null ? result.year : "";

					// Show the description from the podcast.
					trackInfoDescription = item.description;

					// A new item always opens scrolled to the top; only a restored dialog reuses a
					// saved scroll position.
					trackInfoScrollY = 0;

					// Track that we are showing the dialog.
					showingTrackInfo = true;

					// Show the dialog.
					showDialog(2);

					// A stream whose metadata could not be fetched is skipped next time.
					if (item.type.isLiveStream() && result == AudioResult.empty() && isDifferentFromLastHtml(item.uri))
						lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Update the shuffle icon to match the mode.
	 *
	 * @param shuffleMode shuffle mode constant.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// Update the ImageView that matches the play mode.
		final ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleBtn.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleBtn.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shuffle mode is applied to our playlist and to the service's playlist, and is persisted
	 * under "PLAYLIST_MODE" for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		// Update our playlist reference, if we have one, to match.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the service playlist, if available.
		Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service shares our order (for example the same object adopted on
				// connect), it is not shuffled a second time.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the shuffle indicator.
		updateShuffleIcon(shuffleMode);

		// Save initialize control state.
		SharedPreferences prefs = getSharedPreferences("com.example.laguemosijiwaku.bonek.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit() writes synchronously, so getShuffleMode on the next click already sees
				// the new value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Let the user know.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Update the repeat icon to match the repeat mode.
	 *
	 * @param repeatMode repeat mode constant.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// Update the ImageView that matches the repeat mode.
		final ImageView repeatBtn = findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			switch (repeatMode) {
			case OFF:
				repeatBtn.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatBtn.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatBtn.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				int initColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				repeatBtn.setColorFilter(initColor);
				repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatBtn.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Repeat mode goes to the service first, then to our playlist, then to the icon and to the
	 * "REPEAT_MODE" preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		// Update the service, if available.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Update our playlist reference, if we have one, to match.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the repeat indicator.
		updateRepeatIcon(repeatMode);

		// Save initialize control state.
		SharedPreferences prefs = getSharedPreferences("com.example.laguemosijiwaku.bonek.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name, so renaming a RepeatMode constant makes getRepeatMode
				// throw on the old stored value.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Let the user know.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Show a confirmation dialog
	 *
	 * @param msg                message to display
	 * @param positiveCallback   click listener for the dialog buttons
	 * @param cancelCallback     listener for cancelling the dialog
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener positiveCallback,
			DialogInterface.OnCancelListener cancelCallback) {
		// Callers switch on BUTTON_POSITIVE and treat every other id, and cancel, as a refusal
		// that clears the pending request.
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, positiveCallback)
				.setNegativeButton(android.R.string.cancel, positiveCallback)
				.setOnCancelListener(cancelCallback)
				.create()
				.show();
	}

	/**
	 * Update the enabled state of the play and pause buttons for a given service play state.
	 *
	 * @param isPlaying true for "isPlaying" state.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Determine whether the service is playing the current podcast episode
		boolean serviceIsOurs = isPlaying && isPlayingOurPlaylist();

		// Update the Play button.
		if (playButton == null) {
			// The view is looked up lazily because onStop clears some view references and
			// callbacks can run before onCreate has found it.
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (serviceIsOurs) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Update the Pause button.
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (serviceIsOurs) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Displays a toast message for a length of time determined by the system.
	 *
	 * @param msg message to display; nothing happens if msg is no good.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One Toast is reused, so a new message replaces the text of one still on screen
			// instead of queueing behind it.
			if (toast == null) {
				int duration = Toast.LENGTH_SHORT;
				toast = Toast.makeText(this, "", duration);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Checks whether the given url is different from the lastBadHtml.
	 *
	 * @param url url for shoutcast stream.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		// A null url never counts as different, so no metadata fetch is started for it.
		return url != null && !url.equals(lastBadHtml);
	}

    /**
     * Prompt the user for permission to change settings.
     *
     * @param requestCode code for setting the source audio
     * @param position position of the item to set as ringtone or alarm
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Save the parameters
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = position;

        // Display a dialog before requesting the permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Build the intent
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" uri opens the write-settings page for this app only.
                            intent.setData(Uri.parse("package:"
                                    + Audio166895.this.getPackageName()));

                            // Invoke the intent and expect the result to come back
                            // via onActivityResult().
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            // Clear the pending request
                            pendingPermissionRequest = -1;
                            pendingTrackPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Clear the pending request
                    pendingPermissionRequest = -1;
                    pendingTrackPosition = -1;
                }
            });
    }

	/**
	 * Sets the TextView object with the given id to display the given text.
	 *
	 * @param timeString that represents time offset.
	 */
	private void setTimeTotalText(String timeString) {
		if (timeTotalView == null) {
			timeTotalView = findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeString);
		}
	}

	/**
	 * Extracts explicit colors from current theme and applies them to display elements.
     *
     * @param color explicit toolbar text color in the RRGGBB format, or -1 for CONTRASTING.
	 */
	private void applyToolbarColors(int color) {
		// -1 is the sentinel for "use the theme's text color". Because 0xFFFFFFFF equals -1 as an
		// int, opaque white cannot be passed explicitly.
		if (color == -1) {
			// Get the toolbar color from the defined colors.
			int themeIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeIndex != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeIndex));
			}
		}
		else {
			activeColor = color;
		}

		// Initial color is the active color.
		inactiveColor = activeColor;

		// Get the inactive color from the defined colors.
		int themeIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		// Without a toolbar theme the inactive color stays equal to the active color, so shuffle
		// and repeat look the same whether on or off.
		if (themeIndex != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeIndex), activeColor);
		}

		// Update the control colors.
		ImageView iv;

		iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		iv = findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
		// switch them when a mode is active.
		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Each check shows its own toast and returns, so the service starts only for a valid, non-live
	 * item with storage mounted.
	 */
	private void setTrackAsSound(int position, int ringtoneType) {
		// Check for external storage availability.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Check for the availability of the playlist.
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		// An out-of-range position yields no item and the "could not get" message instead of an
		// exception.
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Live streams have no file to copy, so they cannot become a sound.
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Check for phone requirement.
		if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			// The ringtone type is refused on non-phones; notification and alarm sounds are
			// allowed on any device.
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Start the service to copy the selected audio and set as alarm or notification sound.
		Intent intent = new Intent(this, SetRingtoneService.class);
		// The item, its folder and the sound type are all the service receives; it does the
		// copying and setting.
		intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Sets the TextView object with the given id to display the given text.
	 *
	 * @param timeString that represents time offset.
	 */
	private void setTimeCurrentText(String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Plays the track at the specified position.
	 *
	 * @param position zero-based position in current playlist.
	 */
	private void playTrackAt(int position) {
		// Update the playlist selection.
		if (playlist != null) {
			// The selection is updated even when the service is missing, so the list highlights
			// the chosen row either way.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// The item comes from the adapter, not the playlist, so a list not yet attached to the
		// adapter plays nothing.
		AudioItem item = adapter == null ? null : adapter.getItem(position);
		if (item != null && audioService != null) {
			// Update the service with the new playlist.
			audioService.setPlaylist(playlist);

			// A track picked by hand starts from the beginning and does not resume a saved
			// position.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Intent to start the podcast player service
			Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			// The service is told which index to play; it also receives our playlist through
			// setPlaylist just above.
			playerIntent.putExtra("com.example.laguemosijiwaku.bonek.extra.TRACK_INDEX", position);
			startService(playerIntent);

			// Will update when we get the metadata.
			trackTitleView = null;

			// Check for the need to start and bind the podcast player service.
			if (!serviceBound) {
				// Binding happens after startService so the service keeps running once unbound in
				// onStop.
				serviceStarting = true;
				bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				// Service is already bound so force the issue.
				updateSeekBar();
			}
		}
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the three RingtoneManager types used by this class; any other value throws.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		String soundType;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundType = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundType = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundType = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return soundType;
	}

	/**
	 * Sets the TextView object with the given id to display the given text.
	 *
	 * @param text track title text.
	 */
	private void setTrackTitle(String text) {
		// Keep the status text.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Expand the playlist from resources.
	 */
	private void expandPlaylist() {
		// The playlist is handed to the manager through setCurrentPlaylist before the service
		// starts, so it must be set first.
		Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio166895_PlaylistManager.class);

		// Set all the parameters.
		String group = "Audio166895/playlist_639806_417767_166895";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = group;
		expander.autoPlayMode = Playlist.AutoPlayMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The owner class name is stored with the playlist so other code can tell which activity
		// built it.
		expander.activityClassName = this.getClass().getName();

		// Build the playlist.
		Playlist p = expander.build();

		// The new playlist to be expanded.
		Audio166895_PlaylistManager.setCurrentPlaylist(p);

		// Set the resource ids
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio166895_track_files);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio166895_track_titles);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio166895_track_descriptions);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio166895_track_types);

		// Set the filename.
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", "Audio166895_playlist.json");
		// The expanded list is written to the same json file that loadPlaylist reads.
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service to expand the list.
		startService(intent);

		// Display the progress indicator.
		startRefreshSpinner();
	}

	/**
	 * Check whether the phone feature is available.
	 */
	private boolean isPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE blocks
		// ringtone features.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setupRecyclerView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
                // The adapter is created once. Later calls only swap its playlist, keeping the
                // same adapter instance.
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio166895));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll to the saved list position from preferences.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// "listIndex" lives in this activity's private preferences from getPreferences,
				// not in the shared "AudioActivity" file that holds the shuffle and repeat modes.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Autostart the refreshed playlist if necessary.
			if (pendingRefresh && playlist != null && audioService != null) {
				// Autostart after a refresh only happens here if the service is already bound;
				// otherwise onServiceConnected does it.
				boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() && !isOurs).
				// A stopped service always autostarts; a paused one autostarts only if it holds
				// some other playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isOurs) {
					playTrackAt(0);
				}

				pendingRefresh = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.example.laguemosijiwaku.bonek.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String modeStr = preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// The default argument means a missing key yields OFF. A stored name that is not a
			// RepeatMode constant makes valueOf throw IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}

		// This fallback runs only when no preferences object was returned. Otherwise the stored
		// value or the OFF default has already been chosen.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.example.laguemosijiwaku.bonek.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String modeStr = preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same rule as the repeat mode: the default is SEQUENTIAL, and an unknown stored name
			// throws IllegalArgumentException.
			shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
			 	shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePlaylistState() {
		// Avoid unnecessary exception.
		if (layoutManager == null) {
			return;
		}

		// Get the index of the first completely visible cell, or zero if there is none.
		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		// No fully visible row (for example an empty list) is saved as position 0, so the restore
		// in setupRecyclerView never receives NO_POSITION.
		if (firstVisiblePosition == RecyclerView.NO_POSITION) {
			firstVisiblePosition = 0;
		}

		// Save the current playlist data, if possible.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Save the first visible list position.
				editor.putInt("listIndex", firstVisiblePosition);

				if (playlist != null) {
					// Save the current media player state and track index.
					editor.putString("playerState", playlist.playerState.name());
					// The index saved here is read by the activity's own preferences, separate
					// from the mode preferences.
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Determines if the service is playing our playlist.
	 *
	 * @return true if our service is playing our playlist; false otherwise;
	 */
	private boolean isPlayingOurPlaylist() {
		boolean serviceIsOurs = false;
		// Without a service or a playlist, the service is never treated as playing ours, which
		// disables the seek bar and prev/next relays.
		if (audioService != null && playlist != null) {
			// Check whether the playlists are ours.
			serviceIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return serviceIsOurs;
	}

	/**
	 * Checks whether this application can write to system settings.
	 */
	private boolean canWriteSettings() {
		boolean result;
		// Before Android M, WRITE_SETTINGS is granted at install, so the check is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// If SDK version is M or greater, the WRITE_SETTINGS permission is required.
			if (!Settings.System.canWrite(this)) {
				result = false;
			}
			else {
				result = true;
			}
		}
		else {
			// If SDK version is less than M, then just behave as if we have permission.
			result = true;
		}

		return result;
	}

	/**
	 * Starts the progress spinner animation.
	 */
	private void startRefreshSpinner() {
		// Without the menu item yet, the request is remembered; onCreateOptionsMenu starts the
		// spinner once the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Stops the progress spinner animation.
	 */
	private void stopRefreshSpinner() {
		// Stop the refresh indicator if it was running.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Clearing the flag even without a menu item stops a later onCreateOptionsMenu from
		// restarting a spinner that was already stopped.
		progressPending = false;
	}

	/**
	 * Update the seek bar to reflect the current playback position.
	 */
	private void updateSeekBar() {
		// Get the SeekBar object.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Seeking is enabled only while the service plays our playlist, so dragging cannot
			// move another activity's track.
			if (audioService != null && isPlayingOurPlaylist()) {
				// Controls are suspended when not playing the current file.
				seekBar.setEnabled(true);

				// Initialize if we have something to play.
				if (audioService.isPrepared()) {
					// Setup the seek bar updater.
					seekBar.setMax(audioService.getDuration());

					// A null title view means playTrackAt or onStop asked for the title to be
					// re-read from the service.
					if (trackTitleView == null) {
						// Set the current track title.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Get the current position.
					int iPos = audioService.getPosition();
					if (iPos != -1) {
						// Sync the seek bar with the media player.
						seekBar.setProgress(iPos);
						setTimeCurrentText(TimeFormatter.format(iPos));
					}
					else {
						// Clear the seek bar.
						seekBar.setProgress(0);
						setTimeCurrentText("0:00");
					}

					// Update the total time.
					iPos = audioService.getDuration();
					if (iPos != -1) {
						setTimeTotalText(TimeFormatter.format(iPos));
					}
					else {
						setTimeTotalText("0:00");
					}

		            // Start the seek bar updater if playing.
					if (audioService.isPlaying()) {
						// This starts the once-a-second progressUpdater loop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Clear the seek bar.
					seekBar.setProgress(0);
				}

				// Update the seek bar as the position is changed by the user.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean isFromUser) {
						// Only user drags seek; progress set from code is ignored here.
						if (isFromUser && audioService != null) {
							// Playing our playlist?
							if (isPlayingOurPlaylist()) {
								// Seeking is repeated against ownership because the service may
								// have switched playlists since the listener was attached.
								audioService.seekTo(progress);
							}
							setTimeCurrentText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Don't need this event.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Don't need this event.
					}
				});

				// Update the state of the play and pause buttons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Controls are suspended because the service is not playing our playlist.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the given playlist to the service, first syncing its position and play state with
	 * the service's playlist when they match.
	 *
	 * @param newPlaylist playlist to hand to the service.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// When the service already holds this very playlist object, there is nothing to
				// reconcile. Otherwise the service playlist must describe the same list, or the
				// new playlist is not handed over at all.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Sync up the queue position with the service.
					int playlistIndex = servicePlaylist.getCurrentIndex();
					// The service index is trusted only if it is set and its item matches the item
					// the service is actually playing. Otherwise the playing item is looked up in
					// the new list.
					if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex),
							audioService.getCurrentItem())) {
						// Find the current track.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							playlistIndex = newPlaylist.indexOf(item);
							if (playlistIndex == -1) {
								// If the item is not found as an object, it is matched by uri. For
								// example, a reloaded list holding a fresh item with the same uri
								// still resolves to that item's index.
								playlistIndex = newPlaylist.indexOf(item.uri);
							}
						}
						else {
							playlistIndex = -1;
						}
					}

					// An index of -1 or one outside the new list leaves the new playlist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}

				// Always capture the current media player state.
				newPlaylist.playerState = audioService.getState();
			}

			// Initialize the service with the new playlist.
			audioService.setPlaylist(newPlaylist);
			// After the hand-over the service starts tracks from the beginning. Whether or not the
			// lists matched, the new playlist is the one the service uses.
			audioService.startIndex = 0;
		}
	}

	/**
	 * Save the current playlist in the background.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.action.SAVE", null, this,
				Audio166895_PlaylistManager.class);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", "Audio166895_playlist.json");

		// Send the playlist to the manager.
		Audio166895_PlaylistManager.setCurrentPlaylist(playlist);

		// Start the service to save the list.
		startService(intent);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions (for example a stale adapter position) are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Only valid positions get a menu; the item id of every entry is the position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info dialog in onContextItemSelected.
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on phones, matching the check in setTrackAsSound.
			if (ringtoneMenuEnabled && isPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio166895_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The shared static helper decides reachability for the "material" style.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 matches startActivityForResult in requestWriteSettingsPermission. The
		// result code is ignored, and canWriteSettings() is asked again instead.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// The storage step resumes only if both saved values are still set. A
					// cancelled or refused prompt has already reset them to -1.
					if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
						// Check for storage permission now.
						requestStoragePermission(
							pendingPermissionRequest,
							pendingTrackPosition);
					}
				}
				else {
					// Permission was not granted in the settings screen, so the pending request is
					// dropped.
					pendingPermissionRequest = -1;
					pendingTrackPosition = -1;
				}
				break;

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always re-sends our playlist, so pressing play takes the service over
					// from any other list.
					audioService.setPlaylist(playlist);

					audioService.startIndex = 0;

					// Intent to start the podcast player service
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// With no playlist the service is asked for index 0.
					intent.putExtra("com.example.laguemosijiwaku.bonek.extra.TRACK_INDEX",
							playlist == null ? 0 : playlist.getCurrentIndex());
					intent.putExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Prev and next go to the service only when it plays our list. Otherwise only the
				// local selection moves and the list is redrawn.
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The click toggles between the two shuffle modes based on the stored preference,
				// not the playlist field.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// onCreateContextMenu passes the playlist position as the menu item id, so the item id is
		// the track position here. The group id selects the action.
		int position = item.getItemId();
		if (position != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
                // Groups 1, 2 and 3 double as permission request codes and as the switch keys in
                // requestStoragePermission and onRequestPermissionsResult. All of these must stay
                // in step.
                case 1: // Set Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // Write-settings permission is checked first and storage permission
                            // second. When write access is missing, onActivityResult continues
                            // with the storage step after the user returns.
                            requestStoragePermission(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2: // Set Notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3: // Set Alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;

                case 4: // Send the Share intent.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            // getItem is called without isValidIndex here, unlike
                            // onCreateContextMenu.
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String nowPlaying = formatNowPlaying(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfoHelper.getAppName(this, themeIndex));
                                }

                                // Create the intent for the share menu item.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // Show information about the track.
                    // Check for the availability of the playlist.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();

                            // Save the item for use when the progress dialog is prepared.
                            pendingItem = selectedItem;

                            // Fetch the metadata in the background and display progress.
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // Download and play episode
                    // Check for the availability of the playlist.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only cacheable, non-live items are downloaded. A bound cache service is
                        // called directly; otherwise the download goes through a start intent.
                        if (selectedItem != null &&
                                selectedItem.isCacheable() &&
                                !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The last argument requests autoplay; group 12 passes false for a
                                // plain download.
                                cacheService.startDownload(selectedItem.uri, false,
                                        true);
                            } else {
                                Intent intent = new Intent(
                                        "com.example.laguemosijiwaku.bonek.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.example.laguemosijiwaku.bonek.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra(
                                        "com.example.laguemosijiwaku.bonek.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // Download episode
                    // Check for the availability of the playlist.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null &&
                                selectedItem.isCacheable() &&
                                !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false,
                                        false);
                            } else {
                                Intent intent = new Intent(
                                        "com.example.laguemosijiwaku.bonek.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.example.laguemosijiwaku.bonek.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra(
                                        "com.example.laguemosijiwaku.bonek.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                // Groups 14 and 15 share the same play action.
                case 15: // Play the selected track
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause the current item
                    // Pause and stop act only on the track the service is currently playing from
                    // our list.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent playerIntent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(playerIntent);
                    }
                    break;

                case 17: // Stop the current item
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent playerIntent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(playerIntent);
                    }
                    break;

                case 18: // Rewind the selected item
                    if (audioService != null && playlist != null) {
                        boolean refresh;
                        // The list is redrawn only when something changed: a seek on the current
                        // track or a reset cache position.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Reposition at the beginning of the current track.
                            audioService.seekTo(0);

                            // The cached resume position is reset too, so the next play also
                            // starts from 0.
                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(
                                    playlist.getUri(position), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }

                        if (refresh) {
                            // Refresh the list.
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Remove item from cache
                    // Check for the availability of the playlist.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.example.laguemosijiwaku.bonek.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.example.laguemosijiwaku.bonek.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go straight to the base class. Every listed group is reported
                    // as handled, even when a guard skipped the action.
                    return super.onContextItemSelected(item);
            }

			handled = true;
		}

		if (!handled) {
			// Let the base class intercept any common actions.
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize action bar.
		setToolbarTitle(R.string.Audio166895_activity_title);

		// Initialize view references.
		ViewStub stub = findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub before any control lookup below, which
		// depends on it.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id rather than the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Initialize the playlist controller.
		playlistView = findViewById(R.id.recycler);
		// Rows do not change the list's size, so the RecyclerView can skip size measuring.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// -1 means no theme chosen yet, so it is read from AppInfoHelper once.
		if (themeIndex == -1) {
			themeIndex = AppInfoHelper.getThemeColor(this);
		}

		// Whether the track info dialog is being restored.
		boolean restoringTrackInfo;

		// Restore the previous state, if available.
		if (savedInstanceState != null) {
			// The chained assignment restores showingTrackInfo and keeps a local copy, so the
			// restore decision below still sees the saved value even if showingTrackInfo changes
			// later.
			boolean wasShowing = showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem =
				    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// Track info counts as being restored when a fetch was in progress (pendingItem was
			// saved) or when the dialog itself was on screen. In either case loadPlaylist below
			// gets a max age of 0 instead of a day.
			restoringTrackInfo = pendingItem != null ? true : wasShowing;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					 savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is shown at once, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		// A refresh only autostarts if requested later in this instance, never by carry-over.
		pendingRefresh = false;

		// While the manager is already loading, no second load is started; its broadcast delivers
		// the result.
		if (!Audio166895_PlaylistManager.isLoading(this)) {
			// The same two resource arrays decide expandability here and when no saved state
			// exists below.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio166895_track_types,
					R.array.Audio166895_track_files);

			if (playlistExpandable) {
				// Only an expandable playlist keeps the refresh action. The max age passed next is
				// 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 while track info is being
				// restored.
				needRefreshAction = true;

				// Load an existing playlist; accept one up to a day old unless track info is
				// being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
						86400000L :
						0L);
			}
			else {
				// Build the playlist.
				String group = "Audio166895/playlist_639806_417767_166895";
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = group;

				Playlist.PlaylistExpander builder = expander.addTracks(this,
						R.array.Audio166895_track_files,
						R.array.Audio166895_track_titles,
						R.array.Audio166895_track_descriptions,
						R.array.Audio166895_track_types);
				builder.autoPlayMode = Playlist.AutoPlayMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = this.getClass().getName();
				playlist = builder.build();

				// Initialize the playlist display.
				setupRecyclerView();
			}
		}
		else {
			// With saved state the restored flags are kept; otherwise they are recomputed from
			// resources.
			if (savedInstanceState == null) {
				needRefreshAction =
						Playlist.isExpandable(this,
								R.array.Audio166895_track_types,
								R.array.Audio166895_track_files);
				playlistExpandable = needRefreshAction;
			}

			// A running expansion keeps its spinner across re-creation.
			if (Audio166895_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Ensure we can control the volume from the podcast player.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the ad at bottom of the content layout.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the last rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once here; -1 remains if no display is returned.
        if (display != null) {
            lastRotation = display.getRotation();
        }

		// Apply the toolbar colors from the theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		// Dialog id 2 is the track info dialog and id 3 the progress dialog shown while track info
		// is fetched.
		switch (id) {
		case 2:
			// Display the description and metadata for the track.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
					null);

			result = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Closing by button or by cancel clears the flag so the dialog is not
							// reopened on restore.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3: {
			// Show progress indicator while fetching audio metadata in the background.
			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Stop the task.
					if (infoTask != null) {
						// Cancelling stops the background fetch, so showTrackInfo is not called
						// for this item.
						infoTask.cancel(true);
						infoTask = null;

						pendingItem = null;

						// Dismiss the dialog.
						removeDialog(3);
					}
				}
			});

			break;
		}

		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Reset action bar buttons.
		if (shareMenuShown) {
			// The share item is forced into the action bar only when shareMenuShown is set;
			// otherwise it is removed.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// The refresh item is kept for expandable playlists. progressPending replays a spinner
			// request made before the menu existed.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Restart progress spinner, if necessary.
			if (progressPending) {
				startRefreshSpinner();
			}
		}
		else {
			// Clearing the reference makes startRefreshSpinner store a pending request instead of
			// touching a removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A fetch still running would call back into a destroyed activity, so it is cancelled
		// here.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			case R.id.refresh: {
				// Expand the playlist.
				savePlaylistState();
				// The scroll position is saved first so the rebuilt list can scroll back to it.
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				// Consume the event.
				handled = true;
			}
			break;

			case R.id.repeat_mode_all:
				// Repeat menu items require a playlist; without one they fall through to the base
				// class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share: {
				String nowPlaying = "";
				// A prepared service supplies the text; otherwise the playlist's current item is
				// used, and if both are missing the app name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
							AppInfoHelper.getAppName(this, themeIndex));
				}

				// Create the intent for the share menu item.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				// Fire the intent to show the share dialog.
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				// Shuffle items leave handled false, so the base class also receives them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				// Stop the current service.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll position and player state are saved whenever the activity leaves the foreground.
		savePlaylistState();

		// Reset here and set again in onRetainCustomNonConfigurationInstance, so true only during
		// a retaining re-creation.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Every section below is shown only when its text is non-empty, and hidden
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						}
						else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					// The artist, album and year fields are cleared by showTrackInfo, so these
					// sections stay hidden after a fresh fetch.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
							trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading =
								trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView =
							trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Restore the last scroll position.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it happens after the new text has been
								// laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// pendingItem is set before showDialog(3) and survives re-creation through the
				// "GettingTrackInfo" key.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// This is a live stream, so fetch its metadata from the server.
						if (isDifferentFromLastHtml(item.uri)) {
							// Live streams are queried from the server unless the uri equals
							// lastBadHtml; then an empty result is shown.
							pendingItem = item;

							// Use the task to get audio metadata in the background.
							TrackInfoTask task = new MetadataFetchTask(
									new TrackInfoTask.TaskListener() {
										@Override
										public void onFinished(AudioResult result) {
											// Show the result.
											showTrackInfo(item, result);
										}
									});

							// The task is stored so cancel, onDestroy and the progress dialog can
							// stop it.
							infoTask = task;
							task.execute(new String[] { item.uri });
						}
						else {
							showTrackInfo(item, AudioResult.empty());
						}
					}
					else {
						pendingItem = item;
						TrackInfoTask.TaskListener listener = new TrackInfoTask.TaskListener() {
							@Override
							public void onFinished(AudioResult result) {
								// Show the result.
								showTrackInfo(item, result);
							}
						};

						if (item.isAsset()) {
							// Use the task to get audio metadata in the background.
							TrackInfoTask task = new AssetInfoTask(listener);
							infoTask = task;

							// Open the file from assets.
							try {
								AssetManager assets = getAssets();
								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String folder = playlist.folder;
								String fromUri = item.uri;
								if (folder != null && !"".equals(folder)) {
									fromUri = folder + "/" + fromUri;
								}

								AssetFileDescriptor afd = assets.openFd(fromUri);
								task.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e) {
								e.printStackTrace();

								// On a failed open, the pending state is cleared before the
								// progress dialog is removed, so a later request starts clean.
								infoTask = null;

								// Clear the pending item.
								pendingItem = null;

								// We got an error accessing the asset; let the user know.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Dismiss the progress dialog.
											removeDialog(3);

											// Display a toast.
											Toast.makeText(Audio166895.this,
													getString(R.string.asset_open_error, item.uri),
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else {
							// Items that are neither live streams nor assets go to the fallback
							// task with their uri.
							TrackInfoTask task = new FallbackTrackInfoTask(listener);
							infoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else if (handler != null) {
					// With no pending item the progress dialog is closed and an error is shown.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Dismiss the progress dialog.
							removeDialog(3);

							// Display a toast.
							Toast.makeText(Audio166895.this, R.string.error_getting_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}

				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the shuffle radio items.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				int select = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(select);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Update the repeat radio items.
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int select;
				switch (repeatMode) {
				case ALL_TRACKS:
					select = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					select = R.id.repeat_mode_single;
					break;

				// Unknown modes check the "off" item, like OFF.
				default:
				case OFF:
					select = R.id.repeat_mode_off;
					break;
				}

				MenuItem item = subMenu.findItem(select);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping used in
		// requestStoragePermission. The track position comes from pendingTrackPosition, saved when
		// the request was made.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
            // Other codes belong to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Pending state is cleared after every result, including unrelated codes passed to the
		// base class.
		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart; a resource-built list does not
		// change.
		if (playlistExpandable) {
			// Refresh the ads.
			AdHelper.reset();

			PlaylistStatus status =
					Audio166895_PlaylistManager.readStatus(this);
			// EXPANDED triggers a fresh expansion from resources. SAVED reloads the saved file if
			// it is at most 86400000 ms (one day) old. Any other status leaves the current
			// playlist untouched.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Load a playlist up to a day old.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change re-creation; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saves the item whose track info is being fetched, if any.
		if (pendingItem != null) {
            // Saving the item lets onCreate treat the fetch as track info being restored.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The live scroll offset is read at save time; without a visible dialog the key is
				// not written.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressPending);

		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		// Restored in onCreate and shown again through setTrackTitle.
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get the player type to use when playing audio items.
		playerType = PodcastPreferences.getPlayerType(this);

		// Start our audio player service.
		if (!serviceBound && !serviceStarting) {
			// The flag stops a second bind while the first connection is still pending; onStop
			// clears it.
			serviceStarting = true;

			// Intent to start the audio player service
			Intent startIntent = new Intent(
					"com.example.laguemosijiwaku.bonek.audio.action.START", null, this, AudioService.class);

			// The player type preference read above is not sent; 0 is passed.
			startIntent.putExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
			// Binding with BIND_AUTO_CREATE creates the service if needed.
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and unregistered in onStop, so a null check
		// guards against double registration.
		if (audioReceiver == null) {
			// Register to receive broadcast notifications when the audio player state changes.
			IntentFilter mainFilter = new IntentFilter("com.example.laguemosijiwaku.bonek.broadcast.STATE_CHANGED");
			mainFilter.addAction("com.example.laguemosijiwaku.bonek.broadcast.NOW_PLAYING_TEXT_CHANGED");
			mainFilter.addAction("com.example.laguemosijiwaku.bonek.broadcast.POSITION_CHANGED");
			mainFilter.addAction("com.example.laguemosijiwaku.bonek.broadcast.TRACK_CHANGED");
			mainFilter.addAction("com.example.laguemosijiwaku.bonek.broadcast.ERROR");
			// The default category is added so broadcasts carrying it still match this filter.
			mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, mainFilter);
			}
		}

		if (ringtoneReceiver == null) {
			// Register to receive broadcast notifications from the set ringtone service.
			IntentFilter ringtoneFilter =
					new IntentFilter("com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.example.laguemosijiwaku.bonek.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			// Register to receive broadcasts from the playlist manager.
			IntentFilter playlistFilter = new IntentFilter(
					"com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Update the Play/Pause buttons and the seek bar.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if appropriate.
		if (playlistExpandable &&
				!Audio166895_PlaylistManager.isSaving(this)) {
			// A save is skipped while the manager is already saving.
			savePlaylistFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The connection is released once a bind was asked for, even if it never connected or was
		// lost; serviceStarting is reset so onStart can bind again.
		if (serviceBound || serviceStarting) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are looked up again on the next use after a restart.
		trackTitleView = null;
		seekBar = null;

		// The spinner is stopped because the manager's expanded broadcast cannot reach this
		// activity after its receiver is unregistered.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor,
            int primaryTextColor) {
		// -1 means no swatch; only the text colors are then applied.
		if (swatchColor != -1) {
			// Update the color.
			toolbarColor = swatchColor;

			// Update the color for the music controls.
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// Apply the toolbar title colors.
		applyToolbarColors(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The service should have alerted the results. Nothing to do here.
			}
			else if ("com.example.laguemosijiwaku.bonek.SetRingtoneService.ERROR".equals(action)) {
                // The service should have alerted the problem. Nothing to do here.
			}
		}
	}

	/**
	 * Receiver class for handling broadcast intents from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Ownership is decided before the playlist field is replaced. A service with no
			// playlist counts as ours.
			if ("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Does the service have a playlist that we can tag along with?
				Playlist servicePlaylist = audioService == null ? null :
						audioService.getPlaylist();

				// Are we playing our current playlist?
				boolean isOurs = audioService != null &&
						(servicePlaylist == null ||
						servicePlaylist.isSamePlaylist(playlist));

				// Load the playlist from the manager.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist p = Audio166895_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					// The loaded list keeps the user's stored modes, not the ones saved in the
					// file.
					playlist = p;

					// Restore the mode settings from the settings.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// Sync the queue position and play state with the service, if possible.
					syncPlaylistWithService(playlist);

					// Initialize the playlist display.
					setupRecyclerView();

					// Update the shuffle icon.
					updateShuffleIcon(getShuffleMode());

					// Update the repeat icon.
					updateRepeatIcon(getRepeatMode());

					// The loaded list is saved back right away.
					savePlaylistFile();

					// The service gets the new list only if it was playing ours or had none.
					if (isOurs) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the Play/Pause buttons and the seek bar.
					updateSeekBar();

					// Update the state of the blink timer.
					if (audioService != null && isPlayingOurPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						// A paused service restarts the blink so the paused state shows after
						// reload.
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}
			else if ("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a usable saved file the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Does the audio service have a playlist we can tag along with?
				Playlist servicePlaylist = audioService == null ? null :
						audioService.getPlaylist();

				// Are we playing our current playlist?
				boolean isOurs = audioService != null &&
						(servicePlaylist == null ||
						servicePlaylist.isSamePlaylist(playlist));

				// Load the playlist from the manager.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist p = Audio166895_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					// Restore the mode settings from the settings.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// Sync the queue position and play state with the service, if possible.
					syncPlaylistWithService(playlist);

					// Initialize the playlist display.
					setupRecyclerView();

					// Update the shuffle icon.
					updateShuffleIcon(getShuffleMode());

					// Update the repeat icon.
					updateRepeatIcon(getRepeatMode());

					if (isOurs) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

                // The spinner stops even if the manager had no playlist to hand over.
                stopRefreshSpinner();
			}
			else if ("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do when the playlist is saved.
			}
			else if ("com.example.laguemosijiwaku.bonek.Audio166895.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra(
						"com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Update the UI.
			final String action = intent.getAction();
			// All player broadcasts are ignored unless the service plays our playlist.
			if (isPlayingOurPlaylist()) {
				if ("com.example.laguemosijiwaku.bonek.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.STATE");
					intent.getIntExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
					// A missing or unknown state name makes valueOf throw.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Preparing:
							if (audioService != null) {
								// Set the current track title
								setTrackTitle(audioService.getNowPlayingText());
							}

							// Buffering is same as play
							updatePlayPauseButtons(true);

							// Stop the blink timer.
							if (blinkController != null && timeCurrentView != null) {
								// Leaving the paused state stops the blink and leaves the time
								// visible.
								blinkController.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							// Clear the seek bar.
							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							// Current time is zero.
							setTimeCurrentText("0:00");
							break;

						case Stopped:
							// Clear the seek bar.
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							// Current time is zero.
							setTimeCurrentText("0:00");

							// Update the state of the play and pause buttons.
							updatePlayPauseButtons(false);

							// Stop the blink timer.
							if (blinkController != null && timeCurrentView != null) {
								blinkController.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							// Do not clear the status if the status had a special message.
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								// The title is cleared on stop unless it is the no_track
								// placeholder.
								setTrackTitle("");
							}

							break;

						case Playing:
							updateSeekBar();

							// Update the state of the play and pause buttons.
							updatePlayPauseButtons(true);

							// Stop the blink timer.
							if (blinkController != null && timeCurrentView != null) {
								blinkController.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							break;

						case Paused:
							updatePlayPauseButtons(false);

							// Start the blink timer.
							if (blinkController != null) {
								blinkController.start();
							}

							break;

						default:
							break;
					}

					// Update the playlist display.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.example.laguemosijiwaku.bonek.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Update the position.
						int pos = intent.getIntExtra("com.example.laguemosijiwaku.bonek.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setTimeCurrentText(TimeFormatter.format(pos));
					}
				}
				else if ("com.example.laguemosijiwaku.bonek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Update the track title that is streaming from our service.
					String title = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track placeholder.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					}
					else if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Do not clear the status if the status had a special message.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							// While stopped, a new title replaces only the placeholder; other
							// status text is blanked.
							title = "";
						}
					}
					setTrackTitle(title);
				}
				else if ("com.example.laguemosijiwaku.bonek.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do when the track changes.
				}
				else if ("com.example.laguemosijiwaku.bonek.broadcast.ERROR".equals(action)) {
					// An error message replaces the track title until the next title change.
					String errorMsg = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist and player state off the main thread. It returns
	 * true when anything changed, so the list is redrawn.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Must be assigned before execute; doInBackground reads its fields from a worker thread.
		 */
		Audio166895 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean hasChange = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// With caching disabled every cached flag is cleared, because hasFile is then
				// false.
				boolean keepCachedFiles = CacheSettings.isCachingEnabled();
				boolean keepQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isOurs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// A placeholder item replaces the service's item when it plays another list,
					// so only our current track can match.
					AudioItem nowPlaying = isOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int total = activity.playlist.size();
					for (int i = 0; i < total && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// isCurrent is computed once per item and used both for stopping and
							// for setting state.
							boolean isCurrent = item.isSameAs(nowPlaying);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem =
										activity.cacheService.getItem(uri);

								// A cached entry whose file is missing is marked uncached.
								if (cacheItem.cached) {
									// Make sure the cache file exists.
									boolean hasFile = keepCachedFiles && activity.cacheService != null &&
											uri != null && uri.length() > 0 &&
											new File(activity.cacheService.getFilePath(uri)).exists();
									if (!hasFile) {
										activity.cacheService.setItemFlag(
												uri, false);
										hasChange = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items download now only when that setting is on and the
								// item is cacheable and not live.
								if (keepQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											// Get file in queue now.
											activity.cacheService.startDownload(item.uri,
													false, false);
										}
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// Stop entries that are no longer playing.
									if (!isOurs || !isCurrent) {
										// Entries left in a playing state after playback moved on
										// are set to stopped.
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STOPPED);
										hasChange = true;
									}
								}
							}

							// The current track's entry follows the service: streaming or playing
							// while playing, paused while paused.
							if (isOurs && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);

										hasChange = true;
									}
									else {
										activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
										hasChange = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
									hasChange = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only file presence is checked; no play states change.
					int total = activity.playlist.size();
					for (int i = 0; i < total && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem =
										activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									// Make sure the cache file exists.
									boolean hasFile = keepCachedFiles &&
											activity.cacheService != null &&
											uri != null && uri.length() > 0 &&
											new File(activity.cacheService.getFilePath(uri)).exists();

									if (!hasFile) {
										activity.cacheService.setItemFlag(uri, false);
										hasChange = true;
									}
								}
							}
						}
					}
				}
			}

			// The result feeds onPostExecute; false means no redraw.
			return hasChange;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task never redraws, even if it changed entries.
			if (!isCancelled() && result &&
					activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
