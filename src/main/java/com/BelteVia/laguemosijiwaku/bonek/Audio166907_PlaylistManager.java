package com.BelteVia.laguemosijiwaku.bonek;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass, which loads, expands or saves a playlist on a
 * handler thread and reports the outcome by broadcast.
 * 
 * For loading, the service must be started with the action {@link #ACTION_LOAD}, plus an
 * extra {@link #EXTRA_FILENAME} and an optional maximum age {@link #EXTRA_MAX_AGE_MILLISECS}.
 * Once loaded, {@link #ACTION_PLAYLIST_LOADED} is broadcast; if nothing could be loaded,
 * {@link #ACTION_PLAYLIST_NOT_LOADED} is broadcast with the status in {@link #EXTRA_STATUS}.
 * 
 * For expanding, the service must be started with the action {@link #ACTION_EXPAND},
 * plus the following extras:
 * 
 * * {@link #EXTRA_FILES_RES_ID}
 * * {@link #EXTRA_TITLES_RES_ID}
 * * {@link #EXTRA_DESCRIPTIONS_RES_ID}
 * * {@link #EXTRA_TRACK_TYPES_RES_ID}
 * 
 * Once expanded, {@link #ACTION_PLAYLIST_EXPANDED} is broadcast.
 * Errors and cancellations are broadcast with an error action carrying {@link #EXTRA_STATUS}.
 */
public class Audio166907_PlaylistManager extends IntentService {
	
	public static final String PROP_BROADCAST_ACTION_PREFIX = 
			"com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.broadcast.";
	public static final String PROP_ACTION_PREFIX = 
			"com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager.action.";
	protected static final String PROP_PREFS_FILE_NAME = 
			"com.example.laguemosijiwaku.bonek.Audio166907.PlaylistManager";
	/**
	 * An action intent to request this service to load the playlist file named by the
	 * extra {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_LOAD =
			PROP_ACTION_PREFIX + "LOAD";
	/**
	 * An action intent to request this service to expand the current playlist, using the
	 * string array resources passed in extras such as {@link #EXTRA_FILES_RES_ID} and
	 * {@link #EXTRA_DESCRIPTIONS_RES_ID}.
	 */
	public static final String ACTION_EXPAND = 
			PROP_ACTION_PREFIX+"EXPAND";
	public static final String EXTRA_PREFIX = 
			"com.example.laguemosijiwaku.bonek.PlaylistManager.extra."; 
	/**
	 * An action intent to request this service to save the current playlist to the file
	 * named by the extra {@link #EXTRA_FILENAME}.
	 */ 
	public static final String ACTION_SAVE = 
			PROP_ACTION_PREFIX+"SAVE";
	/**
	 * An action intent to request this service to cancel the work in progress and stop.
	 */
	public static final String ACTION_CANCEL = 
			PROP_ACTION_PREFIX+"CANCEL";
	/**
	 * An extra passed to this service with {@link #ACTION_EXPAND}: the ID of a string array
	 * resource holding the files of the tracks.
	 */  
	public static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX+"FILES_RES_ID";  
	/**
	 * An extra passed to this service with {@link #ACTION_EXPAND}: the ID of a string array
	 * resource holding the titles of the tracks.
	 */
	public static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX+"TITLES_RES_ID"; 
	/**
	 * An extra passed to this service with {@link #ACTION_EXPAND}: the ID of a string array
	 * resource holding the descriptions of the tracks.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX+"DESCRIPTIONS_RES_ID"; 
	/**
	 * The name of the playlist file to load or save.
	 */
	public static final String EXTRA_FILENAME = 
			EXTRA_PREFIX+"FILENAME"; 
	/**
	 * Optional. The maximum age in milliseconds of a loaded playlist, counted from the
	 * time stored in its file. Older playlists are stale and not loaded. Defaults to one day;
	 * a value <= 0 disables the check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	/**
	 * An extra passed to this service with {@link #ACTION_EXPAND}: the ID of a string array
	 * resource holding the types of the tracks.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX+"TRACK_TYPES_RES_ID"; 
	/**
	 * An extra passed to this service with {@link #ACTION_EXPAND}: a boolean telling
	 * whether the expanded playlist is saved to {@link #EXTRA_FILENAME} after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX+"SAVE_AFTER_EXPANDING"; 
	/**
	 * Holds the name() of a PlaylistStatus constant.
	 */
	public static final String EXTRA_STATUS = 
			EXTRA_PREFIX+"STATUS";
	/**
	 * Broadcast once a playlist requested by {@link #ACTION_LOAD} is loaded.
	 * The loaded playlist is available from {@link #getCurrentPlaylist()}.
	 */
	public static final String ACTION_PLAYLIST_LOADED = 
			PROP_BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
	/**
	 * Broadcast once a playlist requested by {@link #ACTION_EXPAND} is expanded.
	 * The playlist ID is passed in the extra {@link #EXTRA_PREFIX}{@code "PLAYLIST_ID"}.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = 
			PROP_BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED"; 
	/**
	 * Broadcast once a playlist requested by {@link #ACTION_SAVE} is saved.
	 */
	public static final String ACTION_PLAYLIST_SAVED = 
			PROP_BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED"; 
	/**
	 * Broadcast when a playlist requested by {@link #ACTION_LOAD} could not be loaded.
	 * The status is passed in the extra {@link #EXTRA_STATUS} and the file name in
	 * {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
			PROP_BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED"; 

	/**
	 * Static, so a playlist loaded or expanded by one service instance stays available to later
	 * instances and to callers in this process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel this
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled; 
	/**
	 * The last status is also kept in shared preferences, so other components can read it without
	 * a reference to the service.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The name is passed to the superclass and names its worker thread.
	 */
	public Audio166907_PlaylistManager() {
		super("Audio166907_PlaylistManager"); 
	}

	/**
	 * Loads a playlist from the named file, unless it is older than the given age.
	 * 
	 * @param filename	The playlist file name.
	 * @param maxAgeInMillisencs	The maximum age in milliseconds; <= 0 for no limit.
	 * @return The loaded {@link Playlist}, or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisencs) {
		Playlist l_Playlist=null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) { 
			try {
				// The time is taken before loading, so the age is measured from the request, not
				// from when reading ends.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns without setting a status, so the status set by the caller stays in
				// place.
				if(loader.isCancelled() || loader.hasFailed()) //playlist in loader has not really been loaded
					return l_Playlist; //null
				long age = now - loader.timestamp;
				// A saved time in the future (age < 0) is also stale. Example: with the default
				// one-day limit of 86,400,000 ms, a file saved 25 hours ago has age 90,000,000 and
				// is STALE.
				if (maxAgeInMillisencs > 0 && (age < 0 || age > maxAgeInMillisencs)){
					setStatus(PlaylistStatus.STALE);
					return l_Playlist; //null
				}
				l_Playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}  
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { 
				e.printStackTrace(); 
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return l_Playlist;
	}
	
	/**
	 * Reads the service state stored in shared preferences.
	 * @param context	The context to read the preferences from.
	 * @return			The stored {@link PlaylistStatus} (UNKNOWN by default).
	 * @see #setStatus(PlaylistStatus)
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus l_Status=PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences l_Prefs = context.getSharedPreferences(PROP_PREFS_FILE_NAME, 0);
		if(l_Prefs != null){
			if(l_Prefs.contains("STATUS")){
				// Only names from setStatus are stored, so renaming a constant makes valueOf throw
				// IllegalArgumentException on an older stored value.
				l_Status = PlaylistStatus.valueOf(l_Prefs.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return l_Status;
	}

	/**
	 * Sets the current playlist instance.
	 * @param playlist	The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} 
	/**
	 * Saves the playlist to the named file and broadcasts {@link #ACTION_PLAYLIST_SAVED},
	 * or an error if it could not be saved.
	 *
	 * @param playlist	The playlist to be saved.
	 * @param filename	The file name to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename, or no playlist, is reported as ERROR_SAVING without touching
		// any file.
		if (playlist == null
				|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING keeps onDestroy from cancelling the loader while the file is written.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		try { 
			if (loader == null)
				return;
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			this.sendBroadcast(intent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace(); 
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status and stores it in shared preferences, from where it can be read by
	 * means of {@link #readStatus(ContextWrapper)}.
	 * 
	 * @param newStatus	The new {@link PlaylistStatus}.
	 * @see #readStatus(ContextWrapper)
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PROP_PREFS_FILE_NAME, 0);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status right after this returns.
				editor.commit(); 
			} 
		}
	}
	/**
	 * Broadcasts an error with the current status and, if given, the file name and
	 * the ID of the playlist the error occurred for.
	 *   
	 * @param filename	Optional. The file name the error is tied to. 
	 * @param playlistID Optional. The ID of the playlist the error is tied to.
	 */
	private void broadcastError(String filename, String playlistID){
		Intent intent = new Intent();
		// Receivers must listen for this action built from the prefix. No constant names it.
		intent.setAction(PROP_BROADCAST_ACTION_PREFIX+"ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistID != null)
			intent.putExtra(EXTRA_PREFIX+"PLAYLIST_ID", playlistID);
		this.sendBroadcast(intent);
	}
	/**
	 * @param context	The context to read the state from.
	 * @return	True if the stored state is expanding.
	 */
	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context	The context to read the state from.
	 * @return	True if the stored state is loading or expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Expansion counts as loading, and in isSaving as saving too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * @param context	The context to read the state from.
	 * @return	True if the stored state is saving or expanding.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a load (unless saving) or an expansion still in progress.
	 */
	@Override
	public void onDestroy() { 
		// A load is left running while saving, so a save still in progress is not cut short when
		// the service is destroyed.
		if(status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistFile.PlaylistLoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Loads, expands or saves a playlist, depending on the action of the intent.
	 * @param intent	The intent naming the operation to be performed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								AlarmManager.INTERVAL_DAY);
				// An error broadcast is sent without a filename extra when the filename is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back.
				if(cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}else 
				if (playlist != null) {
					//Broadcast a playlist-loaded intent action
					Intent sendIntent;
					if(playlist != null){
						sendIntent = new Intent();
						sendIntent.setAction(ACTION_PLAYLIST_LOADED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						sendIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(sendIntent);
					}
				}else {
					// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
					// when the loader failed or was cancelled without throwing.
					Intent sendIntent = new Intent();
					sendIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra(EXTRA_STATUS, status.name());
					sendIntent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(sendIntent);
				}
			}else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				//Obtain the playlist that needs to be expanded
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Taken before expanding, so error broadcasts carry the ID of the source playlist.
				String playlistID = playlist.id;
				// All four IDs are needed. The default 0 is not a valid resource ID, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int tracktypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename (null) passes this check. If saving is requested,
				// savePlaylist then reports ERROR_SAVING.
				boolean saveFile = !"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				//Do the expansion
				Playlist t_playlist = null;
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if(playlist != null){
					Resources resources=getResources();
					if(resources != null){
						// Stored in the field before expand runs, so a cancel request or onDestroy
						// can stop it.
						expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
						if(expander != null){
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] tracktypes = resources.getStringArray(tracktypesResID);
							// The feed metadata comes from the current playlist.
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.artwork = playlist.artwork;
							expander.description = playlist.description;
							t_playlist = expander.addTracks(files, titles, 
										descriptions, tracktypes)
									.build();
						}
					}
				} 
				// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// even if it returned a playlist.
				if(expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}else 
				if (t_playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
						//Broadcast an expanded-playlist intent action
						Intent sendIntent;
						if(t_playlist != null){
							sendIntent = new Intent();
							sendIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast.
							currentPlaylist = t_playlist;
							sendIntent.putExtra(EXTRA_PREFIX+"PLAYLIST_ID", t_playlist.id);
							this.sendBroadcast(sendIntent);
						}
					// Saving comes after the EXPANDED broadcast, so the stored status then becomes
					// SAVED or ERROR_SAVING.
					if(saveFile){ 
						savePlaylist(t_playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles {@link #ACTION_CANCEL} at once, before queued intents run: marks the service
	 * cancelled, stops a running load or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set on the main thread before the intent is queued, and never reset in this
				// instance, so any load or expansion still queued behind it also reports as
				// cancelled.
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistFile.PlaylistLoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, so it also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent,flags,startId);
	}
}
