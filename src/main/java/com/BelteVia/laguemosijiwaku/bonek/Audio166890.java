/*
 * Drives one playlist screen: a RecyclerView of tracks, transport buttons, a seek bar and shuffle
 * and repeat indicators, plus per-row context actions for sounds, sharing, track info and caching.
 * The list either comes from Audio166890_PlaylistManager, through a static holder announced by
 * broadcast, or is built at once in onCreate from resource arrays. Once AudioService is bound, the
 * screen and the service may share one Playlist object, and most actions first check
 * isSamePlaylist. Track info flows from dialog 3, through a background task, to dialog 2. Its
 * fields survive recreation through the saved state.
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
 * Player screen for one playlist. It binds to AudioService for playback and gets its list from
 * resource arrays or from Audio166890_PlaylistManager. It follows both through broadcast receivers
 * that are registered in onStart and unregistered in onStop, so no broadcast reaches it while it
 * is stopped.
 */
public class Audio166890 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Event tracking
	private static String getEventKey() 
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Request code for the system write-settings screen, read back in onActivityResult. It must
	 * stay apart from 1, 2 and 3, which serve as runtime-permission request codes and also select
	 * the sound type.
	 */
	private static final int PERMISSIONS_REQUEST_CODE = 50;
	
	/**
	 * Static, so every instance of this screen shares it. onCreate combines it with a null saved
	 * state to decide pendingAutoPlay, so only a fresh start auto-plays.
	 */
	private static boolean autoPlayEnabled = true;
	/**
	 * Shared helper that isParentReachable uses to check whether any class named in
	 * activity_000_classes can be loaded.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * Filled once in onCreate from AppInfoHelper.getThemeColor. It is later passed to getAppName
	 * when share text falls back to the app name.
	 */
	int appNameId = -1;	
	/**
	 * -1 means nothing is pending. These two are set and cleared together, and a retry from
	 * onActivityResult needs both to be other than -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text given to setTrackTitle. It is saved as StatusText, shown again at once in
	 * onCreate, and compared with no_track before playback text is blanked.
	 */
	private String statusText;
	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours start at the same value until applyThemeColors replaces them. iconColor tints
	 * the controls and marks a mode as on, and tintColor marks shuffle and repeat as off.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * The list this screen shows. It can be replaced by the service's own object in
	 * onServiceConnected, or by a loaded or expanded list from the manager's receiver.
	 */
	private Playlist playlist;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy. It keeps its value after onStop
	 * unbinds, so code that reads it while stopped still sees the last service.
	 */
	private AudioService audioService;
	/**
	 * serviceStarting covers the time between bindService and onServiceConnected, and serviceBound
	 * is true once connected. onStart binds only when both are false, and onStop clears both.
	 */
	private boolean serviceStarting = false;
	private boolean serviceBound = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * The three receivers are non-null only between onStart and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheConnection's callbacks. While it is null, isCachedFileAvailable reports every
	 * file as missing and the cache menu actions fall back to sending intents.
	 */
	private AudioCacheService audioCacheService;
	private CacheRefreshTask pendingCacheSync;
	/**
	 * Cancelled and cleared in onStop so that no background pass outlives the visible screen.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Each flag decides both whether its context-menu entry is added and whether selecting that
	 * entry does anything.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar menu. When true, the
	 * item is forced to always show as an icon.
	 */
	private boolean shareOptionVisible = true;
	
	/**
	 * Last toolbar colour given to onToolbarSwatchReady other than -1. It is also used as the
	 * background of the music controls.
	 */
	private int toolbarColor;	
	
	/**
	 * Flipped on every blink tick, it decides whether the next tick shows or hides the current
	 * time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here from
	 * task callbacks run on the main thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Inflated in onCreateDialog(2) and kept so that onPrepareDialog, refreshTrackInfoViews and
	 * onSaveInstanceState can reach the dialog's views.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. Every new result resets it to 0, and
	 * onSaveInstanceState updates it from the live view before saving it.
	 */
	int trackInfoScrollY;
	/**
	 * Each trackInfo string is one section of dialog 2. A null or empty value hides its section in
	 * onPrepareDialog, except the title, which falls back to track_has_no_title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;	
	/**
	 * Item whose info is being fetched. It is non-null from the context-menu choice until the
	 * fetch finishes, fails or is cancelled, and it is saved as GettingTrackInfo across
	 * recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch task, of whichever kind onPrepareDialog chose. It is cancelled in
	 * onDestroy and when the progress dialog is cancelled.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Persisted under the key "LastBad7Html", and onCreate reads the same spelling, so change both
	 * or neither. isNewHtml treats a filename equal to this value as not new, and the track-info
	 * dialog then skips fetching stream metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * True from just before showDialog(2) until the dialog is closed with OK or cancelled. While
	 * true, onPrepareDialog fills the dialog and onSaveInstanceState records its scroll.
	 */
	boolean showingTrackInfo;
	
	/**
	 * True when the resource arrays describe an expandable list. It decides whether onCreate goes
	 * through the manager, whether onStop saves the list, and what onRestart does.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Set only on a fresh create. It is cleared once refreshList or onServiceConnected has checked
	 * it, so auto-play happens at most once per start.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingConfiguration;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item from the options menu. It is null before the menu is built and when the list
	 * has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress; 
	/**
	 * True for expandable lists. onCreateOptionsMenu keeps the refresh item only when it is set,
	 * and it is saved across recreation.
	 */
	private boolean needRefreshAction;	
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;
	
	// Build a description of the item that can be shared
	private String getItemDescription(AudioItem item)
	{
		// Example: title "T", album "A", year "Y" and a shareable uri "u" build "T (A, Y) u". That
		// text is then passed to listening_to as its argument.
		String description;
		
		if (item != null)
		{
			description = item.title;
	
			if (description != null && description.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// Metadata goes inside one pair of brackets, comma-separated, in the order album,
				// artist, year, with empty parts skipped. Title "T" with artist "R" and year "Y"
				// gives "T (R, Y)". With only album "A" it gives "T (A)".
				if (hasAlbum || hasArtist || hasYear)
				{
					description += " (";
					
					if (hasAlbum)
					{
						description += album;
						
						if (hasArtist)
						{
							description += ", " + artist;
						}
						
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasArtist)
					{
						description += artist;
						
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasYear)
					{
						description += year;
					}
					description += ")";
				}				
				
				// A shareable item gets its filename appended after a space, so the shared text
				// carries it.
				if (item.hasShareableUrl())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					
					description += item.uri;
				}
			}
			else
			{
				// Without a title the filename stands alone, and album, artist and year are not
				// used.
				String filename = item.uri;
				
				if (filename != null && filename.length() > 0)
				{
					description = item.uri;
				}
				else
				{
					description = "";
				}
			}
		}
		else
		{
			description = "";
		}
		
		// Every branch ends here, including a null item, so the result is always wrapped in the
		// listening_to string, even when the description is empty.
		return getString(R.string.listening_to, description);
	}

	// Refresh the list of tracks
	private void refreshList()
	{
		// Does nothing until onCreate has found the recycler view. onCreate assigns it before its
		// own first call here.
		if (playlistView != null)
		{
			// The adapter is created once. Later calls only swap its playlist, so the view keeps
			// the same adapter.
			if (playlistView.getAdapter() == null)
			{
				// The adapter gets this activity as both item-click and context-menu listener,
				// plus the row layout for this playlist.
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166890));
			}
			else
			{
				PlaylistAdapter audioListAdapter = (PlaylistAdapter) playlistView.getAdapter();
				
				if (audioListAdapter != null)
				{
					audioListAdapter.setPlaylist(playlist);
				}
			}
			
			// The scroll is restored on every refresh, so a new list jumps back to the last saved
			// row rather than staying where the user was. saveListPosition writes that row in
			// onPause and before a manual refresh.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// Scroll position written by saveListPosition; it is 0 when nothing was saved.
				int listIndex = preferences.getInt("listIndex", 0);
				
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			// Auto-play needs the service. If the service isn't bound yet, the flag survives and
			// onServiceConnected handles it instead.
			if (pendingAutoPlay && playlist != null && audioService != null)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Starts from track 0 only when the service is stopped or is paused on a different
				// list, so a paused track of this same list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{			
					// Examples: a stopped service starts track 0; a service paused on another list
					// starts track 0; a service paused on this list keeps its track; a service
					// that is playing is left alone.
					playTrackAt(0);
				}
				
				// Clear auto play once it's been checked
				pendingAutoPlay = false;
			}			
		}
	}	
	
	// Start refreshing the list. Should be called when we are waiting to get 
	// a new list from the PlaylistManagerReceiver
	private void startRefreshAnimation()
	{
		// The refresh item exists only after onCreateOptionsMenu. Until then the request is
		// remembered in refreshInProgress, which onCreateOptionsMenu checks and which survives
		// recreation through the saved state.
		if (refreshMenuItem != null)
		{
			// The refresh_progress layout becomes the item's action view, so a spinner replaces
			// the icon until stopRefreshAnimation clears it.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}
	
	// Stop refreshing the list. Should be called when we get 
	// a new list from the PlaylistManagerReceiver
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{		 
			// A null action view puts the item's normal icon back.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		
		// Cleared even without a menu item, so a later onCreateOptionsMenu doesn't restart a
		// refresh that has already finished.
		refreshInProgress = false;
	}	
	
	// Read the playlist from storage
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver. The filename must match the one used by savePlaylist and
		// expandPlaylist.
		Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.action.LOAD", null, this, Audio166890_PlaylistManager.class);
		
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", "Audio166890_playlist.json");
		// onCreate and onRestart pass 86,400,000 ms (24 × 60 × 60 × 1000, one day). onCreate
		// passes 0 instead while a track-info dialog is being restored.
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);		
		
		// Asynchronous: nothing here waits for the answer, and the answer's broadcast is only
		// received while the receiver is registered between onStart and onStop.
		startService(intent);
	}
	
	// Fill the track information fields from the stream metadata
	private void setStreamTrackInfo(AudioItem item, AudioResult metadata)
	{
		// Compared by reference, so this relies on AudioResult.empty() returning the same
		// instance every time. An equal but separate empty object would be shown as real metadata.
		if (metadata != null && metadata != AudioResult.empty())
		{
			// Taken from the system property, so the separator follows the platform's line ending
			// rather than a fixed character.
			String lineSeparator = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0)
			{
				// The item title and the song title are separated by one blank line (two line
				// separators).
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			
			// Five lines: online or offline (a nonzero streamStatus counts as online), current and
			// unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.streamStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		// Streams carry no artist, album or year. Blanking them makes onPrepareDialog hide those
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	// Show the track information dialog for a stream
	void showTrackInfo(final AudioItem item, final AudioResult metadata)
	{
		// Cleared before the post so that onSaveInstanceState no longer saves a fetch that has
		// already finished.
		trackInfoLoader = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			// Posted because the metadata callback may not arrive on the main thread. The progress
			// dialog (3) is removed before the info dialog (2) is shown.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setStreamTrackInfo(item, metadata);
					// The new dialog opens at the top rather than at a scroll offset kept from an
					// earlier dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A stream whose metadata could not be fetched is skipped next time
					if (item.type.isLiveStream() && metadata == AudioResult.empty() && isNewHtml(item.uri))
						lastBadHtml = item.uri;
				}
			});
		}
	}
	
	// Steps of the track info flow, for the track info callbacks
	void scrollTrackInfoToTop()
	{
		trackInfoScrollY = 0;
	}
	
	void clearTrackInfoTask()
	{
		trackInfoLoader = null;
		trackInfoItem = null;
	}
	
	/**
	 * Fills the stream info of a track info dialog that is already built; onPrepareDialog fills
	 * the rest when the dialog shows.
	 */
	void refreshTrackInfoViews()
	{
		// Only the stream text is updated here. If dialog 2 hasn't been created yet, trackInfoView
		// is null and nothing happens; onPrepareDialog will fill every section when it opens.
		if (trackInfoView != null)
		{
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			
			if (shoutcastText != null)
			{
				shoutcastText.setText(trackInfoShoutcast);
			}
		}
	}
	
	private boolean isNewHtml(String html)
	{
		// A null uri is never new, so it is never fetched or recorded. Example: with lastBadHtml
		// null, uri "x" gives true; once lastBadHtml becomes "x", the same uri gives false.
		return (html != null && !html.equals(lastBadHtml));
	}
	
	private boolean isCachedFileAvailable(String uri)
	{
		// Returns false while the cache service is not bound, so callers then treat cached files
		// as missing.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	// Called when we are replacing the playlist
	private void savePlaylist()
	{
		// Uses the same manager service as loadPlaylist and expandPlaylist, with a SAVE action and
		// the same filename.
		Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.action.SAVE", null, this, Audio166890_PlaylistManager.class);
		
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", "Audio166890_playlist.json");
		// The playlist reaches the manager through this static holder, not through the intent, so
		// it has to be set before startService.
		Audio166890_PlaylistManager.setCurrentPlaylist(playlist);
		
		// The manager answers with PLAYLIST_SAVED, which the receiver matches but takes no action
		// on.
		startService(intent);
	}
	
	// Give the playlist to the audio service, keeping the track it is currently playing
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping the service's current track selected in
		// it. Nothing happens without a bound service or without a new list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.verify();
				
				// When the service already holds this activity's own playlist object, no index
				// mapping is needed.
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					// The service is playing some other list, so it is left alone.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// The service's index is kept only if it still points at the item being
					// played. Otherwise that item is looked up in the new list, first as an item,
					// then by filename. A result of -1 leaves the new list's index as it is.
					int currentItemPosition = servicePlaylist.getCurrentIndex();
					
					// Example: the service's list has index 2, and item 2 is the playing track, so
					// 2 is copied to the new list as it is. If item 2 is no longer the playing
					// track, the track is searched for in the new list; found at 5, the new list's
					// index becomes 5.
					if (currentItemPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentItemPosition), audioService.getCurrentItem()))
					{
						// Look for the current item by title, then by filename
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							currentItemPosition = newPlaylist.indexOf(currentItem);
							
							if (currentItemPosition == -1)
							{
								currentItemPosition = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							currentItemPosition = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(currentItemPosition))
					{
						newPlaylist.setCurrentIndex(currentItemPosition);
					}
				}
				
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}
			
			// Also reached when the service has no playlist, so a service without a list simply
			// takes the new one with no index mapping.
			audioService.setPlaylist(newPlaylist);
			// As everywhere in this class, the change count is reset after each hand-over of a
			// playlist.
			audioService.startIndex = 0;
		}
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		// Repeat and shuffle modes live in the shared preferences file
		// "com.example.laguemosijiwaku.bonek.AudioActivity". They are kept apart from the
		// activity's own preferences, which hold the list position.
		SharedPreferences preferences = getSharedPreferences("com.example.laguemosijiwaku.bonek.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null)
		{
			String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Stored by enum name, with OFF as the default when nothing is stored. valueOf throws
			// IllegalArgumentException if the stored text isn't a RepeatMode constant name, so
			// renaming a constant breaks existing values.
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		
		// Fallback order is the playlist, then the service, then OFF. It is reached only when no
		// preferences object came back.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences preferences = getSharedPreferences("com.example.laguemosijiwaku.bonek.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null)
		{
			String listName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// Stored by enum name, with SEQUENTIAL as the default. valueOf throws
			// IllegalArgumentException on a name that isn't a ShuffleMode constant.
			playlistMode = Playlist.ShuffleMode.valueOf(listName);
		}
		
		// Same fallback order as getRepeatMode: the playlist, then the service, then SEQUENTIAL.
		// It applies only when no preferences object came back.
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					playlistMode = audioService.getShuffleMode();
				}
				else
				{
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		
		return playlistMode;
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons go to okListener, which tells them apart by its which argument. Back or an
		// outside touch goes to cancelListener instead, so each caller clears its pending state in
		// both places.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
	{
		// A null mode would throw in the switch, so callers pass either a constant or the result
		// of getShuffleMode.
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null)
		{
			// On and off are told apart by colour: SHUFFLE uses iconColor and every other mode
			// uses tintColor. SHUFFLE keeps whatever drawable is already set.
			switch (playlistMode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}							
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message)
	{
		if (playlist != null)
		{
			// The screen's list and the service's list both get the mode, since they can be
			// separate objects holding the same playlist.
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The list is shuffled only when shuffle is turned on. Turning shuffle off only
				// changes the mode.
				playlist.shuffle();
			}
		}
		
		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = playlistMode;
			
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when its order differs from playlist, so a
				// list already shuffled above is not shuffled again.
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
				{
					audioServicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(playlistMode);
		
		// Written with commit, which writes synchronously, so the next getShuffleMode call reads
		// the new value.
		SharedPreferences preferences = getSharedPreferences("com.example.laguemosijiwaku.bonek.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				// The name written here is what getShuffleMode reads back with valueOf.
				String modeName = playlistMode.name();
				editor.putString("PLAYLIST_MODE", modeName);
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}		
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null)
		{
			// ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF share the repeat
			// drawable and differ only in colour.
			switch (repeatMode)
			{
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}	
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			// The service, the playlist, the indicator and the preferences all get the new mode.
			// The preference is what getRepeatMode reads back.
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences = getSharedPreferences("com.example.laguemosijiwaku.bonek.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				// repeatMode must not be null here, because name() is called on it.
				String modeName = repeatMode.name();
				editor.putString("REPEAT_MODE", modeName);
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}		
	}
	
	// Restore the shuffle and repeat indicator states
	private void updateModeIndicators()
	{
		// Reads the stored modes, so the indicators follow the preferences even when the playlist
		// or the service carries a different value.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so a new message replaces the one on screen instead of queuing
			// behind it.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
		
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			// The index is set before the list goes to the service, so the service starts at this
			// track. playlistView must already exist; it is set in onCreate.
			playlist.setCurrentIndex(position); 
		}
		
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter(); 
		// The row is read from the adapter, which holds the same playlist after refreshList.
		AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(position) : null;
		
		// Without a bound service nothing starts, but the current index set above stays in the
		// playlist.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			// The play intent is started first. The bind is made only if the connection isn't up
			// yet.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The service gets the position in the TRACK_INDEX extra as well as through the list's
			// current index.
			intent.putExtra("com.example.laguemosijiwaku.bonek.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Dropping the cached view makes updateSeekBar take the title from the service again.
			trackTitleView = null; 
			if (!serviceBound)
			{
				// Marks a bind in flight so that onStart doesn't bind a second time.
				serviceStarting = true;
				// The connection callback then sets audioService and calls updateSeekBar, so the
				// seek bar is refreshed on both branches.
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}			
		}
	}
	
	private void setTrackTitle(String title)
	{
		// statusText is saved with the instance state and compared against no_track by the service
		// receiver.
		statusText = title;
		
		if (trackTitleView == null)
		{
			// Looked up lazily, because the field is dropped in onStop and in playTrackAt and
			// found again here.
			trackTitleView = findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);		
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		// The time label goes back to "0:00" even when no seek bar is found.
		setCurrentTime("0:00");
	}
	
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			// blinkTimer is assigned by its field initialiser while the activity is constructed,
			// before any lifecycle method can reach this call.
			blinkTimer.start();
		}
	}
	
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			// A blink may have left the time hidden, so it is made visible again.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Stores the pending request, then asks the user to allow writing system settings. When
		// the settings screen returns, onActivityResult retries with the stored values.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog
		(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Show settings activity
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI opens the screen for this app only.
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, PERMISSIONS_REQUEST_CODE);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Dismissing the dialog drops the request, the same as the negative
						// button.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}	
	
	private void setAsSoundWithPermission(int requestCode, int trackIndex)
	{
		// requestCode is 1 for ringtone, 2 for notification and 3 for alarm. It doubles as the
		// runtime-permission request code, so onRequestPermissionsResult can tell the sound type
		// from it.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// Only the storage permission is checked here. Write-settings access was checked earlier,
		// by the context menu or by onActivityResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before requesting it
				showConfirmDialog
				(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored code. The answer arrives in
									// onRequestPermissionsResult, which also clears the pending
									// values.
									ActivityCompat.requestPermissions(Audio166890.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// No explanation is needed, so the request goes out at once with the sound type as
				// its code. The pending values stay set until onRequestPermissionsResult clears
				// them.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission is already held, so the sound is set now and the pending request is
			// cleared. Codes other than 1 to 3 do nothing.
			switch (requestCode)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			} 
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private void setAsSound(int trackIndex, int soundType)
	{
		// Setting any sound needs mounted external storage.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				
				// An out-of-range index, including -1 from a cleared request, ends in the
				// could-not-get-item toast.
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}
				
				if (item != null)
				{
					// A live stream has no file to set as a sound.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						// Only the ringtone type is refused on a device without telephony.
						// Notification and alarm sounds are still allowed there.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// SetRingtoneService does the work and broadcasts its outcome as
						// RINGTONE_SET or ERROR.
						Intent intent = new Intent(this, SetRingtoneService.class);
						// AudioItem travels as an intent extra, so it must be a type that putExtra
						// accepts.
						intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getSoundTypeName(int soundType)
	{
		String name;
		
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are accepted; anything else throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return name;
	}
	
	private boolean canWriteSettings()
	{
		// From API 23, writing system settings needs a separate grant. On earlier versions it
		// comes with the install.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	// Devices without a phone can't have a ringtone
	private boolean isPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so the ringtone option stays on offer.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Reconciles cache entries with the playlist off the main thread and redraws the list when any
	 * entry changed. owner must be set before execute, because the work reads owner's fields
	 * directly.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean>
	{
		Audio166890 owner;
		         
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean changed;
		    
			// Both the list and a bound cache service are needed. Otherwise nothing is checked and
			// the result is false, so onPostExecute redraws nothing.
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// The cache settings are read once per run, so a change made during the loop takes
				// effect on the next run.
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean prefetch = CacheSettings.isAutoDownloadEnabled();
				
				if (owner.audioService != null)
				{
					boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					
					// When another list is playing, an empty item is used so that no row counts as
					// current.
					AudioItem currentItem = playingThisPlaylist
							? owner.audioService.getCurrentItem()
							: AudioItem.empty();
					
					int count = owner.playlist.size();
					changed = false;
					
					// Cancellation is checked for each item, so cancel(true) in onStop ends the
					// loop early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							
							if (owner.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								
								// An item keeps its cached flag only while caching is on and the
								// file exists on disk.
								if (cacheItem.cached && !(cachingEnabled && owner.isCachedFileAvailable(uri)))
								{
									// The cached file is gone or caching is off
									owner.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Prefetch starts downloads only for queued items that are
								// downloadable and are not streams.
								if (prefetch && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										// The same startDownload(uri, false, false) call that
										// context group 12 makes.
										owner.audioCacheService.startDownload(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem))
								{
									// Turn off "playing" icon in list when stopped or another playlist is playing
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED); 
									changed = true;
								}
							}

							// The current row of this list then gets its live state. A stopped
							// service leaves that row as it is.
							if (playingThisPlaylist && isCurrentItem)
							{
								// Each status set here marks changed, even when the row already
								// had that state. A list whose current track is playing or paused
								// therefore redraws after every run.
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service, only the cached flags are checked.
					int count = owner.playlist.size();
					changed = false;
					
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						
						if (item != null)
						{
							String uri = item.uri;
							
							if (owner.audioCacheService.containsItem(uri) && owner.audioCacheService.getItem(uri).cached
									&& !(cachingEnabled && owner.isCachedFileAvailable(uri)))
							{
								owner.audioCacheService.setItemFlag(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (owner.playlist != null)
				{
					AudioCacheService audioCacheService = owner.audioCacheService;
				}
				changed = false;
			}
			
			return changed;
		}
		         
		@Override
		protected final void onCancelled() 
		{
		}
		         
		@Override
		protected final void onPostExecute(Boolean changed) 
		{
			// Runs on the main thread. A cancelled task or an unchanged cache causes no redraw.
			if (!isCancelled() && changed && owner.playlistView != null)
			{
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				
				if (adapter != null)
				{
					// notifyDataSetChanged redraws every row, because the task records only that
					// something changed, not which rows.
					adapter.notifyDataSetChanged();
				}
			}
		}
	}		
	
	/**
	 * Updates the player controls from the service's broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this screen's controls only follow
			// its own list.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("com.example.laguemosijiwaku.bonek.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.STATE");
				intent.getIntExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must be a PlaybackState name, or valueOf throws.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				case Preparing:
					if (audioService != null)
					{
						// The title is taken directly from the service as soon as preparation
						// starts.
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updatePlayPauseButtons(true);
					// stopBlinking also makes the time visible again, so a track resumed after a
					// pause doesn't start with the time hidden.
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is cleared once playback stops, unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					// updateSeekBar also schedules progressUpdater while the service plays, which
					// starts the once-a-second position updates.
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// progressUpdater re-posts only while the service is playing, so updates stop
					// on pause. The blinking time marks the pause instead.
					startBlinking();
					break;
				default:
					break;
				}
				
				// The list is redrawn on every state change so the row icons follow playback.
				// playlistView must be set.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}				
			}
			else if ("com.example.laguemosijiwaku.bonek.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Uses the same units as the seek bar's max, which updateSeekBar sets from the
					// service's getDuration.
					int position = intent.getIntExtra("com.example.laguemosijiwaku.bonek.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.example.laguemosijiwaku.bonek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows no_track. While the service is stopped, any other text is
				// blanked instead of shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// Example: with the service stopped and statusText "Song A", the new text is
					// blanked. If statusText already reads no_track, the new text is shown.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.example.laguemosijiwaku.bonek.broadcast.TRACK_CHANGED".equals(action)
					&& "com.example.laguemosijiwaku.bonek.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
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
	
	/**
	 * Applies playlists loaded or built by Audio166890_PlaylistManager. The list is read from the
	 * manager's static holder, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{				
				// Taken before playlist is replaced, so it compares against the list shown until
				// now. A service with no playlist counts as playing it.
				boolean isPlayingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode(); 
				Playlist.ShuffleMode playlistMode = getShuffleMode(); 
				// Read from the static holder that savePlaylist and expandPlaylist also write to,
				// not from the intent.
				Playlist loadedPlaylist = Audio166890_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist; 
					// The stored user choices override the modes saved with the list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					
					// syncServicePlaylist may already hand the list to the service. The
					// isPlayingPlaylist step below hands it over again when the service was idle
					// or on the old version of this list.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded list is written straight back through the manager's SAVE action.
					savePlaylist();
					
					// The service takes the new object only if it was idle or was playing the
					// previous version of this list.
					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					// Runs after the list is replaced, so isPlayingThisPlaylist inside
					// updateSeekBar compares with the new list.
					updateSeekBar();
					
					// A paused track of this list starts blinking again once the new list is in
					// place.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy could be loaded, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode(); 
				Playlist.ShuffleMode playlistMode = getShuffleMode(); 
				Playlist expandedPlaylist = Audio166890_PlaylistManager.getCurrentPlaylist();
				
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist; 
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					
					syncServicePlaylist(playlist);
					refreshList();
					// Unlike the loaded path, there is no savePlaylist here. expandPlaylist
					// already asked the manager to save once it has expanded.
					updateModeIndicators();
					
					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Stopped even when no playlist came back, so the spinner can't stay on.
				stopRefreshAnimation();
			}
			else if (!"com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String newStatus = intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS");
				if (newStatus != null)
				{
					// valueOf throws if STATUS isn't a PlaylistStatus name. Only ERROR_EXPANDING
					// has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(newStatus);
					switch (status)
					{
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
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while this playlist is the one playing. Exactly one of the two buttons
		// is visible.
		boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			// Found once and cached. Unlike trackTitleView and seekBar, these fields are not
			// dropped in onStop.
			playButton = findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);				
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}	
	
	/**
	 * Re-posts itself every 1000 ms while the service is playing, and stops once it isn't. It is
	 * posted on the seek bar view, so it needs one.
	 */
	private Runnable progressUpdater = new Runnable() 
	{
		@Override
        public void run() 
        {
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					
					// -1 means no position is known, and the time then reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						// With -1 the bar's progress is still set to -1, which ProgressBar clamps
						// to 0, and the label reads 0:00.
						seekBar.setProgress(position);
						setCurrentTime("0:00");						
					}
					
					if (audioService.isPlaying())
					{
						// The next tick runs through the seek bar view. After onStop clears the
						// field, a pending tick finds seekBar null and stops re-posting.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	private boolean isPlayingThisPlaylist()
	{
		// The lists are compared with isSamePlaylist, so they need not be the same object.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private void updateSeekBar()
	{
		// Looked up every time, because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				
				// Until the service is prepared, only the progress is reset. The max and the time
				// labels are left as they are.
				if (audioService.isPrepared())
				{
					// The max is the track duration, so progress values map straight to playback
					// positions.
					seekBar.setMax(audioService.getDuration());
					
					// Happens only after playTrackAt or onStop dropped the title view.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");						
					}
					
					int duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// A new listener is set on every call and replaces the previous one, so only one
				// seek handler is ever attached.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while this list plays. The time label
						// follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								// progress is in the seek bar's units, and the bar's max is the
								// track duration, so it goes to seekTo unchanged.
								audioService.seekTo(progress);
							}
							
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Disabled when no service is bound or the service plays another list. The
				// listener from an earlier call stays attached but checks the list itself.
				seekBar.setEnabled(false);
			}
		}
	}
	
	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(
	    new Runnable() 
		{
			@Override
			public void run() 
			{
				// Toggles visibility on each tick. stopBlinking forces the time back to visible,
				// so blinking never ends with it hidden.
				if (currentTimeView != null)
				{
					// blinkVisible starts false, so the first tick hides the time and the second
					// shows it again.
					if (blinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					
					blinkVisible = !blinkVisible;
				}
			}
		}
	);	
	
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0)
		{
			// playTrackAt makes this row the playlist's current index before the service gets the
			// list.
			playTrackAt(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// The group id selects the action in onContextItemSelected: 1 ringtone, 2 notification, 3
		// alarm, 4 share, 6 track info. The item id carries the row position.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item. The sound and share entries
				// are added for any valid row.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone option appears only on phones.
			if (ringtoneMenuEnabled && isPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio166890_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate calls setContentView, which sets audio_main, so the view lookups below
		// find the layout's views.
		super.onCreate(savedInstanceState);
		
		// Set the toolbar title
		setToolbarTitle(R.string.Audio166890_activity_title);
		
		// Inflate the controls layout after the main layout
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			// inflate replaces the stub in the hierarchy, so the lookups below reach the controls'
			// buttons.
			View inflatedStub = stub.inflate();
			if (inflatedStub == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The controls are wired once here. Each click goes to onClick, which dispatches on the
		// view id.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// The layout must contain R.id.recycler, because playlistView is used here and later
		// without a null check.
		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		if (appNameId == -1)
		{
			appNameId = AppInfoHelper.getThemeColor(this);
		}
		
		boolean gettingTrackInfo; 
		
        if (savedInstanceState != null)
        {
	        // Restored before the playlist is requested, so loadPlaylist's maximum age can depend
	        // on whether a track-info dialog or fetch is coming back.
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
	        // A track-info fetch or dialog that was in progress counts as gettingTrackInfo.
	        gettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// setTrackTitle writes statusText back and shows it before the service has
			// reconnected.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// A refresh that was running before recreation starts its spinner again once the menu
			// exists.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");	
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
        	gettingTrackInfo = false;
        }
        
		// Don't start track playback when the activity is recreated
		pendingAutoPlay = autoPlayEnabled && savedInstanceState == null;
		
		// If the manager is still working from before recreation, no second request is sent; its
		// broadcast will deliver the list.
		if (!Audio166890_PlaylistManager.isLoading(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio166890_track_types, R.array.Audio166890_track_files);
			
			if (playlistIsExpandable)
			{
				// Expandable playlist. Needs a refresh action, it will look for a saved version
				needRefreshAction = true;
				// A saved copy up to one day old (86,400,000 ms) is accepted normally. 0 is passed
				// while a track-info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Create static playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same id and settings that expandPlaylist gives the expandable list.
				expander.id = "Audio166890/playlist_639806_417767_166890";	
				// A static list is built here at once from the resource arrays, without going
				// through the manager.
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio166890_track_files, R.array.Audio166890_track_titles, R.array.Audio166890_track_descriptions, R.array.Audio166890_track_types);
				tracksExpander.autoPlayMode = Playlist.AutoPlayMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.activityClassName = getClass().getName();
				
				// refreshList may also start auto-play here, but only with a bound service. Until
				// then pendingAutoPlay waits for onServiceConnected.
				playlist = tracksExpander.build();
				refreshList();
			}
		}
		else 
		{
			if (savedInstanceState == null)
			{
				// On a fresh start while the manager is busy, the refresh action depends only on
				// the resource arrays.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio166890_track_types, R.array.Audio166890_track_files);
			}
			
			if (Audio166890_PlaylistManager.isExpanding(this))
			{
				// A refresh already running in the manager gets its spinner, or is queued in
				// refreshInProgress until the menu exists.
				startRefreshAnimation();
			}
		}
		
		// The hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		
		
		// Load the ad
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));		
		
        // Keep track of the screen orientation to detect rotation
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}
        
        // -1 asks applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
	}
	
	private void applyThemeColors(int textColor)
	{
		// -1 is the "no colour given" marker. As an ARGB int it is also 0xFFFFFFFF, opaque white,
		// so an explicit white text colour is treated as no colour and the theme colour is used
		// instead.
		if (textColor == -1)
		{
			int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				// The toolbar theme's text colour is used, so the controls match the toolbar's
				// text. Without a toolbar theme, iconColor keeps its earlier value.
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		}
		else
		{
			iconColor = textColor;
		}
		// tintColor starts equal to iconColor and is replaced by the theme's tint when a toolbar
		// theme exists. It is the colour that marks shuffle and repeat as off.
		tintColor = iconColor;
		
		int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), iconColor);
		}
		
		// Every control is tinted through a fresh findViewById, and a missing view is simply
		// skipped.
		ImageView icon = findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}		
		icon = findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(iconColor,  PorterDuff.Mode.SRC_IN);
		}		
		TextView text = findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(iconColor);
		}		
		text = findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(iconColor);
		}		
		icon = findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(iconColor,  PorterDuff.Mode.SRC_IN);
		}		
		icon = findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(iconColor,  PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			// Shuffle and repeat start in the off colour; updateModeIndicators sets their real
			// state.
			icon.setColorFilter(tintColor,  PorterDuff.Mode.SRC_IN);
		}		
		icon = findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setColorFilter(tintColor,  PorterDuff.Mode.SRC_IN);
		}		
		text = findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(iconColor);
		}		
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// -1 means no toolbar colour, and the controls keep their background.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor; 
			
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		
		// This runs from onPostCreate after onCreate's applyThemeColors(-1), so the toolbar text
		// colour replaces the theme-derived one, unless it is -1.
		applyThemeColors(textColor);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
		if (!serviceBound && !serviceStarting)
		{
			// Set before bindService, so a second onStart before the connection comes up doesn't
			// bind again.
			serviceStarting = true;
			Intent newIntent = new Intent("com.example.laguemosijiwaku.bonek.audio.action.START", null, this, AudioService.class);
			newIntent.putExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);

			// BIND_AUTO_CREATE creates the service if it isn't running. The START action travels
			// only on the bind intent.
			bindService(newIntent, playbackConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and sets the field to null, so repeated start and stop never register twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.laguemosijiwaku.bonek.broadcast.STATE_CHANGED");
			filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.ERROR");
			// Every category on an incoming intent must be in the filter, so broadcasts must carry
			// no category or only the default one.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			audioServiceReceiver = new AudioServiceReceiver();
	
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.laguemosijiwaku.bonek.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			setRingtoneReceiver = new SetRingtoneReceiver();
	
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			playlistManagerReceiver = new PlaylistManagerReceiver();
	
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Brings the seek bar up to date with a service that may still be referenced from an
		// earlier start.
		updateSeekBar();
	}
	
	@Override
    protected void onStop()
    {
        super.onStop();
        
        // An expandable list is written back unless the manager is already saving it.
        if (playlistIsExpandable && !Audio166890_PlaylistManager.isSaving(this))
        {
        	savePlaylist();
        }
        
        if (cacheRefreshTask != null)
        {
        	// Cancelled so the task stops reading fields and redrawing after the activity stops.
        	cacheRefreshTask.cancel(true);
        	cacheRefreshTask = null;
        }
        
        if (serviceBound || serviceStarting)
        {
	        // Also called when only a bind is in flight, which drops the pending connection before
	        // it connects.
	        unbindService(playbackConnection);
	        // Both flags are cleared so the next onStart binds again.
	        serviceBound = false;
	        serviceStarting = false;
        }
        
        if (audioServiceReceiver != null)
        {
	    	unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
	    	unregisterReceiver(setRingtoneReceiver);
	    	setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
	    	unregisterReceiver(playlistManagerReceiver);
	    	playlistManagerReceiver = null;
        }
        
		// The blinking stops while stopped; onServiceConnected starts it again for a paused
		// service.
		stopBlinking();
		
		// Dropped so these views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		
		// Also clears refreshInProgress, so a later onCreateOptionsMenu won't restart the spinner
		// for a refresh left running in the manager.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (trackInfoLoader != null)
		{
			// cancel(true) also keeps the task's onPostExecute from running for a destroyed
			// activity.
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		
		trackInfoItem = null;
		// audioService is dropped only here, not in onStop, so a screen that is stopped but not
		// destroyed keeps its reference.
		audioService = null;
	}	
	
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be a ServiceBinder that holds the AudioService.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;
			
			// Runs before the lists are reconciled below, so it still compares against this
			// screen's own list.
			updateSeekBar();
			
			// A paused service starts the time blinking, even when it plays another list.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			
			// Give the playlist to the audio service unless it is already playing the same one
			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				
				// Example: a service list of size 0 counts as no list and takes this screen's
				// list. A non-empty list that isn't the same playlist keeps playing, and this
				// screen keeps its own list.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					// For the same list, the service's object is adopted so both share one current
					// index and state.
					if (playlist.isSamePlaylist(audioServicePlaylist))
					{
						// Point to the active playlist
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter audioListAdapter = (PlaylistAdapter) playlistView.getAdapter();
						
						if (audioListAdapter != null)
						{
							audioListAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else
				{
					// A service with no list, or an empty one, takes this activity's list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Covers the case where refreshList ran before the service was bound.
				if (pendingAutoPlay)
				{			
					// serviceBound is true by now, so playTrackAt refreshes the seek bar instead
					// of binding again.
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			
			updateModeIndicators();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. audioService keeps pointing at the lost service until the
			// next connection replaces it.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Same binder pattern as playbackConnection, for the cache service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheServiceBound = true;
			// The cache is loaded from "Audio166890_cache.dat" each time the connection comes up.
			audioCacheService.loadCache("Audio166890_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// A queued sync is dropped together with the connection.
			pendingCacheSync = null;
		}
	};
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play always hands this screen's list to the service first, so pressing play
					// takes the service away from any other list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the list's current index, or at 0 when there is no list.
					intent.putExtra("com.example.laguemosijiwaku.bonek.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause and stop act on whatever the service is playing, not only on this
					// list.
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list, the service changes the track. Otherwise only
				// the list's cursor moves and the rows are redrawn; nothing plays.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as on, so the toggle turns it back to
				// SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
		
				// OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
				switch (repeatMode)
				{
				case OFF:
					// Each step saves the new mode and shows its toast text, passed as message.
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
	public boolean onContextItemSelected(MenuItem item)
	{
		// Used directly as a playlist index by every case below.
		int itemId = item.getItemId();
		boolean handled;
		
		// -1 means no row, and the menu item goes to the superclass.
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
			case 1:
				if (ringtoneMenuEnabled)
				{
					// Setting a sound needs write-settings access first, then the storage
					// permission in setAsSoundWithPermission.
					if (canWriteSettings())
					{
						// Example: ringtone on row 4 with write-settings granted calls
						// setAsSoundWithPermission(1, 4). Without the grant, the pair (1, 4) is
						// stored and the settings screen is offered.
						setAsSoundWithPermission(1, itemId);
						break;
					}
					requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setAsSoundWithPermission(2, itemId);
						break;
					}
					requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setAsSoundWithPermission(3, itemId);
						break;
					}
					requestWriteSettingsPermission(3, itemId);
				}
				break;
			case 4:
				if (shareMenuEnabled)
				{
					Intent intent;
					
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						
						if (audioItem != null)
						{
							String description = getItemDescription(audioItem);
							// Falls back to a text with the app name when the description is
							// empty.
							String shareText = description.length() == 0
									? getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameId))
									: description;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Stored before showDialog(3). showDialog calls onPrepareDialog every
						// time, so each request starts its own fetch.
						trackInfoItem = audioItem;
						// Shows the progress dialog; onPrepareDialog then starts the fetch for
						// trackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Group 11 asks for a download with AUTOPLAY true and group 12 with
						// AUTOPLAY false. Without a bound cache service, the request goes by
						// intent.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri, false, true);
						}
						else
						{
							Intent intent = new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", true);
							startService(intent);
						}
						
						getEventKey();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri, false, false);
							break;
						}
						
						Intent intent = new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both play the row, the same as a tap on it.
				playTrackAt(itemId);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(itemId);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause (16) and stop (17) act only when the row is the current track of the list
				// the service plays.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					// startIndex and auto-play are reset before each pause or stop request, as
					// before other hand-overs to the service.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed;
					
					// Rewind: the playing track is seeked to 0. In both branches the cache's
					// stored position for the row is reset to 0 when the cache service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
						{
							// The cache is addressed by the row's uri, as in CacheRefreshTask.
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					else
					{
						changed = false;
					}
					
					if (changed)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							// Deletes directly when the cache service is bound, otherwise by
							// intent.
							audioCacheService.deleteItem(audioItem.uri);
							break;
						}
						
						Intent intent = new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
				break;
			default:
				// Unknown groups return the superclass's answer at once, skipping the handled flag
				// below.
				return super.onContextItemSelected(item);
			}
			
			// Every case that reaches here counts as handled, even when it did nothing.
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
		// Dialog 2 shows track info, and dialog 3 is the progress shown while the info is fetched.
		// Both are managed dialogs, so onPrepareDialog runs on every showDialog.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							// Cleared on close so onSaveInstanceState doesn't bring the dialog
							// back.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
		{
			// Built fresh each time, because removeDialog(3) discards the old dialog after every
			// fetch.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			// Indeterminate, since the fetch reports no progress.
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling the progress dialog cancels the fetch and removes the dialog, so
					// it is built fresh next time.
					if (trackInfoLoader != null)
					{
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			// Unknown ids go to the framework, which returns null for them.
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			// Each section is shown only when its text is non-empty. Heading, line and text are
			// switched together.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Example: title "Song", artist "" and year "1999" show the title, hide the artist
				// heading, line and text, and show the year section.
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Restore the saved scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after the view has laid out its new
							// text.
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
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Copied to a final local, so the listeners below keep this item even after
			// trackInfoItem is cleared.
			final AudioItem item = trackInfoItem;
			
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A filename equal to lastBadHtml skips the fetch and shows the info with
					// empty metadata.
					if (isNewHtml(item.uri))
					{
						// trackInfoItem stays set while the fetch runs, so onSaveInstanceState
						// keeps it.
						trackInfoItem = item;
						MetadataFetchTask streamTask = new MetadataFetchTask(new TrackInfoTask.TaskListener()
						{
							@Override
							public void onFinished(AudioResult metadata)
							{
								showTrackInfo(item, metadata);
							}
						});
						trackInfoLoader = streamTask;
						// The stream uri is the task's only argument. The result arrives in
						// showTrackInfo, which moves the dialog work onto the main thread.
						streamTask.execute(item.uri);
					}
					else
					{
						// Goes straight to showTrackInfo with the shared empty result, which
						// removes dialog 3 from a posted runnable.
						showTrackInfo(item, AudioResult.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					TrackInfoTask.TaskListener listener = new TrackInfoTask.TaskListener()
					{
						@Override
						public void onFinished(final AudioResult result)
						{
							// The result's fields are read on the callback's thread, and the
							// values are captured for the posted runnable. The result must not be
							// null here; AssetInfoTask returns AudioResult.empty() on failure.
							final String title = result.getSongTitle(), album = result.album, artist = result.artist, year = result.year;
							trackInfoLoader = null;
							trackInfoItem = null;
							
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										// An empty title from the file's tags falls back to the
										// playlist title.
										trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										// Unlike the stream path, artist, album and year come from
										// the file's tags. They can be null or empty, which hides
										// their sections.
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoLoader = assetTask;
						
						try
						{
							String filename = item.uri;
							String folder = playlist.folder;
							// Assets are opened relative to the playlist folder. Folder "music"
							// with file "a.mp3" gives "music/a.mp3". A null or empty folder uses
							// the filename alone.
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
							// openFd runs here on the main thread, and only the tag reading runs
							// in the task. It throws IOException for a missing asset or one stored
							// compressed, which leads to the catch below.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// If the asset can't be opened, the progress dialog is removed and no
							// info is shown.
							e.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						// Every item that isn't an asset goes to FallbackTrackInfoTask by its uri.
						FallbackTrackInfoTask remoteTask = new FallbackTrackInfoTask(listener);
						trackInfoLoader = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			}
			else if (handler != null)
			{
				// There is no item to fetch, so the progress dialog is just removed. The removal
				// is posted rather than done while the dialog is being prepared.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}
	
	// Call the intent for the saved request code
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Back from the write-settings screen, the stored request is retried only if access was
		// granted; otherwise it is dropped.
		if (requestCode == PERMISSIONS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				// Example: a ringtone request for row 4 was stored as (1, 4); once the grant is
				// given in settings, setAsSoundWithPermission(1, 4) moves on to the storage
				// permission.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
	}	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type chosen in setAsSoundWithPermission. An empty
		// grantResults means the request was interrupted, and it counts as denied.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// pendingTrackIndex was stored when the request was made, and is read here before
				// being cleared below.
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// The pending values are cleared whatever the result.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override 
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Save the position and index of the current item
		saveListPosition();
		
		retainingConfiguration = false;
	}
	
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, and 0 is stored then.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null)
					{
						// The playback state is stored by name, with the current index, next to
						// the list position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistIsExpandable)
		{
			AdHelper.reset();
			
			// The manager's last status decides what happens. EXPANDED builds the list again from
			// resources, and SAVED reloads the saved copy if it is up to one day old. Other
			// statuses do nothing.
			PlaylistStatus status = Audio166890_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)			
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected boolean isParentReachable()
	{
	    // True when a class named in activity_000_classes can be loaded. The Up arrow and
	    // AndromoActivity's Home handling both depend on it.
	    return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
		
		// These keys must match the ones read in onCreate.
		if (trackInfoItem != null)
		{
			// Written only while a fetch is in progress. Otherwise the key is absent and onCreate
			// reads null for it.
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);				
		}
		
    	savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is open.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				// The live offset replaces the stored field before saving, so recreation keeps the
				// user's place in the dialog.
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
		// refreshInProgress is true only when a refresh was asked for before the menu existed. A
		// spinner that is already showing is not saved.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);	
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }   
	
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166890.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio166890_PlaylistManager.class);
		
		// The manager starts from an empty list with this name and the current modes, then fills
		// it from the resource ids in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio166890/playlist_639806_417767_166890";
		expander.autoPlayMode = Playlist.AutoPlayMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		
		// The empty list is handed over through the static holder before startService, since the
		// intent carries only resource ids.
		Audio166890_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166890_track_files);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166890_track_titles);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166890_track_descriptions);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166890_track_types);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", "Audio166890_playlist.json");
		// The expanded list is written to the same file that loadPlaylist reads.
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// The spinner stops on PLAYLIST_EXPANDED, or on an ERROR whose status is ERROR_EXPANDING.
		startRefreshAnimation();
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				// Only off and on are shown; any mode other than SEQUENTIAL checks "on".
				MenuItem shuffleItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null)
		{
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null)
			{
				int id;
				
				switch (getRepeatMode())
				{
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
				
				MenuItem repeatItem = submenu.findItem(id);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareOptionVisible)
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
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable lists. A refresh that started before the
		// menu existed starts its spinner now.
		if (needRefreshAction)
		{
			// Kept so that startRefreshAnimation and stopRefreshAnimation can change its action
			// view later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls AndromoActivity's three-argument hook, which returns true, so the menu is shown.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			// Only shows the no_current_track toast, whatever is playing.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, so refreshList restores it once the expanded
			// list arrives.
			saveListPosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Without a playlist, the repeat items fall through to the superclass.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
		{
			String text = "";
			
			// Prefers what the service is playing; otherwise it describes the list's current item.
			if (audioService != null && audioService.isPrepared())
			{
				String nowPlaying = audioService.getNowPlayingText();
				
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					// Example: now playing "Song A" gives listening_to with "Song A". A shareable
					// current item then adds a space and its uri.
					text = getString(R.string.listening_to, nowPlaying);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				
				if (currentItem != null && currentItem.hasShareableUrl())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					
					text = text + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				text = getItemDescription(playlist.getCurrentItem());
			}
			
			String shareText = text.length() == 0
					? getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameId))
					: text;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// Returns false, so the superclass also sees the shuffle items.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		
		// Anything not marked handled goes on to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}
}
