/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, recording each step as a status name in shared preferences and announcing outcomes by
 * broadcast. LOAD reads a PlaylistFile, checks its age against a maximum and on success stores the
 * result in the static currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus
 * four string-array resources and can go straight on to saving it. SAVE writes currentPlaylist to
 * a file. CANCEL is handled in onStartCommand on the main thread, where it sets a flag and marks
 * the in-flight store and expander cancelled while the worker is still busy with them.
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

/**
 * An {@link IntentService} that loads, expands and saves the playlist on a
 * separate handler thread, keeping its status in shared preferences.
 */
public class Audio166901_PlaylistManager extends IntentService 
{
	/**
	 * Mirrors the last value passed to writeStatus, so broadcastError can put it in the STATUS
	 * extra without reading preferences again; it is written on the worker thread and read in
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the PlaylistFile most recently created by a load or save, so onStartCommand and
	 * onDestroy can mark it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so once set it also
	 * makes later LOAD and EXPAND jobs on the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it as their source.
	 */
	private static Playlist currentPlaylist;
	
    public Audio166901_PlaylistManager() 
    {
        super("Audio166901_PlaylistManager");
    }
    
    /**
     * Retrieve the playlist that is currently in memory.
     * 
     * Not necessarily fresh, and may not even have been loaded yet.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the load finished without cancellation or failure and the file
     * is young enough. Otherwise it returns null after writing STALE, NOT_FOUND or ERROR_LOADING.
     * A cancelled or failed load that throws nothing writes no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist playlist = null;

    	playlistStore = new Playlist.PlaylistFile();
    	
    	if(playlistStore !=null)
    	{
    		try 
    		{
    			// Taken before load, so the time spent reading the file is not counted toward the
    			// playlist's age.
    			long now = System.currentTimeMillis();
    			playlistStore.load(this, filename);
    			
    			if((!playlistStore.isCancelled())&&(!playlistStore.hasFailed()))
    			{
	    			// Check if stale.
	    			long age = now - playlistStore.timestamp;
	    			
	    			// A maxAge of zero or less disables the check. With the default of 86,400,000
	    			// ms and a timestamp two hours old, the age is 7,200,000, so the playlist is
	    			// FRESH. A timestamp in the future gives a negative age and counts as stale.
	    			if((maxAge <= 0) || ((age >= 0)&&(age <= maxAge)))
	    			{
	    				playlist = playlistStore.toPlaylist(this);
	    				writeStatus(PlaylistStatus.FRESH);
	    			}
	    			else
	    				writeStatus(PlaylistStatus.STALE);
    			}
			} 
    		catch (FileNotFoundException e) 
    		{
    			writeStatus(PlaylistStatus.NOT_FOUND);
			} 
    		catch (IOException e) 
			{
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
    		}    		
    	}
    	
    	return playlist;
    }

    /**
     * Reads the status of the playlist manager from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus retCode = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sp = context.getSharedPreferences("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager", 0);
    	
    	if((sp != null)&&(sp.contains("STATUS")))
    	{
    		// valueOf needs the stored text to match a PlaylistStatus name, which writeStatus
    		// guarantees by storing name(); when the key is absent, UNKNOWN is returned.
    		retCode = PlaylistStatus.valueOf(
    				sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
 
    	return retCode;
    }

    /**
     * Lets other components replace the playlist that later SAVE and EXPAND jobs read.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    /**
     * On success, writes SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A
     * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if((playlist != null)&&(filename != null)&&(!"".equals(filename)))
        {
        	writeStatus(PlaylistStatus.SAVING);

        	// Replacing the field here makes a CANCEL during a save target this save's
        	// PlaylistFile rather than an earlier load's.
        	playlistStore = new Playlist.PlaylistFile(playlist);
        	
        	if(playlistStore != null)
        	{
        		try
        		{
        			playlistStore.save(this, filename);
        			writeStatus(PlaylistStatus.SAVED);
            		
        			Intent intent = new Intent();
        			intent.setAction("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	        intent.addCategory("android.intent.category.DEFAULT");
        	        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
        	        sendBroadcast(intent);

        	        return;
        		}
        		catch(IOException ex)
        		{
        			ex.printStackTrace();
        		}
        	}
        	else
        		return;
        }

        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);           		
    }
    
    private void writeStatus(PlaylistStatus newStatus)
    {
    	// commit rather than apply, so the new status is stored before the method returns and
    	// readStatus from other components sees it at once.
    	status = newStatus; //For a shortcut to memory.
    	
    	SharedPreferences sp = 
    			getSharedPreferences("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager", 0);
    	
    	if(sp != null)
    	{
    		SharedPreferences.Editor editor = sp.edit();
    		
    		if(editor != null)
    		{
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The STATUS extra carries the status written just before, so receivers can tell which failure
     * happened. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS", status.name());
        
        if(filename != null)
        	intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
        
        if(playlistId != null)
        	intent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        
        sendBroadcast(intent);    	
    }
    
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component holding a context, without access to the service instance.
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)||
				(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
    public void onDestroy() 
    {    
		// A store is left alone while the status is SAVING, so a save already under way is not cut
		// short. A pending or running load is marked cancelled through its state field.
		if((status != PlaylistStatus.SAVING)&&(playlistStore != null)&&
				((playlistStore.isPending())||(playlistStore.isRunning())))
    	{
    		playlistStore.state = Playlist.PlaylistFile.PlaylistLoaderState.CANCELLED;
    	}
		
		if((playlistExpander != null)&&((playlistExpander.isPending())||(playlistExpander.isRunning())))
			playlistExpander.cancel();
		
    	super.onDestroy();
    }

	/**
	 * Runs on the worker thread. Queued intents are handled one after another, so the three jobs
	 * never overlap each other.
	 */
	@Override
    protected void onHandleIntent(Intent intent) 
    {
        String action;
        
        Playlist playlist = null;
        
        if (intent != null) 
        {
            action = intent.getAction();
            if ("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.action.LOAD".equals(action)) 
            {
            	writeStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME");
            	// Without the extra, a LOAD accepts files up to one day old.
            	long maxAge = intent.getLongExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	
            	if((filename != null)&&(!"".equals(filename)))
            	{
            	    playlist = loadPlaylist(filename, maxAge);
            	    // Cancellation is checked before the null test, so a load cancelled after it
            	    // succeeded still reports CANCELLED_LOADING and does not update
            	    // currentPlaylist.
            	    if((cancelled) || 
            	    		((playlistStore != null)&&(playlistStore.isCancelled()))||
            	    		((playlistExpander != null)&&(playlistExpander.isCancelled())))
            	    {
            	    	writeStatus(PlaylistStatus.CANCELLED_LOADING);
            	    	
            	    	broadcastError(filename, null);           		
            	    }
            	    else if(playlist == null)
            		{
                        // Reached for stale, missing or unreadable files; the STATUS extra carries
                        // the reason loadPlaylist wrote.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
            		}
            		else
            		{
    	                if(playlist != null)
    	                {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
	                        // Set before sendBroadcast, so receivers that call getCurrentPlaylist
	                        // get the newly loaded playlist.
	                        currentPlaylist = playlist;    	                    	                    	                    		
	                        broadcastIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME", filename);
	                        sendBroadcast(broadcastIntent);
    	                }
            		}
            	}
            	else
            	{
        	    	writeStatus(PlaylistStatus.ERROR_LOADING);
        	    	
        	    	broadcastError(filename, null);           		
            	}
            } 
            else if ("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.action.EXPAND".equals(action)) 
            {
            	writeStatus(PlaylistStatus.EXPANDING);

            	// A local copy keeps the source fixed even if setCurrentPlaylist replaces the
            	// static field during expansion.
            	Playlist sourcePlaylist = currentPlaylist;
            	if(sourcePlaylist != null)
            	{
	            	// Each id defaults to 0, and getStringArray throws Resources.NotFoundException
	            	// for an id it cannot find, so all four extras must name real array resources.
	            	int filesResId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsResId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesResId = intent.getIntExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	String filename = intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME");
	            	// "".equals(null) is false, so a missing filename still passes this test;
	            	// savePlaylist then rejects it with ERROR_SAVING.
	            	boolean saveAfterExpanding = 
            				(!"".equals(filename)) && 
            				intent.getBooleanExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	
	            	// Checked before any resources are read, so a job that is already cancelled
	            	// returns without building anything.
	            	if(cancelled)
	            	{
	            		writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, sourcePlaylist.id);
	            		return;
	            	}
	            	else if(sourcePlaylist != null)
	            	{
	            		Resources resources = getResources();
	            		
	            		if(resources != null)
	            		{
		        			// Kept in a field so a CANCEL arriving during addTracks can call
		        			// cancel on it. The source's metadata is copied across before the
		        			// tracks from the four arrays are added and the result is built.
		        			playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
		        			
			            	if(playlistExpander != null)
			            	{
			            		String[] files = resources.getStringArray(filesResId);
			            		String[] titles = resources.getStringArray(titlesResId);
			            		String[] descriptions = resources.getStringArray(descriptionsResId);
			            		String[] trackTypes = resources.getStringArray(trackTypesResId);
			            		
			            		playlistExpander.description = sourcePlaylist.description;
			            		playlistExpander.artwork = sourcePlaylist.artwork;
			            		playlistExpander.author = sourcePlaylist.author;
			            		playlistExpander.category = sourcePlaylist.category;
			            		
			            		playlist = playlistExpander.addTracks(files,  titles, descriptions, trackTypes).build();
			            	}
		            	}
	              	}
	            	
	                // As in LOAD, cancellation wins over a playlist that was built successfully.
	                if((playlistExpander != null)&&(playlistExpander.isCancelled()))
	            	{
	                	writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, sourcePlaylist.id);	            	
	            	}	                
	                else if(playlist != null)
            		{
	                	writeStatus(PlaylistStatus.EXPANDED);
	                	
    	                if(playlist != null)
    	                {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
	                        // Replaced before the broadcast, so receivers see the expanded
	                        // playlist.
	                        currentPlaylist = playlist;    	                    	                    	                    		
	                        broadcastIntent.putExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.PLAYLIST_ID", playlist.id);	                        
	                        sendBroadcast(broadcastIntent);
    	                }
    	                
    	                // The save runs on the same worker thread, moving the status from EXPANDED
    	                // to SAVING and then to SAVED or ERROR_SAVING.
    	                if(saveAfterExpanding)
    	                {
    	                	savePlaylist(playlist, filename);
    	                }            	            	 
            		}
	                else
        	    	{
                    	writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, sourcePlaylist.id);            	            	            		
        	    	}	                
            	}
            	else
            	{
                	// With no source playlist, there is no id or filename to include in the error
                	// broadcast.
                	writeStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);            
            	}                   
            } 
            else if ("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.action.SAVE".equals(action)) 
            {
            	// With a null currentPlaylist, savePlaylist goes straight to ERROR_SAVING.
            	writeStatus(PlaylistStatus.SAVING);
            	
            	String filename = intent.getStringExtra("com.example.laguemosijiwaku.bonek.PlaylistManager.extra.FILENAME");
            	savePlaylist(currentPlaylist, filename);
            	
            }
            else if("com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.action.CANCEL".equals(action)) 
            {
            	; //Don't need anything here, onStartCommand() takes care of cancelling.
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread when the intent arrives, before it is queued, so cancellation
		// takes effect without waiting behind the running job. The intent is still passed on to
		// super and later handled as a no-op.
		if((intent != null)&&"com.example.laguemosijiwaku.bonek.Audio166901.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

			if(playlistStore != null)
				playlistStore.state = Playlist.PlaylistFile.PlaylistLoaderState.CANCELLED;
			
			if(playlistExpander != null)
				playlistExpander.cancel();
			
			// stopSelf with no start id asks the service to stop even with other intents queued;
			// onDestroy then cancels any pending or running expander.
			stopSelf();
		}
			
		return super.onStartCommand(intent, flags, startId);
	}
}
