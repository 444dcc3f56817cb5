/*
 * A background service that loads, expands and saves one playlist on its worker thread, one intent
 * at a time. A loaded or expanded playlist is held in a static field that other classes read and
 * write through the static accessors. Each step writes a status to shared preferences, so other
 * components can poll it through readStatus and the isX helpers, and each outcome is announced
 * with a broadcast. A CANCEL intent is acted on in onStartCommand on the main thread, where it
 * flags the running loader or expander. EXPAND works on whatever playlist an earlier LOAD or
 * setCurrentPlaylist left in place.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166889_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; this class replaces it only after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Nothing clears this flag, so every later LOAD or EXPAND handled by the same instance reports
	 * a cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the persisted status, read by broadcastError and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio166889_PlaylistManager() {
		super("Audio166889_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Load a playlist from a file
	 * 
	 * @param filename the file name to be read
	 * @param maxAgeMillisecs Maximum age (in ms) of the file before it is considered stale
	 * @return the newly loaded Playlist, or null if it was not possible to load a Playlist object
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist output = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				final long nowMillisecs = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed load returns null and leaves the status as the caller set
				// it.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long ageMillisecs = nowMillisecs - playlistStore.timestamp;
					// A max age of zero or less turns off the age check, and a timestamp in the
					// future counts as stale. Example: a max of 86400000 and an age of 90000000
					// give STALE and a null result.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						output = playlistStore.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);												
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException because it is a subclass
				// of it.
				updateStatus(PlaylistStatus.NOT_FOUND);						
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return output;
	}

	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus output = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = cw.getSharedPreferences("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager", 
				0);
		if (settings != null && settings.contains("STATUS")) {
			output = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}				
		return output;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Save a playlist to a file
	 * 
	 * @param p the Playlist to save
	 * @param filename the name of the file in which the playlist should be saved
	 */
	private void savePlaylist(Playlist p, String filename) {
		// Validate parameters
		if (p == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(p);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);												
					broadcastError(filename, null);											
				}
			}
		}
	}

	/**
	 * Keeps the status and stores it in the shared preferences
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		// The field is set before it is persisted, so a broadcastError that follows reports the
		// new status.
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager", 
				0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus sees the value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Send a broadcast describing the error
	 * @param filename the file concerned, or null
	 * @param playlistId the playlist concerned, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);						
	}


	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as loading, and isSaving below counts it as saving as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;			
	}

	static boolean isSaving(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;			
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the file store is left running so that a save underway is not cut short; a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && 
					(playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistFile.PlaylistLoaderState.CANCELLED;				
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning() )) {
			playlistExpander.cancel();	
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME");
				// If the intent gives no max age, the limit is one day.
				final long maxAgeMillisecs = intent.getLongExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Report a cancellation instead of the result if the service
					// or the current load or expansion was cancelled
					if (cancelled 
							|| (playlistStore != null && playlistStore.isCancelled()) 
							|| (playlistExpander != null &&  playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);	
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers can
								// fetch it through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the loader failed without an exception.
							broadcastIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}						
			} else if ("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// The playlist is read once into a local, so a setCurrentPlaylist from elsewhere
				// cannot change it during the expansion.
				final Playlist p = currentPlaylist;
				if (p != null) {
					final String playlistId = p.id;
					final int filenamesResourceId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILES_RES_ID", 0); 
					final int titlesResourceId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TITLES_RES_ID", 0); 
					final int descriptionsResourceId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
					final int trackTypesResourceId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveAfterExpandingFilename = intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME");
					// A save needs the flag to be set and a filename that is not empty; a null
					// filename passes this test, and savePlaylist then rejects it.
					final boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						final Resources res = getResources();
						if (res != null) {
							// Expand the playlist and broadcast result signal
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filenamesResourceId);
								final String[] titles = res.getStringArray(titlesResourceId);
								final String[] descriptions = res.getStringArray(descriptionsResourceId);
								final String[] trackTypes = res.getStringArray(trackTypesResourceId);
								playlistExpander.category = p.category;
								playlistExpander.author = p.author;
								playlistExpander.description = p.description;
								playlistExpander.artwork = p.artwork;
								// The playlist's metadata is copied onto the expander before the
								// four parallel arrays are added and the result is built.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after the build, so a cancel that arrives during
					// expansion discards the result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);							
					} else if (p != null && expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and ends at SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);										
				}						
			} else if ("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again, or sets ERROR_SAVING if the playlist or the
				// filename is missing.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME"));					
			}  else if ("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a cancel reaches work
		// already running on the worker thread; the intent is still queued through super and does
		// nothing in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.example.laguemosijiwaku.bonek.Audio166889.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistFile.PlaylistLoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();	
				}
				// Stopping the service runs onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
