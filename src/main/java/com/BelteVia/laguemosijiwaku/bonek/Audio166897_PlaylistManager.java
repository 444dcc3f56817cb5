/*
 * Runs as an IntentService that handles load, expand, save and cancel requests one intent at a
 * time on a worker thread. Each step records a status both in a volatile field and in shared
 * preferences under "STATUS", so other components can check progress through the static getters
 * without binding to the service. Loading reads a file through Playlist.PlaylistFile and accepts
 * it only if its timestamp falls within a maximum age; expanding builds a new playlist from
 * resource string arrays plus the static current playlist's metadata; saving writes the current
 * playlist to a file. Results go out as broadcasts carrying filename, playlist id or status
 * extras, and CANCEL is acted on in onStartCommand on the main thread so it can flag work already
 * running.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/******************************************************************************

Background service that loads, expands and saves playlists.

******************************************************************************/
public class Audio166897_PlaylistManager extends IntentService
{
    /**
     * Mirrors the value last written by setStatus; it is volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and only cleared when a new service instance is created, so later
     * LOAD or EXPAND intents handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the PlaylistFile from the most recent load or save, so onStartCommand and onDestroy
     * can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives service instances; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    ////////////////////////////////////////////////////////////////////////////////////

    public Audio166897_PlaylistManager()
    {
        // The name is given to the IntentService's worker thread.
        super("Audio166897_PlaylistManager");
    }

	/******************************************************************************
	
	@return the current playlist
	******************************************************************************/
	static Playlist getCurrentPlaylist()
	{
		// Null until a load or expand succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	/******************************************************************************

	@return the current playlist status
	******************************************************************************/
	static PlaylistStatus getStatus(ContextWrapper context)
	{
	    // Returned when the preference file or the key is absent.
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
	    // Same preference file that setStatus writes; mode 0 makes it private to the app.
	    SharedPreferences sharedPrefs =
			context.getSharedPreferences("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager", 0);
	    
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
	    
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		 
		// Only EXPANDING counts here; a plain LOADING or SAVING status gives false.
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		 
		// EXPANDING counts as loading too, so with status EXPANDING both isLoading and isSaving
		// return true.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		 
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
    public void onDestroy() 
	{
		// A loader is not stopped while a playlist is being saved.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				// Only pending or running loaders are flagged, so a finished loader keeps its
				// final state.
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistFile.PlaylistLoaderState.CANCELLED;
			}
		}

		if (expander != null)
		{
			// Stops an expansion that is still building when the service is torn down.
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
    }
	
    /**
     * Sends the current status name with the error, so receivers can tell which step failed; the
     * filename and playlist id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId)
    {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.ERROR");
	    broadcast.addCategory("android.intent.category.DEFAULT");  
	    broadcast.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS", status.name());
	    
	    if (filename != null)
	    	broadcast.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
	    
	    if (playlistId != null)
	    	broadcast.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    
	    sendBroadcast(broadcast);
    }

    /**
     * Returns null whenever the file is missing, unreadable, cancelled, failed or too old, with
     * the reason left in status. Example: with maxAgeMillisecs 86400000 and a file timestamp
     * 90000000 ms before now, age exceeds the limit and the status becomes STALE; a timestamp
     * later than now gives a negative age, which is also STALE. A cancelled or failed load sets no
     * status here, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		
		if (loader != null)
		{
			try
			{
				// Taken before the load so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					
					// A maximum age of zero or less turns the age check off and accepts any
					// timestamp.
					if ((maxAgeMillisecs <= 0)
					||	((age >= 0) && (age <= maxAgeMillisecs)))
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfE)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioE)
			{
				ioE.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;		
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
		// A null or empty filename or a null playlist fails at once with ERROR_SAVING and an error
		// broadcast.
		if ((playlist == null)
		||	(filename == null)
		||	"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Setting SAVING before replacing the loader tells onDestroy to leave this saver alone.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		
		if (loader == null)
			return;
		
		try
		{
			loader.save(this, filename);
			// The saved broadcast is only sent after save returns without an exception.
			setStatus(PlaylistStatus.SAVED);
			
		    Intent broadcast = new Intent();
		    broadcast.setAction("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    broadcast.addCategory("android.intent.category.DEFAULT");  
		    broadcast.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
		    sendBroadcast(broadcast);
		}
		catch (IOException ioE1)
		{
			ioE1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

    /**
     * Updates the field first, then commits to preferences synchronously on the calling thread, so
     * a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
		this.status = status;

	    SharedPreferences sharedPrefs =
			getSharedPreferences("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager", 0);
	    
		if (sharedPrefs != null)
		{
			Editor prefsEditor = sharedPrefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
    }
    
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
	 * work that the worker is busy with; the intent is still queued and later hits the empty
	 * CANCEL branch in onHandleIntent.
	 */
	@Override 
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistFile.PlaylistLoaderState.CANCELLED;
	        	
				if (expander != null)
					expander.cancel();
				
				// Asks the service to stop, which leads to onDestroy flagging any pending loader
				// or expander.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread; intents are handled in arrival order, one at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();

            if ("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.action.LOAD".equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME");
            	// Defaults to 86400000 ms, i.e. 24 hours, when the extra is missing.
            	long maxAgeMillisecs = intent.getLongExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	
           		if ((filename == null)
            	||	"".equals(filename))
            	{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
            	}
            	else
            	{
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	            	
	            	// Cancellation is checked before success, so a playlist finished just as a
	            	// cancel arrived is dropped; an expander left from an earlier EXPAND is also
	            	// checked here.
	            	if (cancelled
            		||	(loader != null) && loader.isCancelled()
            		||	(expander != null) && expander.isCancelled())
	            	{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
	            	}
        			else if (playlist != null)
	            	{
	            		if (playlist != null)
	            		{
		    			    Intent broadcast = new Intent();
		    			    broadcast.setAction("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    			    broadcast.addCategory("android.intent.category.DEFAULT");  
		    			  	// Stored before broadcasting so receivers that call getCurrentPlaylist
		    			  	// get the new playlist.
		    			  	currentPlaylist = playlist;
		    			    broadcast.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
		    			    sendBroadcast(broadcast);
	            		}
	            	}
	            	else
	            	{
	        			Intent broadcast = new Intent();
	        			broadcast.setAction("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        			broadcast.addCategory("android.intent.category.DEFAULT");  
	        			// Carries the reason left by loadPlaylist, such as NOT_FOUND, STALE,
	        			// ERROR_LOADING or LOADING for a failed load.
	        			broadcast.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS", status.name());
	        			broadcast.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
	        			sendBroadcast(broadcast);
	            	}
            	}
            }
            else if ("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.action.EXPAND".equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
               	boolean saveAfterExpand = false;
            	// Expansion starts from whatever playlist the last load or expand left in
            	// currentPlaylist.
            	Playlist source = currentPlaylist;
            	
            	if (source != null)
            	{
	            	String playlistId = source.id;
	            	// Each resource id defaults to 0 when its extra is missing.
	            	int filesResId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsResId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesResId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	           		String filename = intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME");
	              	
	           		// A null filename passes this test, so saving can still be asked for and then
	           		// fails in savePlaylist with ERROR_SAVING; only an empty name skips saving.
	           		if (!"".equals(filename))
	        			saveAfterExpand = intent.getBooleanExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	
	           		Playlist playlist = null;
	           		
	            	// Checked before any resources are read, so a cancel that arrived earlier
	            	// stops expansion with no work done.
	            	if (cancelled)
            		{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, source.id);
            			return;
            		}
	            	else if (source != null)
            		{
		            	Resources resources = getResources();
		            	
		            	if (resources != null)
		            	{
		            		// The expander gets the source id and name here and its other metadata
		            		// below, so the built playlist keeps the source's identity.
		            		expander = new Playlist.PlaylistExpander(source.id, source.name);
		            		
		            		if (expander != null)
		            		{
				            	String[] files = resources.getStringArray(filesResId);
				            	String[] titles = resources.getStringArray(titlesResId);
				            	String[] descriptions = resources.getStringArray(descriptionsResId);
				            	String[] trackTypes = resources.getStringArray(trackTypesResId);

			            		expander.description = source.description;
			            		expander.category = source.category;
			            		expander.author = source.author;
			            		expander.artwork = source.artwork;
			            		
			            		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		            		}
		            	}
            		}
	            	
	            	// Catches a cancel that arrived from the main thread while the tracks were
	            	// being added or built.
	            	if ((expander != null) && expander.isCancelled())
	            	{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
	            	}
	            	else if (playlist != null)
            		{
	            		setStatus(PlaylistStatus.EXPANDED);
	            		
	            		if (playlist != null)
	            		{
    					    Intent broadcast = new Intent();
    					    broadcast.setAction("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    					    broadcast.addCategory("android.intent.category.DEFAULT");  
    					  	// Replaces the current playlist before the broadcast, as on load, so
    					  	// receivers see the expanded one.
    					  	currentPlaylist = playlist;
    					    broadcast.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    					    sendBroadcast(broadcast);
	            		}
	            			            			            		
	            		// Saving runs after the expanded broadcast, so the status moves from
	            		// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
	            		if (saveAfterExpand)
	            			savePlaylist(playlist, filename);
            		}
	            	else
            		{
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            		}
            	}
            	else
            	{
        			// No current playlist to expand, so the error broadcast carries neither
        			// filename nor id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}            	
            }
            else if ("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.action.SAVE".equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current; a null playlist or missing filename ends in
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.example.laguemosijiwaku.bonek.Audio166897.PlaylistManager.action.CANCEL".equals(action))
            {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }
}
