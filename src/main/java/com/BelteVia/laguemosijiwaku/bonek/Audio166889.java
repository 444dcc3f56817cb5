/*
 * Drives one audio playlist screen: it lists tracks in a RecyclerView, shows play, pause, skip,
 * seek, shuffle and repeat controls, and sends playback commands as intents to a bound
 * AudioService, whose state broadcasts come back through AudioServiceReceiver to update the
 * controls. A static playlist is built from resource arrays; an expandable one is loaded or
 * expanded by the playlist manager service, which replies with broadcasts handled by
 * PlaylistManagerReceiver. The per-track context menu sets a track as a system sound after
 * permission checks, shares it, or opens a track info dialog filled by a background task. onStart
 * binds and registers receivers, and onStop undoes both.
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
 * Implements the view click listener for the control buttons, and the adapter's item-click and
 * context-menu callbacks, so taps and long-presses on list rows come back to onItemClick,
 * onCreateContextMenu and onContextItemSelected here.
 */
public class Audio166889 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
	{
	private static boolean enabled = true;
	/**
	 * Shared helper; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * A value of -1 means the theme color has not been resolved yet; onCreate then fills it from
	 * AppInfoHelper, and the share paths pass it to AppInfoHelper.getAppName.
	 */
	int themeColor = -1;
	private int toolbarColor;
	
	/**
	 * The group ids of the context menu items. The three sound groups also serve as the permission
	 * request codes passed to requestPermissions, and as the kind that onRequestPermissionsResult
	 * and setSoundWithStoragePermission switch on, so their values must stay distinct.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Ids for the managed dialogs, created in onCreateDialog and filled in onPrepareDialog each
	 * time showDialog is called.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so the status text and
	 * refresh spinner survive recreation.
	 */
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private ImageButton imageButtonPlay;
	private ImageButton imageButtonPause;
	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy. It is null until the
	 * first bind completes, so nearly every use checks it first.
	 */
	private AudioService audioService;
	private Playlist playlist;
	/**
	 * When true, track 0 is played once both the service and the playlist are available.
	 * onServiceConnected and updatePlaylistAdapter each consume it and reset it to false.
	 */
	private boolean pendingPlay;
	/**
	 * serviceBound turns true only when the connection arrives, while serviceStarted turns true as
	 * soon as bindService is called. onStop unbinds if either is set, which covers a bind that is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private CacheStateTracker cacheStateTracker;
	private boolean cacheBound;
	/**
	 * Bound cache service. Cache actions use it directly when it is set; when it is null they fall
	 * back to sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	/**
	 * One toast is reused, so a new message replaces the text on screen instead of queueing
	 * another toast.
	 */
	private Toast toast = null;
	private AudioServiceReceiver audioServiceReceiver;
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Background cache check; onStop cancels it and drops the reference.
	 */
	private CacheStatusTask cacheCheckTask;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configRetained;
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	/**
	 * URI of the last live stream whose metadata fetch returned the empty result. It is saved in
	 * the bundle, and onPrepareDialog compares against it through isNewErrorHtml so that stream is
	 * not fetched again.
	 */
	volatile String lastErrorHtml;
	/**
	 * The refresh spinner needs the menu item, which only exists after onCreateOptionsMenu.
	 * refreshPending remembers a request made earlier, and needRefreshAction decides whether the
	 * refresh item is kept in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean needRefreshAction;
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
	 * into the views, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The track whose info is being fetched. It is set before the progress dialog is shown and
	 * cleared once the result arrives or the fetch is cancelled. onSaveInstanceState parcels it,
	 * and onCreate takes a restored item to mean a fetch was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch. Cancelling the progress dialog and onDestroy both cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Inflated in onCreateDialog and kept so that onPrepareDialog, refreshTrackInfoViews and
	 * onSaveInstanceState can reach its child views.
	 */
	private View trackInfoView;
	/**
	 * Created with the activity, so it posts to the thread that constructed the activity; the
	 * dialog work posted through it runs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Views looked up lazily. Setting titleView or seekBar to null forces the next use to look the
	 * view up again, and updateSeekBar only resets the title when titleView is null.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Copy of the title text, kept even when the view is absent, so it can be saved in the bundle
	 * and compared against the no-track string.
	 */
	private String statusText;
	/**
	 * The track and sound kind waiting on a permission round-trip; -1 in either field means no
	 * request is pending.
	 */
	private int pendingTrackIndex = -1;
	private int pendingRequestCode = -1;
	/**
	 * Both icon colors are overwritten by applyThemeColors, which onCreate calls and
	 * onToolbarSwatchReady calls again.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These flags gate both which entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on a chosen entry.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Blinks the current-time text while playback is paused. blinkVisible holds the visibility the
	 * next tick will apply.
	 */
	private BlinkTimer blinkTimer;
	private boolean blinkVisible = false;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Polls the service position once a second. It reposts itself only while the service reports
	 * playing, so the chain ends by itself after a pause or stop. A position of -1 shows 0:00 on
	 * the time text.
	 */
	private final Runnable progressUpdater = new Runnable()
		{
		@Override
		public final void run()
			{
			if (audioService != null)
				{
				if (seekBar != null)
					{
					final int position = audioService.getPosition();
					
					if (position != -1)
						{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
						}
					else
						{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
						}
					
					if (audioService.isPlaying())
						{
						seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};
	/**
	 * Builds share text from the title plus any artist, album and year in parentheses, followed by
	 * the URI when it is shareable. For example, title Song, artist A and year 1999 with no album
	 * give "Song (A, 1999)". With no title, only the URI is used. The result is always wrapped in
	 * the listening_to format string.
	 */
	private String buildNowPlayingText(final AudioItem item)
		{
		StringBuilder text = new StringBuilder();
		
		if (item != null)
			{
			if (item.title != null && item.title.length() > 0)
				{
				boolean haveArtist = (item.artist != null && item.artist.length() > 0) ? true : false;
				boolean haveAlbum = (item.album != null && item.album.length() > 0) ? true : false;
				boolean haveYear = (item.year != null && item.year.length() > 0) ? true : false;
				
				if (haveArtist || haveAlbum || haveYear)
					{
					text.append(item.title);
					text.append(" (");
					
					// Whichever field comes first opens the parentheses and the fields after it
					// are prefixed with a comma. For example, an album plus a year with no artist
					// give "(Album, 1999)".
					if (haveArtist)
						{
						text.append(item.artist);
						
						if (haveAlbum)
							{
							text.append(", ");
							text.append(item.album);
							}
						if (haveYear)
							{
							text.append(", ");
							text.append(item.year);
							}
						}
					else if (haveAlbum)
						{
						text.append(item.album);
						
						if (haveYear)
							{
							text.append(", ");
							text.append(item.year);
							}
						}
					else if (haveYear)
						{
						text.append(item.year);
						}
					
					text.append(")");
					}
				else
					{
					text.append(item.title);
					}
				// The URI is added after the title text, separated by a space, only when the item
				// says it has a shareable URL.
				if (item.hasShareableUrl())
					{
					if (text.length() > 0)
						{
						text.append(" ");
						}
					
					text.append(item.uri);
					}
				}
			else if (item.uri != null && item.uri.length() > 0)
				{
				text.append(item.uri);
				}
			}
		
		return getString(R.string.listening_to, text.toString());
		}
	
	/**
	 * The final step of setting a sound. The kind and track are stored first, so the dialog
	 * callbacks and onRequestPermissionsResult can find them after an asynchronous permission
	 * request. With storage permission already granted, the sound is set at once and the pending
	 * fields are cleared.
	 */
	private void setSoundWithStoragePermission(final int kind, final int position)
		{
		pendingRequestCode = kind;
		pendingTrackIndex = position;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED)
			{
			// Shows the rationale first. OK requests the permission using the stored kind as the
			// request code; Cancel, any other button, or dismissing the dialog clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				showPermissionDialog(getString(R.string.file_save_permission_request),
				        new DialogInterface.OnClickListener()
					        {
					        @Override
					        public final void onClick(final DialogInterface dialog, final int button)
						        {
						        switch (button)
						    	        {
						    	        case DialogInterface.BUTTON_POSITIVE:
						    		        {
						    		        ActivityCompat.requestPermissions(Audio166889.this,
						    		                new String[] {
					    		                        Manifest.permission.WRITE_EXTERNAL_STORAGE
									                }, pendingRequestCode);
						    		        break;
						    		        }
						    
						    	        case DialogInterface.BUTTON_NEGATIVE:
						    		        {
						    		        pendingRequestCode = -1;
						    		        pendingTrackIndex = -1;
						    		        break;
						    		        }
						    
						    	        default:
						    		        {
						    		        pendingRequestCode = -1;
						    		        pendingTrackIndex = -1;
						    		        break;
						    		        }
						    	        }
						        }
					        }, new DialogInterface.OnCancelListener()
						        {
						        @Override
						        public final void onCancel(final DialogInterface dialog)
							        {
							        pendingRequestCode = -1;
							        pendingTrackIndex = -1;
							        }
					        });
				}
			else
				{
				// No rationale is needed, so the permission is requested directly. The answer
				// arrives in onRequestPermissionsResult keyed by the kind.
				ActivityCompat.requestPermissions(this,
				        new String[] {
				                Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, kind);
				}
			}
		else
			{
			// Maps each menu group to a RingtoneManager type. A kind outside the three groups sets
			// nothing but still clears the pending fields.
			switch (kind)
				{
				case MENU_GROUP_NOTIFICATION_SOUND:
					{
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
					}
				
				case MENU_GROUP_ALARM_SOUND:
					{
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
					}
				
				case MENU_GROUP_RINGTONE:
					{
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
					}
				}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
			}
		}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing a maximum age so the
	 * manager can judge staleness. The result comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and NOT_LOADED leads on to
	 * expandPlaylist.
	 */
	private void loadPlaylistIfStale(final long ifOlderThanMillisecs)
		{
		// Tell the playlist manager to load the saved playlist
		final Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.action.LOAD", null,
		        this, Audio166889_PlaylistManager.class);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", "Audio166889_playlist.json");
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.MAX_AGE_MILLISECS", ifOlderThanMillisecs);
		startService(intent);
		}
	
	/**
	 * Fills the track info fields from a fetched result. Metadata is only treated as real when it
	 * is neither null nor the shared AudioResult.empty() instance, compared by reference. With
	 * real metadata the song title is appended after a blank line, for example "Radio X", a blank
	 * line, then "Tune". The stream details become five lines: online status, listeners, peak,
	 * maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem track, final AudioResult metadata)
		{
		if (metadata != null && metadata != AudioResult.empty())
			{
			final String newLine = System.getProperty("line.separator");
			
			// Get the track info from the metadata
			if (metadata.getSongTitle().length() > 0)
				{
				trackInfoTitle = track.title + newLine + newLine + metadata.getSongTitle();
				}
			else
				{
				trackInfoTitle = track.title;
				}
			
			StringBuilder info = new StringBuilder();
			
			// Any nonzero stream status counts as online.
			if (metadata.streamStatus != 0)
				{
				info.append(getString(R.string.metadata_status_online));
				}
			else
				{
				info.append(getString(R.string.metadata_status_offline));
				}
			
			info.append(newLine);
			info.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
			info.append(newLine);
			info.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
			info.append(newLine);
			info.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
			info.append(newLine);
			info.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			trackInfoShoutcast = info.toString();
			}
		else
			{
			// Best we can do is use the track's title
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
			}
		
		// Artist, album and year come from a file's tags; a stream's result has none, so
		// onPrepareDialog hides those rows.
		trackInfoArtist = metadata != null ? metadata.artist : "";
		trackInfoAlbum = metadata != null ? metadata.album : "";
		trackInfoYear = metadata != null ? metadata.year : "";
		trackInfoDescription = track.description;
		}
	
	/**
	 * The completion path of every fetch. It clears the task and pending item first, so a later
	 * save no longer records a fetch as in progress. The dialog swap is posted through the
	 * handler: the progress dialog is removed, the fields are filled, the scroll is reset to the
	 * top, and showDialog runs onPrepareDialog to copy the fields into the views.
	 */
	private void showTrackInfoDialog(final AudioItem item, final AudioResult metadata)
		{
		trackInfoTask = null;
		pendingTrackItem = null;
		
		if (handler != null)
			{
			handler.post(new Runnable()
				{
				public final void run()
					{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A stream whose metadata could not be fetched is remembered, so the next
					// request for it opens with the empty result without fetching again.
					if (item.type.isLiveStream() && metadata == AudioResult.empty() && isNewErrorHtml(item.uri))
						lastErrorHtml = item.uri;
					}
				});
			}
		}
	
	// Steps of the track info flow, for the track info callbacks
	void clearTrackInfoTask()
		{
		trackInfoTask = null;
		pendingTrackItem = null;
		}
	
	void scrollTrackInfoToTop()
		{
		trackInfoScrollY = 0;
		}
	
	/**
	 * Fills the stream info of a track info dialog that is already built; onPrepareDialog fills
	 * the rest when the dialog shows.
	 */
	void refreshTrackInfoViews()
		{
		if (trackInfoView != null)
			{
			final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			
			if (shoutcastText != null)
				{
				shoutcastText.setText(trackInfoShoutcast);
				}
			}
		}
	
	/**
	 * SHUFFLE only changes the tint to the active color and leaves the drawable as it is, while
	 * SEQUENTIAL and any other mode restore the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode)
		{
		final ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		
		if (indicatorShuffle != null)
			{
			switch (playlistMode)
				{
				case SEQUENTIAL:
					{
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				
				case SHUFFLE:
					{
					indicatorShuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				
				default:
					{
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				}
			}
		}
	
	/**
	 * Applies the mode to the local playlist, then to the service's playlist, then to the
	 * indicator and preferences. Preferences are what getShuffleMode reads first, so the saved
	 * value decides the mode from then on. commit writes synchronously before any toast is shown.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode playlistMode, final String showMessage)
		{
		// Set the new shuffle mode in our local playlist
		if (playlist != null)
			{
			playlist.shuffleMode = playlistMode;
			
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
				{
				// Also create a new shuffled order
				playlist.shuffle();
				}
			}
		
		// Get the active playlist in the service, if there is one
		Playlist servicePlaylist = null;
		
		if (audioService != null)
			{
			servicePlaylist = audioService.getPlaylist();
			}
		
		// Set the new shuffle mode in the service playlist
		if (servicePlaylist != null)
			{
			servicePlaylist.shuffleMode = playlistMode;
			
			// Reshuffle the service playlist unless its order already matches our local playlist
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
				{
				// If the service shares the playlist object that was just shuffled, the orders
				// match and it is not shuffled again. With no local playlist, sameOrder is false
				// and the service playlist is reshuffled.
				boolean sameOrder = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!sameOrder)
					{
					servicePlaylist.shuffle();
					}
				}
			}
		
		updateShuffleIndicator(playlistMode);
		
		final SharedPreferences settings = getSharedPreferences("com.example.laguemosijiwaku.bonek.AudioActivity",
		        Context.MODE_PRIVATE);
		
		if (settings != null)
			{
			final SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
				{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
				}
			}
		
		if (showMessage != null && showMessage.length() > 0)
			{
			// Overwrite any existing text in the toast message
			showToast(showMessage);
			}
		}
	
	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon,
	 * with the active and inactive tint respectively.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
		{
		final ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		
		if (indicatorRepeat != null)
			{
			switch (repeatMode)
				{
				case OFF:
					{
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				
				case ONE_TRACK:
					{
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				
				case ALL_TRACKS:
					{
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				
				default:
					{
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				}
			}
		}
	
	/**
	 * Pushes the repeat mode to the service, the local playlist, the indicator and preferences in
	 * that order. getRepeatMode reads the preferences value first, so the saved value becomes the
	 * mode everywhere.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String showMessage)
		{
		if (audioService != null)
			{
			// Update the player
			audioService.setRepeatMode(repeatMode);
			}
		
		// Update our local playlist
		if (playlist != null)
			{
			playlist.repeatMode = repeatMode;
			}
		
		updateRepeatIndicator(repeatMode);
		
		final SharedPreferences settings = getSharedPreferences("com.example.laguemosijiwaku.bonek.AudioActivity",
		        Context.MODE_PRIVATE);
		
		if (settings != null)
			{
			final SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
				{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				}
			}
		
		if (showMessage != null && showMessage.length() > 0)
			{
			// Overwrite any existing text in the toast message
			showToast(showMessage);
			}
		}
	
	/**
	 * The same click listener serves both buttons, and callers tell them apart by the button
	 * argument. The cancel listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener,
	        final DialogInterface.OnCancelListener onCancelListener)
		{
		final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
		dialog.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
		}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the flag is true and the
	 * service holds this screen's playlist; for example, a true flag while another playlist is
	 * loaded still shows play. The buttons are looked up again if they have not been cached.
	 */
	private void updatePlayPauseButtons(final boolean resetIfDifferentTrack)
		{
		final boolean playing = (resetIfDifferentTrack && isCurrentPlaylistPlaying()) ? true : false;
		
		if (imageButtonPlay == null)
			{
			imageButtonPlay = findViewById(R.id.play);
			}
		
		if (imageButtonPlay != null)
			{
			if (playing)
				{
				imageButtonPlay.setVisibility(View.GONE);
				}
			else
				{
				imageButtonPlay.setVisibility(View.VISIBLE);
				}
			}
		
		if (imageButtonPause == null)
			{
			imageButtonPause = findViewById(R.id.pause);
			}
		
		if (imageButtonPause != null)
			{
			if (playing)
				{
				imageButtonPause.setVisibility(View.VISIBLE);
				}
			else
				{
				imageButtonPause.setVisibility(View.GONE);
				}
			}
		}
	
	/**
	 * True only for a non-null URI that differs from the last stream whose fetch failed; a null
	 * URI gives false.
	 */
	private boolean isNewErrorHtml(final String uri)
		{
		boolean isNew = false;
		
		if (uri != null && !uri.equals(lastErrorHtml))
			{
			isNew = true;
			}
		
		return isNew;
		}
	
	/**
	 * Checks the disk directly at the path the cache service gives for the URI. It is false when
	 * the cache service is unbound or the URI is null or empty.
	 */
	private boolean isCachedFile(final String uri)
		{
		return cacheService != null && uri != null && uri.length() > 0
		        && new File(cacheService.getFilePath(uri)).exists();
		}
	
	/**
	 * First step when the app lacks write-settings permission. The pending kind and track are
	 * stored, and OK opens the system settings screen with request code 50. onActivityResult then
	 * continues to the storage permission step using those stored values.
	 */
	private void setSoundWithSettingsPermission(final int kind, final int position)
		{
		pendingRequestCode = kind;
		pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
			@Override
			public final void onClick(final DialogInterface dialog, final int button)
				{
				switch (button)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
						final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(permissionIntent, 50);
						break;
						}
					
					case DialogInterface.BUTTON_NEGATIVE:
						{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
						}
					
					default:
						{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener()
				{
				@Override
				public final void onCancel(final DialogInterface dialog)
					{
					// Disregard the pending request
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					}
				});
		}
	
	// Display (or update) a toast message
	private void showToast(final String message)
		{
		// Null or empty messages are ignored. The toast is created once with empty text and reused
		// after that.
		if (message != null && message.length() > 0)
			{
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
	
	/**
	 * A text color of -1 means the toolbar theme's text color is used; any other value is used as
	 * is. The inactive color is the theme's secondary color derived from the active one, or the
	 * same as the active color when the toolbar theme attribute does not resolve. Transport
	 * buttons and time text get the active color, while shuffle and repeat start with the inactive
	 * tint until the update*Indicator methods set their tint by mode.
	 */
	private void applyThemeColors(final int swatchTextColor)
		{
		// Set colors to match the theme
		if (swatchTextColor == -1)
			{
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			
			// A resource id of 0 means the attribute did not resolve, and activeIconColor keeps
			// its previous value.
			if (toolbarTheme != 0)
				{
				final Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
				
				activeIconColor = ThemeUtils.getTextColor(context);
				}
			}
		else
			{
			activeIconColor = swatchTextColor;
			}
		
		inactiveIconColor = activeIconColor;
		
		final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0)
			{
			final Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
			inactiveIconColor = ThemeUtils.getSecondaryColor(context, activeIconColor);
			}
		
		final ImageView playImage = findViewById(R.id.play);
		
		if (playImage != null)
			{
			playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
			}
		
		final ImageView pauseImage = findViewById(R.id.pause);
		
		if (pauseImage != null)
			{
			pauseImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
			}
		
		final TextView title = findViewById(R.id.track_title);
		
		if (title != null)
			{
			title.setTextColor(activeIconColor);
			}
		
		final TextView currentTime = findViewById(R.id.time_current);
		
		if (currentTime != null)
			{
			currentTime.setTextColor(activeIconColor);
			}
		
		final ImageView prevImage = findViewById(R.id.prev);
		
		if (prevImage != null)
			{
			prevImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
			}
		
		final ImageView nextImage = findViewById(R.id.next);
		
		if (nextImage != null)
			{
			nextImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
			}
		
		final ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
		
		if (shuffleImage != null)
			{
			shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
			}
		
		final ImageView repeatImage = findViewById(R.id.indicator_repeat);
		
		if (repeatImage != null)
			{
			repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
			}
		
		final TextView totalTime = findViewById(R.id.time_total);
		
		if (totalTime != null)
			{
			totalTime.setTextColor(activeIconColor);
			}
		}
	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * yields an item, and that the item is not a live stream. A ringtone also requires a phone
	 * radio. When all checks pass, the item, its folder and the sound type go to
	 * SetRingtoneService, which reports back by broadcast to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(final int position, final int ringtone)
		{
		// See if the external storage is mounted
		String storageState = Environment.getExternalStorageState();
		
		if (!Environment.MEDIA_MOUNTED.equals(storageState))
			{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtone)),
			        Toast.LENGTH_LONG).show();
			}
		else
			{
			if (playlist != null)
				{
				AudioItem selectedItem = null;
				
				// An index the playlist rejects, such as a cleared -1, leaves selectedItem null
				// and shows the could-not-get-item toast.
				if (playlist.isValidIndex(position))
					{
					selectedItem = playlist.getItem(position);
					}
				
				if (selectedItem != null)
					{
					// Streams can't be set as sounds
					if (selectedItem.type.isLiveStream())
						{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtone)),
						        Toast.LENGTH_LONG).show();
						}
					else if (!hasPhoneService() && ringtone == RingtoneManager.TYPE_RINGTONE)
						{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					else
						{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_TYPE", ringtone);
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
		}
	
	private void setTotalTimeText(final String text)
		{
		if (totalTimeView == null)
			{
			totalTimeView = findViewById(R.id.time_total);
			}
		
		if (totalTimeView != null)
			{
			totalTimeView.setText(text);
			}
		}
	
	/**
	 * Marks the track as current locally, then hands the whole playlist to the service and sends a
	 * play intent carrying the track index. The item is looked up through the adapter only to
	 * confirm the position is real. If the service is not bound, the same intent also binds it;
	 * otherwise the seek bar is refreshed at once.
	 */
	private void playTrack(final int position)
		{
		if (playlist != null)
			{
			playlist.setCurrentIndex(position);
			}
		
		AudioItem selectedItem = null;
		
		// recyclerView is assigned in onCreate, so this must not run before onCreate has set it.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		if (adapter != null)
			{
			selectedItem = adapter.getItem(position);
			}
		
		if (selectedItem != null)
			{
			if (audioService != null)
				{
				// Put our playlist into the service
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				
				final Intent intent = new Intent(audioService.getPlayAction(), null,
				        this, audioService.getClass());
				intent.putExtra("com.example.laguemosijiwaku.bonek.extra.TRACK_INDEX", position);
				startService(intent);
				
				// Force the title field to be reset
				titleView = null;
				
				if (!serviceBound)
					{
					serviceStarted = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
					}
				else
					{
					updateSeekBar();
					}
				}
			}
		}
	
	private void setCurrentTimeText(final String text)
		{
		if (currentTimeView == null)
			{
			currentTimeView = findViewById(R.id.time_current);
			}
		
		if (currentTimeView != null)
			{
			currentTimeView.setText(text);
			}
		}
	
	/**
	 * Connection to AudioService. On connect it reconciles the two playlists, then refreshes the
	 * indicators from the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
			{
			ServiceBinder binder = (ServiceBinder)service;
			// The binder exposes the service through a reference that get() resolves.
			audioService = (AudioService)binder.service.get();
			serviceBound = true;
			
			updateSeekBar();
			
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
				if (blinkTimer != null)
					{
					blinkTimer.start();
					}
				}
			
			// If the service already holds a non-empty copy of the same playlist, this screen
			// adopts the service's instance so both share one current index and state. If the
			// service's playlist is null or empty, it receives this screen's playlist. A different
			// non-empty playlist is left as it is.
			if (playlist != null)
				{
				// If the service has a non-empty playlist, use it; otherwise give the service ours
				if (audioService != null)
					{
					Playlist servicePlaylist = audioService.getPlaylist();
					
					if (servicePlaylist != null && servicePlaylist.size() != 0)
						{
						// Take over the service's copy of the same playlist
						final boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
						
						if (samePlaylist)
							{
							playlist = servicePlaylist;
							
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							
							// Notify the adapter
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							
							if (adapter != null)
								{
								adapter.setPlaylist(servicePlaylist);
								}
							}
						}
					else
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						}
					}
				
				// A play requested before binding finished starts here.
				if (pendingPlay)
					{
					// Start playing the first thing in the playlist
					playTrack(0);
					pendingPlay = false;
					}
				}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			}
		
		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(final ComponentName className)
			{
			serviceBound = false;
			}
		};
	
	/**
	 * Connection to the cache service. On connect it loads the named cache file into the service;
	 * a disconnect clears the bound flag and the state tracker.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
			{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.service.get();
			cacheBound = true;
			cacheService.loadCache("Audio166889_cache.dat");
			}
		
		@Override
		public void onServiceDisconnected(final ComponentName className)
			{
			cacheBound = false;
			cacheStateTracker = null;
			}
		};
	
	/**
	 * Each timer tick applies blinkVisible to the current-time text and then inverts it, so the
	 * text alternates between visible and invisible. Nothing happens before currentTimeView has
	 * been looked up.
	 */
	public Audio166889()
		{
		// Blink the current time text while paused
		blinkTimer = new BlinkTimer(new Runnable()
			{
			@Override
			public final void run()
				{
				if (currentTimeView != null)
					{
					if (blinkVisible)
						{
						currentTimeView.setVisibility(View.VISIBLE);
						}
					else
						{
						currentTimeView.setVisibility(View.INVISIBLE);
						}
					
					blinkVisible = (blinkVisible) ? false : true;
					}
				}
			});
		}
	
	/**
	 * Lowercases the fixed word and appends a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName()
		{
		String activityName = ("Audio").toLowerCase();
		return activityName + "_event";
		}
	
	/**
	 * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getSoundTypeName(final int soundType)
		{
		String result = "";
		
		switch (soundType)
			{
			case RingtoneManager.TYPE_RINGTONE:
				{
				result = getString(R.string.ringtone);
				break;
				}
			
			case RingtoneManager.TYPE_NOTIFICATION:
				{
				result = getString(R.string.notification_sound);
				break;
				}
			
			case RingtoneManager.TYPE_ALARM:
				{
				result = getString(R.string.alarm_sound);
				break;
				}
			
			default:
				{
				throw new IllegalArgumentException("Invalid type: " + soundType);
				}
			}
		
		return result;
		}
	
	/**
	 * The cached text is stored before the view lookup, so it is kept and saved even when the
	 * title view does not exist.
	 */
	private void setTitleText(final String text)
		{
		// Set the cached copy
		statusText = text;
		
		if (titleView == null)
			{
			titleView = findViewById(R.id.track_title);
			}
		
		if (titleView != null)
			{
			titleView.setText(text);
			}
		}
	
	/**
	 * Publishes an empty playlist configured with the id, modes and activity class as the
	 * manager's current playlist before starting the service. The intent names the resource arrays
	 * the manager expands from and asks it to save the result. The spinner runs until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
		{
		// Tell the playlist manager to expand and load the playlist
		final Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.action.EXPAND", null,
		        this.getApplicationContext(), Audio166889_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio166889/playlist_639806_417767_166889";
		expander.autoPlayMode = Playlist.AutoPlayMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		
		Audio166889_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILES_RES_ID",
		        R.array.Audio166889_track_files);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TITLES_RES_ID",
		        R.array.Audio166889_track_titles);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		        R.array.Audio166889_track_descriptions);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		        R.array.Audio166889_track_types);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", "Audio166889_playlist.json");
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The manager notifies us by broadcast when the playlist is ready
		showRefreshAction();
		}
	
	/**
	 * Creates the adapter on the first call and only swaps its playlist on later calls. It then
	 * restores the scroll position saved by savePlaybackState. A pending play starts track 0 if
	 * the service is stopped, or if it is paused on a different playlist; pendingPlay is cleared
	 * once the playlist and service are both present.
	 */
	private void updatePlaylistAdapter()
		{
		if (recyclerView != null)
			{
			if (recyclerView.getAdapter() == null)
				{
				final RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
				        R.layout.audio_list_row_audio166889);
				recyclerView.setAdapter(adapter);
				}
			else
				{
				// Notify the adapter
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				
				if (adapter != null)
					{
					adapter.setPlaylist(playlist);
					}
				}
			
			// Start the list at its previous position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			
			if (settings != null)
				{
				int listIndex = settings.getInt("listIndex", 0);
				
				if (layoutManager != null)
					{
					layoutManager.scrollToPosition(listIndex);
					}
				}
			
			// Start playing the first track if a play is pending
			if (pendingPlay && playlist != null && audioService != null)
				{
				final boolean inSync = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped())
					{
					playTrack(0);
					}
				else if (audioService.isPaused() && !inSync)
					{
					playTrack(0);
					}
				
				pendingPlay = false;
				}
			}
		}
	
	/**
	 * Reads REPEAT_MODE from preferences with OFF as the default, so a missing entry gives OFF.
	 * The local playlist, the service and OFF are consulted only when preferences are unavailable.
	 * An unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
		{
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences settings = getSharedPreferences("com.example.laguemosijiwaku.bonek.AudioActivity",
		        Context.MODE_PRIVATE);
		
		if (settings != null)
			{
			String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
			}
		
		if (repeatMode == null)
			{
			// Get the local copy
			if (playlist != null)
				{
				repeatMode = playlist.repeatMode;
				}
			else if (audioService != null)
				{
				repeatMode = audioService.getRepeatMode();
				}
			else
				{
				repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		
		return repeatMode;
		}
	
	/**
	 * Same lookup order as getRepeatMode: the stored PLAYLIST_MODE first, with SEQUENTIAL as the
	 * default, and the playlist or service only when preferences are unavailable.
	 */
	private Playlist.ShuffleMode getShuffleMode()
		{
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences settings = getSharedPreferences("com.example.laguemosijiwaku.bonek.AudioActivity",
		        Context.MODE_PRIVATE);
		
		if (settings != null)
			{
			String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
			}
		
		if (shuffleMode == null)
			{
			// Get the local copy
			if (playlist != null)
				{
				shuffleMode = playlist.shuffleMode;
				}
			else if (audioService != null)
				{
				shuffleMode = audioService.getShuffleMode();
				}
			else
				{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		
		return shuffleMode;
		}
	
	/**
	 * Saves the first fully visible row, using 0 when there is none (for example an empty list),
	 * together with the player state and current track. Nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaybackState()
		{
		// Save the visible item at the top of our list
		if (layoutManager != null)
			{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (listIndex == RecyclerView.NO_POSITION)
				{
				listIndex = 0;
				}
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			
			if (settings != null)
				{
				SharedPreferences.Editor editor = settings.edit();
				
				if (editor != null)
					{
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null)
						{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						}
					
					editor.commit();
					}
				}
			}
		}
	
	/**
	 * Despite its name, this is true whenever the service holds the same playlist as this screen,
	 * whether it is playing, paused or stopped. A true result also guarantees audioService is
	 * non-null.
	 */
	private boolean isCurrentPlaylistPlaying()
		{
		boolean result = false;
		
		if (audioService != null && playlist != null)
			{
			result = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		
		return result;
		}
	
	/**
	 * Below API 23 the write-settings permission is granted at install, so this returns true.
	 */
	private boolean canWriteSettings()
		{
		boolean canWrite = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			canWrite = Settings.System.canWrite(this);
			}
		
		return canWrite;
		}
	
	/**
	 * Defaults to true and becomes false only when the telephony service reports phone type NONE;
	 * a missing manager leaves it true.
	 */
	private boolean hasPhoneService()
		{
		boolean result = true;
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		if (telephonyManager != null)
			{
			int phoneType = telephonyManager.getPhoneType();
			
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				{
				result = false;
				}
			}
		
		return result;
		}
	
	/**
	 * Swaps the refresh item for a progress view. If the menu has not been built yet, it records
	 * the request, and onCreateOptionsMenu applies it later.
	 */
	private void showRefreshAction()
		{
		if (refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
			}
		else
			{
			refreshPending = true;
			}
		}
	
	/**
	 * Clears the pending flag in every case, so a request made before the menu existed is dropped
	 * as well.
	 */
	private void hideRefreshAction()
		{
		if (refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
			}
		
		refreshPending = false;
		}
	
	/**
	 * Looks the seek bar up again on every call, since onStop drops the reference. The bar is
	 * enabled only while the service holds this screen's playlist. Once the service is prepared,
	 * the bar's maximum, progress, times and title are taken from it, and the polling chain is
	 * started if it is playing.
	 */
	private void updateSeekBar()
		{
		seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null)
			{
			if (audioService != null && isCurrentPlaylistPlaying())
				{
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared())
					{
					seekBar.setMax(audioService.getDuration());
					
					if (titleView == null)
						{
						setTitleText(audioService.getNowPlayingText());
						}
					
					final int position = audioService.getPosition();
					
					if (position != -1)
						{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
						}
					else
						{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						}
					
					// A duration of -1 shows 0:00 as the total time.
					int totalTime = audioService.getDuration();
					
					if (totalTime != -1)
						{
						setTotalTimeText(TimeFormatter.format(totalTime));
						}
					else
						{
						setTotalTimeText("0:00");
						}
					
					if (audioService.isPlaying())
						{
						seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				else
					{
					seekBar.setProgress(0);
					}
				
				// A drag by the user moves playback only when this screen's playlist is in the
				// service, but the time text follows the thumb either way. Progress changes made
				// in code are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
						{
						if (fromUser)
							{
							if (audioService != null)
								{
								// Only set position in the player if we're playing the current playlist
								if (isCurrentPlaylistPlaying())
									{
									audioService.seekTo(progress);
									}
								
								// Update time
								setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						}
					
					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar)
						{
						}
					
					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar)
						{
						}
					});
				
				updatePlayPauseButtons(audioService.isPlaying());
				}
			else
				{
				seekBar.setEnabled(false);
				}
			}
		}
	
	/**
	 * The manager saves whatever playlist was published to it, so setCurrentPlaylist must run
	 * before startService.
	 */
	private void savePlaylistFile()
		{
		// Tell the playlist manager to save the playlist
		final Intent intent = new Intent("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.action.SAVE", null,
		        this, Audio166889_PlaylistManager.class);
		intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", "Audio166889_playlist.json");
		Audio166889_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}
	
	// Give the AudioService the playlist, keeping the service's current track where possible
	private void syncServicePlaylist(final Playlist newPlaylist)
		{
		// Nothing is done while unbound or when the new playlist is null. If the service has a
		// different playlist, it returns early and the service keeps its own playlist.
		if (audioService != null && newPlaylist != null)
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
				{
				Playlist.verify();
				
				if (!servicePlaylist.isIdenticalTo(playlist))
					{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						{
						return;
						}
					
					// Keeps the service's current index only if that slot still holds the item the
					// service is playing. Otherwise the playing item is looked up in the new
					// playlist, first as an item and then by URI. For example, a track playing at
					// index 3 that moves to index 5 in the new list makes 5 current.
					int currentTrack = servicePlaylist.getCurrentIndex();
					
					if (currentTrack == -1
					        || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
						{
						// Look up the service's current item in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null)
							{
							currentTrack = newPlaylist.indexOf(currentItem);
							
							if (currentTrack == -1)
								{
								currentTrack = newPlaylist.indexOf(currentItem.uri);
								}
							}
						else
							{
							currentTrack = -1;
							}
						}
					
					if (newPlaylist.isValidIndex(currentTrack))
						{
						newPlaylist.setCurrentIndex(currentTrack);
						}
					}
				
				// The player state is copied so the new playlist reflects what the service is
				// actually doing.
				newPlaylist.playerState = audioService.getState();
				}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
			}
		}
	
	@Override
	public final void onItemClick(final int trackPosition)
		{
		// Negative positions, which the adapter may report for rows without a position, are
		// ignored.
		if (trackPosition >= 0)
			{
			playTrack(trackPosition);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			}
		}
	
	/**
	 * Each entry's item id is the track position and its group id is the action, which
	 * onContextItemSelected decodes. Track info is offered only when the item exists, and the
	 * ringtone entry only on devices with a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int trackPosition)
		{
		if (playlist != null && playlist.isValidIndex(trackPosition))
			{
			AudioItem item = playlist.getItem(trackPosition);
			
			if (item != null)
				{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, trackPosition, 0, R.string.audio_context_menu_track_info);
				}
			else
				{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
			
			if (ringtoneMenuEnabled)
				{
				if (hasPhoneService())
					{
					menu.add(MENU_GROUP_RINGTONE, trackPosition, 0, R.string.audio_context_menu_ringtone);
					}
				}
			
			if (notificationMenuEnabled)
				{
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackPosition, 0, R.string.audio_context_menu_notification_sound);
				}
			
			if (alarmMenuEnabled)
				{
				menu.add(MENU_GROUP_ALARM_SOUND, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
				}
			
			if (shareMenuEnabled)
				{
				menu.add(MENU_GROUP_SHARE, trackPosition, 0, R.string.audio_context_menu_share);
				}
			}
		}
	
	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Audio166889_activity_title);
		}
	
	@Override
	protected String getActivityTypeForAnalytics()
		{
		return "Audio";
		}
	
	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return false;
		}
	
	/**
	 * Parent screen class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
		{
		return getResources().getStringArray(R.array.activity_000_classes);
		}
	
	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}
	
	@Override
	protected boolean isParentReachable()
		{
		return activityHelper.isParentReachable(this, "material");
		}
	
	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}
	
	/**
	 * Request code 50 returns from the write-settings screen. If the permission is still missing,
	 * the pending request is dropped; otherwise the flow moves on to the storage permission step
	 * with the stored kind and track. super always runs afterwards.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
		{
		switch (requestCode)
			{
			case 50: // Write Settings
				{
				// Determine if the user has given our app such permission now
				if (!canWriteSettings())
					{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					}
				else
					{
					// We have write settings permission, but we may also need storage permission
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						{
						setSoundWithStoragePermission(pendingRequestCode, pendingTrackIndex);
						}
					}
				
				break;
				}
			
			default:
				{
				break;
				}
			}
		
		super.onActivityResult(requestCode, resultCode, data);
		}
	
	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}
	
	/**
	 * Play sends the current index, or 0 without a playlist, in a play intent after giving the
	 * service this screen's playlist. Prev and next go through the service only when it holds this
	 * playlist; otherwise they just move the local current index and redraw the list without
	 * playing. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(final View view)
		{
		if (view != null)
			{
			final int viewId = view.getId();
			
			if (viewId == R.id.play)
				{
				if (audioService != null)
					{
					// Put the current playlist into the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					// Tell the service to start playing
					final Intent intent = new Intent(
					        audioService.getPlayAction(),
					        null,
					        this, audioService.getClass());
					
					int currentIndex = 0;
					
					if (playlist != null)
						{
						// Keep the current track position
						currentIndex = playlist.getCurrentIndex();
						}
					
					intent.putExtra("com.example.laguemosijiwaku.bonek.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					}
				}
			else if (viewId == R.id.pause)
				{
				if (audioService != null)
					{
					// Tell the service to pause playing
					startService(new Intent(audioService.getPauseAction(), null, this,
					        audioService.getClass()));
					}
				}
			else if (viewId == R.id.stop)
				{
				if (audioService != null)
					{
					// Tell the service to stop playing
					startService(new Intent(audioService.getStopAction(), null, this,
					        audioService.getClass()));
					}
				}
			else if (viewId == R.id.prev)
				{
				// isCurrentPlaylistPlaying being true implies audioService is non-null, so the
				// calls below do not need a null check.
				if (isCurrentPlaylistPlaying())
					{
					// Tell the service to go to the previous track
					startService(new Intent(audioService.getRewindAction(), null, this,
					        audioService.getClass()));
					}
				else
					{
					// Go to the previous track in our playlist
					if (playlist != null)
						{
						playlist.previous();
						
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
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
				}
			else if (viewId == R.id.next)
				{
				if (isCurrentPlaylistPlaying())
					{
					// Tell the service to go to the next track
					startService(new Intent(audioService.getSkipAction(), null, this,
					        audioService.getClass()));
					}
				else
					{
					// Go to the next track in our playlist
					if (playlist != null)
						{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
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
				}
			else if (viewId == R.id.indicator_shuffle)
				{
				// Shuffle toggles between the two modes, reading the stored value rather than the
				// playlist's field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
				else
					{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
			else if (viewId == R.id.indicator_repeat)
				{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode)
					{
					case OFF:
						{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						}
					
					case ONE_TRACK:
						{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						}
					
					case ALL_TRACKS:
						{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
						}
						
					default:
						{
						break;
						}
					}
				}
			}
		}
	
	/**
	 * The menu item id carries the track position (set by menu.add in onCreateContextMenu),
	 * and the group id selects the action. A position of -1 goes straight to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
		{
		boolean result = false;
		final int position = item.getItemId();
		
		if (position != -1)
			{
			final int group = item.getGroupId();
			
			switch (group)
				{
				// Each sound group checks write-settings permission first and storage permission
				// second. The result is true even when the entry is disabled, so the event still
				// counts as handled.
				case MENU_GROUP_NOTIFICATION_SOUND:
					{
					if (notificationMenuEnabled)
						{
						// Determine if we have write settings permission
						if (canWriteSettings())
							{
							setSoundWithStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, position);
							}
						else
							{
							setSoundWithSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
							}
						}
					
					result = true;
					break;
					}
				
				case MENU_GROUP_ALARM_SOUND:
					{
					if (alarmMenuEnabled)
						{
						// Determine if we have write settings permission
						if (canWriteSettings())
							{
							setSoundWithStoragePermission(MENU_GROUP_ALARM_SOUND, position);
							}
						else
							{
							setSoundWithSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
							}
						}
					
					result = true;
					break;
					}
				
				case MENU_GROUP_RINGTONE:
					{
					if (ringtoneMenuEnabled)
						{
						// Determine if we have write settings permission
						if (canWriteSettings())
							{
							setSoundWithStoragePermission(MENU_GROUP_RINGTONE, position);
							}
						else
							{
							setSoundWithSettingsPermission(MENU_GROUP_RINGTONE, position);
							}
						}
					
					result = true;
					break;
					}
				
				// Builds plain-text share content from the chosen row and hands it to the system
				// chooser via ACTION_SEND. Nothing starts when the playlist or item is missing.
				case MENU_GROUP_SHARE:
					{
					if (shareMenuEnabled)
						{
						// Share this track
						Intent intent = null;
						AudioItem selectedItem = null;
						
						if (playlist != null)
							{
							selectedItem = playlist.getItem(position);
							
							if (selectedItem != null)
								{
								String nowPlayingText = buildNowPlayingText(selectedItem);
								
								if (nowPlayingText.length() == 0)
									{
									nowPlayingText = getString(R.string.listening_to,
									        AppInfoHelper.getAppName(this, themeColor));
									}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
						
						if (intent != null)
							{
							startActivity(intent);
							}
						}
					
					result = true;
					break;
					}
				
				// Only records the item and shows the progress dialog; onPrepareDialog for that
				// dialog starts the actual fetch.
				case MENU_GROUP_TRACK_INFO:
					{
					if (playlist != null)
						{
						AudioItem trackItem = playlist.getItem(position);
						
						if (trackItem != null)
							{
							trackItem.type.isLiveStream();
							pendingTrackItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					
					result = true;
					break;
					}
				
				// Download-and-play runs only for cacheable items that are not live streams. It
				// uses the bound cache service when there is one, otherwise it sends a DOWNLOAD
				// intent with AUTOPLAY set to true.
				case 11:
					{
					// Download and play
					if (playlist != null)
						{
						AudioItem trackItem = playlist.getItem(position);
						
						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
							{
							if (cacheService != null)
								{
								cacheService.startDownload(trackItem.uri, false, true);
								}
							else
								{
								final Intent intent = new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DOWNLOAD",
								        null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", true);
								startService(intent);
								}
							
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							}
						}
					
					result = true;
					break;
					}
				
				// Same as group 11, but with autoplay off in both the direct call and the intent.
				case 12:
					{
					// Download only
					if (playlist != null)
						{
						AudioItem trackItem = playlist.getItem(position);
						
						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
							{
							if (cacheService != null)
								{
								cacheService.startDownload(trackItem.uri, false, false);
								}
							else
								{
								final Intent intent = new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DOWNLOAD",
								        null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.example.laguemosijiwaku.bonek.extra.AUTOPLAY", false);
								startService(intent);
								}
							}
						}
					
					result = true;
					break;
					}
				
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					{
					if (playlist != null && cacheService != null)
						{
						AudioItem trackItem = playlist.getItem(position);
						
						if (trackItem != null)
							{
							cacheService.cancelDownload(trackItem.uri);
							}
						}
					
					result = true;
					break;
					}
				
				case 14:
				case 15:
					{
					// Set the new selected track position and play it
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					
					result = true;
					break;
					}
				
				// Pause and stop act only when the chosen row is the current track of the playlist
				// held by the service; otherwise the entry is consumed without effect.
				case 16:
					{
					// Pause, only if this is the current track of the playing playlist
					if (audioService != null && playlist != null
					        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						startService(new Intent(audioService.getPauseAction(), null, this,
						        audioService.getClass()));
						}
					
					result = true;
					break;
					}
				
				case 17:
					{
					// Stop, only if this is the current track of the playing playlist
					if (audioService != null && playlist != null
					        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						startService(new Intent(audioService.getStopAction(), null,
						        this, audioService.getClass()));
						}
					
					result = true;
					break;
					}
				
				// For the current track of the service's playlist, playback seeks to 0 and any
				// stored progress is reset. For other rows, only the stored progress is reset,
				// which needs the cache service. The list is redrawn only if something changed.
				case 18:
					{
					// Restart the track from the beginning
					if (audioService != null && playlist != null)
						{
						boolean changed = false;
						
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if (cacheService != null)
								{
								cacheService.setItemProgress(playlist.getUri(position), 0);
								}
							
							changed = true;
							}
						else if (cacheService != null)
							{
							cacheService.setItemProgress(playlist.getUri(position), 0);
							
							changed = true;
							}
						
						if (changed)
							{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
							if (adapter != null)
								{
								adapter.notifyDataSetChanged();
								}
							}
						}
					
					result = true;
					break;
					}
				
				case 19:
					{
					// Delete the cached file
					if (playlist != null)
						{
						AudioItem trackItem = playlist.getItem(position);
						
						if (trackItem != null)
							{
							if (cacheService != null)
								{
								cacheService.deleteItem(trackItem.uri);
								}
							else
								{
								final Intent intent = new Intent("com.example.laguemosijiwaku.bonek.AudioCache.action.DELETE",
								        null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.laguemosijiwaku.bonek.extra.FROM_URI", trackItem.uri);
								startService(intent);
								}
							}
						}
					
					result = true;
					break;
					}
				
				// Unknown groups, and positions of -1 in the outer branch, go to the base class.
				default:
					{
					result = super.onContextItemSelected(item);
					break;
					}
				}
			}
		else
			{
			result = super.onContextItemSelected(item);
			}
		
		return result;
		}
	
	/**
	 * Order matters here. The controls are inflated and wired up, the RecyclerView is set up,
	 * saved state is restored, and only then is the playlist source chosen, because that choice
	 * reads the restored track info flags. Theme colors are applied last, once all controls exist.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio166889_activity_title);
		
		final ViewStub stub = findViewById(R.id.music_controls);
		
		if (stub != null)
			{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of replacing it with the stub's.
			stub.setInflatedId(View.NO_ID);
			
			final View inflatedView = stub.inflate();
			
			if (inflatedView == null)
				{
				stub.setVisibility(View.GONE);
				}
			}
		
		if (imageButtonPlay == null)
			{
			imageButtonPlay = findViewById(R.id.play);
			}
		
		if (imageButtonPlay != null)
			{
			imageButtonPlay.setOnClickListener(this);
			}
		
		if (imageButtonPause == null)
			{
			imageButtonPause = findViewById(R.id.pause);
			}
		
		if (imageButtonPause != null)
			{
			imageButtonPause.setOnClickListener(this);
			}
		
		final ImageButton imageButtonPrev = findViewById(R.id.prev);
		
		if (imageButtonPrev != null)
			{
			imageButtonPrev.setOnClickListener(this);
			}
		
		final ImageButton imageButtonNext = findViewById(R.id.next);
		
		if (imageButtonNext != null)
			{
			imageButtonNext.setOnClickListener(this);
			}
		
		final ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		
		if (indicatorShuffle != null)
			{
			indicatorShuffle.setOnClickListener(this);
			}
		
		final ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
		
		if (indicatorRepeat != null)
			{
			indicatorRepeat.setOnClickListener(this);
			}
		
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1)
			{
			themeColor = AppInfoHelper.getThemeColor(this);
			}
		
		// Restore state from saved instance
		boolean gettingTrackInfo = false;
		
		// A restored pending item, or a dialog that was already showing, marks the track info flow
		// as active. That keeps the playlist from being expired while the flow is active.
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastErrorHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			
			// A saved track item means we were getting track info
			if (pendingTrackItem != null)
				{
				gettingTrackInfo = true;
				}
			else
				{
				gettingTrackInfo = showingTrackInfo;
				}
			
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			
			if (statusText != null)
				{
				setTitleText(statusText);
				}
			
			refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
			}
		
		pendingPlay = false;
		
		// If the manager is already loading, the screen waits for its broadcast instead of
		// starting a second load.
		if (!Audio166889_PlaylistManager.isLoading(this))
			{
			// Load or expand the playlist
			playlistExpandable = Playlist.isExpandable(this,
			        R.array.Audio166889_track_types,
			        R.array.Audio166889_track_files);
			
			if (playlistExpandable)
				{
				needRefreshAction = true;
				long maxAge = 0;
				
				if (showingTrackInfo || gettingTrackInfo)
					{
					// Don't expire the playlist while a track info dialog is involved
					maxAge = 0;
					}
				else
					{
					// Refresh the playlist if it is more than 24 hours old
					maxAge = 24 * 60 * 60 * 1000;
					}
				
				loadPlaylistIfStale(maxAge);
				}
			else
				{
				// The track list is static (embedded in resource arrays)
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio166889/playlist_639806_417767_166889";
				expander = expander.addTracks(this,
				        R.array.Audio166889_track_files,
				        R.array.Audio166889_track_titles,
				        R.array.Audio166889_track_descriptions,
				        R.array.Audio166889_track_types);
				expander.autoPlayMode = Playlist.AutoPlayMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				
				playlist = expander.build();
				
				// Put the list into the adapter and display it in the list view
				updatePlaylistAdapter();
				}
			}
		else
			{
			// Only on a fresh start is expandability computed here; after recreation, the value
			// restored from the bundle is kept.
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.isExpandable(this,
				        R.array.Audio166889_track_types,
				        R.array.Audio166889_track_files);
				needRefreshAction = playlistExpandable;
				}
			
			// Shows the spinner again if an expansion from before recreation is still running.
			if (Audio166889_PlaylistManager.isExpanding(this))
				{
				showRefreshAction();
				}
			}
		
		// Let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Create ad
		final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		
		// Keep track of what orientation we have
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		if (display != null)
			{
			lastRotation = display.getRotation();
			}
		
		applyThemeColors(-1);
		}
	
	/**
	 * Managed dialogs. The progress dialog's cancel stops the fetch and removes the dialog so it
	 * is not recreated on rotation. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog, and both OK and cancel clear showingTrackInfo, which is the flag the bundle
	 * saves.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
		{
		Dialog dialog = null;
		
		switch (id)
			{
			case DIALOG_GETTING_TRACK_INFO:
				{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					public final void onCancel(final DialogInterface dialog)
						{
						if (trackInfoTask != null)
							{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							
							// Prevent the dialog from reappearing on rotate
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				
				dialog = progressDialog;
				break;
				}
			
			case DIALOG_TRACK_INFO:
				{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
					public final void onClick(final DialogInterface dialog, final int whichButton)
						{
						showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					public final void onCancel(final DialogInterface dialog)
						{
						showingTrackInfo = false;
						}
					}).create();
				break;
				}
			
			default:
				{
				dialog = super.onCreateDialog(id);
				break;
				}
			}
		
		return dialog;
		}
	
	/**
	 * The share item is forced into the action bar when enabled and removed otherwise. The refresh
	 * item is kept only for expandable playlists, and a spinner requested before the menu existed
	 * is applied now that the item is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
		{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Make the share button appear right in action bar if enabled
		if (shareOptionEnabled)
			{
			final MenuItem share = menu.findItem(R.id.share);
			
			if (share != null)
				{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (share != null)
					{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			{
			// Remove the share option from the menu
			menu.removeItem(R.id.share);
			}
		
		if (needRefreshAction)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshPending)
				{
				showRefreshAction();
				}
			}
		else
			{
			refreshMenuItem = null;
			
			// Remove the refresh option from the menu
			menu.removeItem(R.id.refresh);
			}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
		}
	
	/**
	 * Cancels any fetch and drops the service reference; the binding itself was already released
	 * in onStop.
	 */
	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		
		if (trackInfoTask != null)
			{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
			}
		
		pendingTrackItem = null;
		audioService = null;
		}
	
	/**
	 * The repeat items act only when there is a playlist. Share prefers the service's now-playing
	 * text while it is prepared (skipping the no-track string) and appends a shareable URI;
	 * otherwise it uses the playlist's current item, and falls back to the app name. The shuffle
	 * items leave result false, so super also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
		{
		final int itemId = item.getItemId();
		boolean result = false;
		
		switch (itemId)
			{
			case R.id.repeat_mode_all:
				{
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
					}
				
				break;
				}
			
			case R.id.repeat_mode_off:
				{
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
					}
				
				break;
				}
			
			case R.id.repeat_mode_single:
				{
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
					}
				
				break;
				}
			
			case R.id.stop:
				{
				if (audioService != null)
					{
					// Tell the service to stop playing
					startService(new Intent(audioService.getStopAction(), null, this,
					        audioService.getClass()));
					}
				
				result = true;
				break;
				}
			
			case R.id.share:
				{
				String nowPlayingText = "";
				
				if (audioService != null && audioService.isPrepared())
					{
					String trackTitle = audioService.getNowPlayingText();
					
					if (trackTitle != null && trackTitle.length() > 0
					        && !trackTitle.equals(getString(R.string.no_track)))
						{
						nowPlayingText = getString(R.string.listening_to, trackTitle);
						}
					
					final AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.hasShareableUrl())
						{
						if (nowPlayingText.length() > 0)
							{
							nowPlayingText += " ";
							}
						
						nowPlayingText += currentItem.uri;
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(currentItem);
					}
				
				if (nowPlayingText.length() == 0)
					{
					nowPlayingText = getString(R.string.listening_to, AppInfoHelper.getAppName(this, themeColor));
					}
				
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				
				result = true;
				break;
				}
			
			case R.id.shuffle_mode_off:
				{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				}
			
			case R.id.shuffle_mode_on:
				{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				}
			
			case R.id.refresh:
				{
				// The scroll position is saved before expanding, so updatePlaylistAdapter can
				// restore it when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				
				result = true;
				break;
				}
			
			case R.id.goto_current_track:
				{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				result = true;
				break;
				}
			}
		
		if (!result)
			{
			// Give the parent a chance to do something with this
			result = super.onOptionsItemSelected(item);
			}
		
		return result;
		}
	
	/**
	 * Saves the list position and player state every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
		{
		super.onPause();
		savePlaybackState();
		configRetained = false;
		}
	
	/**
	 * Runs on every showDialog. For the info dialog it copies the fields into the views and hides
	 * each row whose value is null or empty. For the progress dialog it starts the fetch that
	 * matches the track kind, and every path ends in showTrackInfoDialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
			{
			// Only has content if pending
			if (showingTrackInfo && trackInfoView != null)
				{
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
				
				// If we don't have an artist, hide the fields for it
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
				
				// If we don't have an album, hide the fields for it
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
				
				// If we don't have a year, hide the fields for it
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
				
				// If we don't have shoutcast info, hide the fields for it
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
				
				// If we don't have a description, hide the fields for it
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
						
						/**
						 * Restore the scrollview's location (allowing time for layout to complete)
						 */
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null)
							{
							// The scroll is restored in a posted runnable so it runs after layout
							// has measured the description; scrolling before layout would have
							// nothing to scroll.
							scrollView.post(new Runnable()
								{
								public final void run()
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
		else if (id == DIALOG_GETTING_TRACK_INFO)
			{
			final AudioItem item = pendingTrackItem;
			
			if (item != null)
				{
				// A live stream is fetched only if it is not the stream that last failed. A repeat
				// request shows the dialog at once with the empty result, which leaves only the
				// title and description.
				if (item.type.isLiveStream())
					{
					if (isNewErrorHtml(item.uri))
						{
						pendingTrackItem = item;
						
						// Fetch the stream metadata in the background
						final MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoTask.TaskListener()
							{
							@Override
							public final void onFinished(final AudioResult result)
								{
								showTrackInfoDialog(item, result);
								}
							});
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
						}
					else
						{
						// Just show the required information
						showTrackInfoDialog(item, AudioResult.empty());
						}
					}
				else
					{
					pendingTrackItem = item;
					final TrackInfoTask.TaskListener taskListener = new TrackInfoTask.TaskListener()
						{
						@Override
						public final void onFinished(final AudioResult result)
							{
							showTrackInfoDialog(item, result);
							}
						};
					
					// Asset tracks are opened from the app's assets; a folder prefixes the name,
					// so folder music and file a.mp3 open music/a.mp3. An open failure clears the
					// task and still shows the dialog with the empty result.
					if (item.isAsset())
						{
						/**
						 * Track is in the application's asset directory
						 */
						final AssetInfoTask assetTask = new AssetInfoTask(taskListener);
						trackInfoTask = assetTask;
						
						try
							{
							// Get the track filename we need to load
							String fileName = item.uri;
							final String folder = playlist.folder;

							// Fix up the filename with a subdirectory if there is one
							if (folder != null && !"".equals(folder))
								{
								fileName = folder + "/" + fileName;
								}
							
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
							}
						catch (IOException ioex)
							{
							ioex.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackItem = null;
							
							// Notify the user through the main thread
							if (handler != null)
								{
								handler.post(new Runnable()
									{
									public final void run()
										{
										// We couldn't load the asset file, so show a dialog with just the
										// title and description
										showTrackInfoDialog(item, AudioResult.empty());
										}
									});
								}
							}
						}
					else
						{
						/**
						 * Track is a file on the web
						 */
						final FallbackTrackInfoTask streamTask = new FallbackTrackInfoTask(taskListener);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
						}
					}
				}
			else
				{
				// Just don't show the dialog anymore
				if (handler != null)
					{
					handler.post(new Runnable()
						{
						public final void run()
							{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			}
		}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
	 * reflects preferences rather than the playlist object.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
		{
		// Shuffle sub-menu
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		
		if (submenuItem != null)
			{
			SubMenu submenu = submenuItem.getSubMenu();
			
			if (submenu != null)
				{
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				MenuItem activeItem = null;
				
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
					activeItem = submenu.findItem(R.id.shuffle_mode_off);
					}
				else
					{
					activeItem = submenu.findItem(R.id.shuffle_mode_on);
					}
				
				if (activeItem != null)
					{
					activeItem.setChecked(true);
					}
				}
			}
		
		// Repeat sub-menu
		submenuItem = menu.findItem(R.id.repeat_mode);
		
		if (submenuItem != null)
			{
			SubMenu submenu = submenuItem.getSubMenu();
			
			if (submenu != null)
				{
				MenuItem activeItem = null;
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode)
					{
					case OFF:
						{
						activeItem = submenu.findItem(R.id.repeat_mode_off);
						break;
						}
					
					case ONE_TRACK:
						{
						activeItem = submenu.findItem(R.id.repeat_mode_single);
						break;
						}
					
					case ALL_TRACKS:
						{
						activeItem = submenu.findItem(R.id.repeat_mode_all);
						break;
						}
						
					default:
						{
						activeItem = submenu.findItem(R.id.repeat_mode_off);
						break;
						}
					}
				
				if (activeItem != null)
					{
					activeItem.setChecked(true);
					}
				}
			}
		
		return super.onPrepareOptionsMenu(menu);
		}
	
	/**
	 * Request codes are the sound group constants sent by setSoundWithStoragePermission. An empty
	 * result array (a cancelled request) or a denial sets nothing. The pending fields are cleared
	 * after every result, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
	        final int[] grantResults)
		{
		switch (requestCode)
			{
			case MENU_GROUP_RINGTONE:
				{
				// If the request was cancelled, the result array is empty
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        	{
		        	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		        	}
				
				break;
				}
			
			case MENU_GROUP_NOTIFICATION_SOUND:
				{
				// If the request was cancelled, the result array is empty
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        	{
		        	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        	}
				
				break;
				}
			
			case MENU_GROUP_ALARM_SOUND:
				{
				// If the request was cancelled, the result array is empty
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        	{
		        	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		        	}
				
				break;
				}
			
			default:
				{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
				}
			}
		
		// Clear the pending request
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    	}
	
	/**
	 * For expandable playlists, the manager's stored status decides what happens on return:
	 * EXPANDED triggers a new expansion, and SAVED reloads the file if it is more than a day old.
	 */
	@Override
	protected void onRestart()
		{
		super.onRestart();
		
		if (playlistExpandable)
			{
			AdHelper.reset();
			PlaylistStatus status = Audio166889_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				}
			else if (status == PlaylistStatus.SAVED)
				{
				loadPlaylistIfStale(24 * 60 * 60 * 1000);
				}
			}
		}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}
	
	@Override
	protected void onResume()
		{
		super.onResume();
		}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
		}
	
	/**
	 * The scroll offset is taken from the live view only while the info dialog is showing. When
	 * the key is absent, onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
		{
		super.onSaveInstanceState(outState);
		
		// The track item for the track info dialog, if we were fetching track info
		if (pendingTrackItem != null)
			{
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
			}
		
		outState.putString(KEY_LAST_BAD_7_HTML, lastErrorHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
			{
			// Save scrollview location, if any
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
				{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
		}
	
	/**
	 * Binds once per start; the serviceStarted flag stops a second bind while the first is
	 * pending. Each receiver is registered only if its field is null, and onStop nulls the fields,
	 * so each start registers a fresh set. audioService keeps its reference across stops, so
	 * updateSeekBar may refresh from the previous service before the new bind completes.
	 */
	@Override
	protected void onStart()
		{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceStarted)
			{
			serviceStarted = true;
			
			// Bind to the service
			final Intent intent = new Intent("com.example.laguemosijiwaku.bonek.audio.action.START", null,
			        this, AudioService.class);
			intent.putExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		
		// BroadcastReceiver [AudioService]
		if (audioServiceReceiver == null)
			{
			final IntentFilter filter = new IntentFilter("com.example.laguemosijiwaku.bonek.broadcast.STATE_CHANGED");
			filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.laguemosijiwaku.bonek.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				{
				registerReceiver(audioServiceReceiver, filter);
				}
			}
		
		// BroadcastReceiver [SetRingtoneReceiver]
		if (ringtoneReceiver == null)
			{
			final IntentFilter filter = new IntentFilter("com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.laguemosijiwaku.bonek.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				{
				registerReceiver(ringtoneReceiver, filter);
				}
			}
		
		// BroadcastReceiver [PlaylistManager]
		if (playlistReceiver == null)
			{
			final IntentFilter filter = new IntentFilter(
			        "com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				{
				registerReceiver(playlistReceiver, filter);
				}
			}
		
		updateSeekBar();
		}
	
	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache check,
	 * unbinds, and unregisters all three receivers. It also stops the blink with the time left
	 * visible and drops the view references that updateSeekBar and setTitleText look up again.
	 * Hiding the spinner here also clears any pending request for it.
	 */
	@Override
	protected void onStop()
		{
		super.onStop();
		
		// Tell the playlist manager to save the playlist
		if (playlistExpandable)
			{
			if (!Audio166889_PlaylistManager.isSaving(this))
				{
				savePlaylistFile();
				}
			}
		
		if (cacheCheckTask != null)
			{
			// Stop the background thread at the next opportunity
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
			}
		
		// Unbind from the services
		if (serviceBound || serviceStarted)
			{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
			}
		
		// Unregister broadcast receivers
		if (audioServiceReceiver != null)
			{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}
		
		if (ringtoneReceiver != null)
			{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}
		
		if (playlistReceiver != null)
			{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			}

		// Stop the time blinking; onServiceConnected starts it again for a paused service
		if (blinkTimer != null && currentTimeView != null)
			{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			}
		
		// Invalidate references to Views
		titleView = null;
		seekBar = null;
		
		hideRefreshAction();
		}
	
	/**
	 * A vibrant color of -1 means no swatch, so the control bar keeps its background. The text
	 * color is passed on, where -1 again means the theme color is used.
	 */
	@Override
	protected void onToolbarSwatchReady(final int vibrantColor, final int textColor)
		{
		if (vibrantColor != -1)
			{
			toolbarColor = vibrantColor;
			LinearLayout mainFrame = findViewById(R.id.music_controls);
			
			if (mainFrame != null)
				{
				mainFrame.setBackgroundColor(toolbarColor);
				}
			}
		
		applyThemeColors(textColor);
		}
	
	@Override
	protected void onUserLeaveHint()
		{
		}
	
	/**
	 * Supplies the layout the base activity sets as its content.
	 */
	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}
	
	// Receiver for result broadcasts from the SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		// Constructor
		public SetRingtoneReceiver()
			{
			}
		
		/**
		 * Recognises both result actions of the ringtone service and takes no further action on
		 * either.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			String action = intent.getAction();
			
			if ("com.example.laguemosijiwaku.bonek.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				// Nothing to do
				}
			else if ("com.example.laguemosijiwaku.bonek.SetRingtoneService.ERROR".equals(action))
				{
				// Nothing to do
				}
			}
		}
	
	// Receiver for result broadcasts from the Playlist Manager
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		// Constructor
		public PlaylistManagerReceiver()
			{
			}
		
		/**
		 * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's playlist
		 * while keeping the stored modes, sync it into the service and redraw the list. NOT_LOADED
		 * falls through to an expansion. ERROR_EXPANDING stops the spinner.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			String action = intent.getAction();
			
			if ("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// Computed before the playlist field is replaced, so it compares the service with
				// the playlist this screen had before the load; a service with no playlist counts
				// as the same.
				final boolean serviceSame = audioService != null && (audioService.getPlaylist() == null ||
				        audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Save any current playlist configuration settings to apply to the one we're loading
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				final Playlist loadedPlaylist = Audio166889_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
					{
					// Save the valid list
					playlist = loadedPlaylist;
					
					// Restore the repeat mode and shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					updatePlaylistAdapter();
					
					// Make sure the playlist controls reflect the correct state
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Save the playlist
					savePlaylistFile();
					
					if (serviceSame)
						{
						// Make sure the service has the proper playlist, now that we loaded it
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}
					
					// Initialize the seek bar and current time text
					updateSeekBar();
					
					// Start the blinker if we're paused
					if (audioService != null && isCurrentPlaylistPlaying())
						{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
							if (blinkTimer != null)
								{
								blinkTimer.start();
								}
							}
						}
					}
				}
			else if ("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			        .equals(action))
				{
				// No saved playlist, so expand it
				expandPlaylist();
				}
			else if ("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			        .equals(action))
				{
				// We have the playlist loaded and ready to go
				final boolean serviceSame = audioService != null && (audioService.getPlaylist() == null ||
				        audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Save any current playlist configuration settings to apply to the one we're loading
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				final Playlist loadedPlaylist = Audio166889_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
					{
					// Save the valid list
					playlist = loadedPlaylist;
					
					// Set repeat mode and shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					updatePlaylistAdapter();
					
					// Make sure the playlist controls reflect the correct state
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// No save here, since expandPlaylist asked the manager to save after
					// expanding.
					if (serviceSame)
						{
						// Make sure the service has the proper playlist, now that we loaded it
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}
					
					hideRefreshAction();
					}
				else
					{
					hideRefreshAction();
					}
				}
			else if ("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.PLAYLIST_SAVED"
			        .equals(action))
				{
				// Nothing to do
				}
			else if ("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.ERROR".equals(action))
				{
				String statusString = intent.getStringExtra(
				        "com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS");
				
				if (statusString != null)
					{
					// valueOf requires the extra to name a PlaylistStatus constant; only an
					// expansion error changes anything on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status)
						{
						case ERROR_EXPANDING:
							{
							// Stop the progress indicator
							hideRefreshAction();
							break;
							}
						
						default:
							{
							break;
							}
						}
					}
				}
			}
		}
	
	// Receiver for result broadcasts from the AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		// Constructor
		public AudioCacheServiceReceiver()
			{
			}
		
		/**
		 * Takes no action on any cache broadcast.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			// Nothing to do
			}
		}
	
	/**
	 * Main service event receiver
	 *
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		// Constructor
		public AudioServiceReceiver()
			{
			}
		
		/**
		 * Broadcasts are acted on only while the service holds this screen's playlist, so events
		 * from another playlist leave this screen unchanged. A state change drives the title,
		 * buttons, seek bar and blinking, then redraws the list so rows can show their state.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			final String action = intent.getAction();
			
			// Only if the event belongs to our current playlist
			if (isCurrentPlaylistPlaying())
				{
				if ("com.example.laguemosijiwaku.bonek.broadcast.STATE_CHANGED".equals(action))
					{
					String stateString = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.STATE");
					intent.getIntExtra("com.example.laguemosijiwaku.bonek.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					switch (state)
						{
						// A new track resets the bar and time to zero and stops any blinking left
						// over from a pause.
						case Preparing:
							{
							if (audioService != null)
								{
								setTitleText(audioService.getNowPlayingText());
								}

							updatePlayPauseButtons(true);

							// Make the current time text visible and reset
							if (blinkTimer != null && currentTimeView != null)
								{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
								}

							if (seekBar != null)
								{
								seekBar.setProgress(0);
								}

							setCurrentTimeText("0:00");
							break;
							}

						case Stopped:
							{
							// Clear the seek bar since we're done with this track
							if (seekBar == null)
								{
								seekBar = findViewById(R.id.seekbar);
								}

							if (seekBar != null)
								{
								seekBar.setProgress(0);
								}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							// Make the current time text visible and reset
							if (blinkTimer != null && currentTimeView != null)
								{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
								}

							// Clear the title text
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								{
								setTitleText("");
								}

							break;
							}

						case Playing:
							{
							// updateSeekBar reads the new duration and starts the one-second
							// polling chain.
							updateSeekBar();
							updatePlayPauseButtons(true);

							// Make the current time text visible and reset
							if (blinkTimer != null && currentTimeView != null)
								{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
								}

							break;
							}

						case Paused:
							{
							updatePlayPauseButtons(false);

							if (blinkTimer != null)
								{
								blinkTimer.start();
								}

							break;
							}

						default:
							{
							break;
							}
						}

					// Refresh the track list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else if ("com.example.laguemosijiwaku.bonek.broadcast.POSITION_CHANGED".equals(action))
					{
					if (seekBar != null)
						{
						// A missing position extra reads as 0.
						int position = intent.getIntExtra("com.example.laguemosijiwaku.bonek.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String currentTimeString = TimeFormatter.format(position);
						setCurrentTimeText(currentTimeString);
						}
					}
				else if ("com.example.laguemosijiwaku.bonek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
					String nextNowPlayingText = intent.getStringExtra(
					        "com.example.laguemosijiwaku.bonek.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no-track string. With the service stopped, new text
					// is blanked unless the title already shows no-track, which keeps a stopped
					// screen from showing stale text.
					if (nextNowPlayingText == null || nextNowPlayingText.length() == 0)
						{
						nextNowPlayingText = getString(R.string.no_track);
						}
					else
						{
						// See if we are stopped
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
							{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								{
								nextNowPlayingText = "";
								}
							}
						}

					setTitleText(nextNowPlayingText);
					}
				else if ("com.example.laguemosijiwaku.bonek.broadcast.TRACK_CHANGED".equals(action))
					{
					// Nothing to do
					}
				else if ("com.example.laguemosijiwaku.bonek.broadcast.ERROR".equals(action))
					{
					String errorMessage = intent.getStringExtra("com.example.laguemosijiwaku.bonek.extra.ERROR_MESSAGE");

					if (errorMessage != null)
						{
						setTitleText(errorMessage);
						}
					}
				}
			}
		}
	
	/**
	 * Reconciles the cache records with the files on disk and with the service's playback, off the
	 * main thread, and returns whether any record changed. onPostExecute redraws the list only
	 * when something changed and the task was not cancelled. owner must be assigned before
	 * execute, since doInBackground reads its fields.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Object, Boolean>
		{
		Audio166889 owner;
		
		@Override
		protected final Boolean doInBackground(final Object... params)
			{
			boolean changed;
			
			if (owner.playlist != null && owner.cacheService != null)
				{
				final boolean caching = CacheSettings.isCachingEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (owner.audioService != null)
					{
					final boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When another playlist is playing, the empty item is compared against instead
					// of the service's current item, so no row is matched as the current track.
					AudioItem currentItem = (samePlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = owner.playlist.size();
					changed = false;
					
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
						{
						final AudioItem item = owner.playlist.getItem(i);
						
						if (item != null)
							{
							final String uriString = item.uri;
							final boolean currentTrack = item.isSameAs(currentItem);
							
							if (owner.cacheService.containsItem(uriString))
								{
								final CacheItem cacheItem = owner.cacheService.getItem(uriString);
								
								// The cache item says it's cached, but the file might have been deleted or moved
								if (cacheItem.cached && !(caching && owner.isCachedFile(uriString)))
									{
									owner.cacheService.setItemFlag(uriString, false);
									changed = true;
									}
								
								final CacheItem.CacheState cacheState = cacheItem.state;
								
								// Queued items start downloading only when auto-download is on and
								// the item is cacheable and not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
									{
									if (item.isCacheable() && !item.type.isLiveStream())
										{
										owner.cacheService.startDownload(item.uri, false, false);
										}
									}
								else if ((cacheState == CacheItem.CacheState.PLAYING
								        || cacheState == CacheItem.CacheState.STREAMING)
								        && (!samePlaylist || !currentTrack))
									{
									// The cache item says it's playing, but the service disagrees
									owner.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
									changed = true;
									}
								}
							
							// The current row's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// record unchanged.
							if (samePlaylist && currentTrack)
								{
								if (owner.audioService.isPlaying())
									{
									if (owner.audioService.isStreaming())
										{
										owner.cacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
										changed = true;
										}
									else
										{
										owner.cacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
										changed = true;
										}
									}
								else if (owner.audioService.isPaused())
									{
									owner.cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
									changed = true;
									}
								}
							}
						}
					}
				else
					{
					// Clear the cached flag for any items whose file doesn't actually exist
					final int trackCount = owner.playlist.size();
					changed = false;
					
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
						{
						final AudioItem item = owner.playlist.getItem(i);
						
						if (item != null)
							{
							final String uriString = item.uri;
							
							if (owner.cacheService.containsItem(uriString)
							        && owner.cacheService.getItem(uriString).cached
							        && !(caching && owner.isCachedFile(uriString)))
								{
								owner.cacheService.setItemFlag(uriString, false);
								changed = true;
								}
							}
						}
					}
				}
			else
				{
				changed = false;
				}
			
			return changed;
			}
		
		@Override
		protected final void onCancelled()
			{
			}
		
		@Override
		protected final void onPostExecute(final Boolean changed)
			{
			// Runs on the main thread, so the adapter can be notified here.
			if (!isCancelled() && changed && owner.recyclerView != null)
				{
				// Refresh the track list since the cache items have changed
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
