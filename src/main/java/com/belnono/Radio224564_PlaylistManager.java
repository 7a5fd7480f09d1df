package com.belnono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on one worker thread; the cancel action is
 * acted on in onStartCommand so it takes effect while an earlier intent is still being handled.
 */
public class Radio224564_PlaylistManager extends IntentService 
{
	// Static data 
	static private volatile Playlist	currentPlaylist; // this is the single source of playlist data for the entire process and its threads
	
	
	// Non-static data 
	private volatile Playlist.PlaylistFile				storage;			// Reads and writes the playlist file 
	private volatile Playlist.PlaylistExpander			expander;			// Builds the expanded playlist from the file, title, description and track type arrays 
	/**
	 * Once set, this stays true for the life of the service instance, so every later LOAD or
	 * EXPAND handled by it reports cancellation.
	 */
	private volatile boolean							cancelled;			// Set when a cancel action arrives
	/**
	 * Kept in memory for broadcasts and onDestroy, and mirrored to shared preferences so other
	 * components can poll it through readStatus.
	 */
	private volatile PlaylistStatus					status;				// Current status, also persisted to shared preferences
	
	
	// Accessors 
	static Playlist					getCurrentPlaylist()			{ return currentPlaylist; }
	
	
	// Constructor 
	public Radio224564_PlaylistManager() 
	{
		super("Radio224564_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN; 
	}
	
	
	// Helper function to load a playlist   
	private Playlist	loadPlaylist(String filename, long freshness_millis) 
	{
		long timenow = -1;
		long age = -1;
		Playlist playlist = null;

		// Create IO object 
		storage = new Playlist.PlaylistFile();
		if(storage == null)
		{
			// exit 
			return null;
		}

		// Attempt to load file 
		try
		{ 	
			// Load   
			timenow = System.currentTimeMillis();
			// On return, isCancelled ends the load with a null playlist and no status change
			// here, for the caller to report; isFailed sets ERROR_LOADING.
			storage.load(this, filename);
			
			// Check 
			if(storage.isCancelled() || storage.isFailed())
			{
				playlist = null;
				if(storage.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			
			// Check staleness
			else 
			{
				// Example: with a freshness of 86400000 ms (one day), a file modified 90000000 ms
				// ago is stale, and one modified 1000 ms ago is fresh.
				age = timenow - storage.timestamp;
				
				// A freshness of zero or less turns the age check off. A negative age, meaning the
				// file time is ahead of the clock, counts as stale.
				if(freshness_millis > 0 && (age < 0 || age > freshness_millis))
				{
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else
				{
					// Parse file 
					playlist = storage.toPlaylist(this);
					
					// Set status 
					setStatus(PlaylistStatus.FRESH);
				}
			}
		}
		catch (FileNotFoundException e)
		{ 
			// Set status 
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{ 
			e.printStackTrace();
			
			// Set status 
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// done 
		return playlist;
	}
	
	
	// Convenience  
	static PlaylistStatus	readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName = "";
		SharedPreferences	file;

		// Fetch 
		file = context.getSharedPreferences("com.belnono.Radio224564.PlaylistManager", Context.MODE_PRIVATE);
		if(file != null)
		{
			// Valid? 
			if(file.contains("STATUS"))
			{
				statusName = file.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	
	// Convenience 
	static void	setCurrentPlaylist(Playlist playlist)				
	{ 	
		currentPlaylist = playlist;
	}
	
	
	/* savePlaylist
	 *
	 * Save the playlist data to the file indicated and broadcast completion. Update status as necessary. 
	 * 
	 */
	private void	savePlaylist(Playlist playlist, String filename)
	{
		// Check 
		if(playlist == null || filename == null || "".equals(filename))
		{
			// Set status and broadcast error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Create store object 
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier load object, so a later cancel or onDestroy acts on this save.
		storage = new Playlist.PlaylistFile(playlist);
		if(storage == null)
		{
			return;
		}
		
		// Save 
		try
		{
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast saved message  
			Intent intent = new Intent();
			intent.setAction("com.belnono.Radio224564.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
		catch (IOException e)
		{ 
			e.printStackTrace();
			
			// Set status and broadcast error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Updates memory before preferences so broadcasts sent right after use the new status; commit
	 * writes synchronously on the calling thread.
	 */
	private void	setStatus(PlaylistStatus status)
	{
		SharedPreferences statuspref;
		SharedPreferences.Editor statuseditor;
		
		this.status = status;

		statuspref = getSharedPreferences("com.belnono.Radio224564.PlaylistManager", Context.MODE_PRIVATE);
		if(statuspref != null)
		{
			statuseditor = statuspref.edit();
			if(statuseditor != null)
			{
				statuseditor.putString("STATUS", status.name());
				statuseditor.commit();
			}
		}
	}
		
	
	private void	broadcastError(String filename, String playlistid)
	{
		// Broadcast 
		Intent intent = new Intent();
		
		intent.setAction("com.belnono.Radio224564.PlaylistManager.broadcast.ERROR"); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read from the field, so callers must call setStatus before broadcasting.
		intent.putExtra("com.belnono.PlaylistManager.extra.STATUS", status.name()); 
		
		if(filename != null)
		{
			intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", filename);
		}
		
		if(playlistid != null)
		{
			intent.putExtra("com.belnono.PlaylistManager.extra.PLAYLIST_ID", playlistid);
		}
		
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus code;
		
		code = readStatus(context);
		if(code == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		
		return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus code;
		
		code = readStatus(context);
		
		if(code == PlaylistStatus.LOADING || code == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus code;
		
		code = readStatus(context);
		
		if(code == PlaylistStatus.SAVING || code == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		
		return false;
	}
	
	
	@Override
	public void		onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void		onDestroy()
	{
		// A save in progress is left to finish when the service is destroyed; only loads are
		// marked cancelled.
		if(status != PlaylistStatus.SAVING)
		{
			if(storage != null && (storage.isReading() || storage.isWriting()))
			{
				storage.state = Playlist.PlaylistFile.StoreState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		String action;
		String filename;
		String playlistid;
		boolean save;
		
		Resources res;
		
		int res_urls;
		int res_titles;
		int res_descr;
		int res_audiotypes;
		
		
		long freshness_millis = -1;
		Playlist generated;
		Intent broadcast;
		
		
		if(intent != null)
		{
			action = intent.getAction();
			
			if("com.belnono.Radio224564.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");
				
				// With no age extra given, the freshness limit defaults to one day (86400000 ms).
				freshness_millis = intent.getLongExtra("com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if(filename != null && !"".equals(filename))
				{
					generated = loadPlaylist(filename, freshness_millis);
					
					// A load whose storage was cancelled is reported as cancelled, not as a
					// failure.
					if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// Cancelled 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(generated != null)
					{
						// Success 
						// Broadcast completion  
						if(generated != null)
						{
							broadcast = new Intent();
							broadcast.setAction("com.belnono.Radio224564.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set 
							currentPlaylist = generated;
							broadcast.putExtra("com.belnono.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// Failure 
						// Broadcast error  
						broadcast = new Intent();
						broadcast.setAction("com.belnono.Radio224564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.belnono.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.belnono.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
						
				}
				else
				{
					// File unspecified 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}			
					
			}
			
			
			// Expand the current playlist from resource arrays  
			else if("com.belnono.Radio224564.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Obtain the base playlist we're renewing 
				Playlist basePlaylist = currentPlaylist;
				if(basePlaylist != null)
				{
					playlistid = basePlaylist.id;
					
					// Receive resource references 
					res_urls 		= intent.getIntExtra("com.belnono.PlaylistManager.extra.FILES_RES_ID", 0);
					res_titles 		= intent.getIntExtra("com.belnono.PlaylistManager.extra.TITLES_RES_ID", 0);
					res_descr 		= intent.getIntExtra("com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					res_audiotypes 	= intent.getIntExtra("com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						
					// Determine whether we need to save this playlist when we're finished 
					save = false;
					filename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if(!"".equals(filename) && intent.getBooleanExtra("com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					{
						save = true;
					}
					
					generated = null;

					if(cancelled)
					{
						// skip 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if(basePlaylist != null)
					{
						res = getResources();
						if(res != null)
						{
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if(expander != null)
							{
								try
								{
									String[] urls = res.getStringArray(res_urls);
									String[] titles = res.getStringArray(res_titles);
									String[] descriptions = res.getStringArray(res_descr);
									String[] audiotypes = res.getStringArray(res_audiotypes);
								
									// Carry the base playlist's details over 
									expander.description = basePlaylist.description;
									expander.source = basePlaylist.source;
									expander.category = basePlaylist.category;
									expander.author = basePlaylist.author;
								
									// Expand the playlist 
									generated = expander.expand(urls, titles, descriptions, audiotypes).build();
								}
								catch (Resources.NotFoundException e)
								{
									// generated stays null, so this ends as ERROR_EXPANDING below.
								}
							}
						}
					}
					
					
					// Check if cancelled 
					if(cancelled || (expander != null && expander.isCancelled()))
					{
						// Cancelled 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistid);
					}
					else if(generated != null)
					{
						// Success!
						setStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast new playlist ready message  
						if(generated != null)
						{
							broadcast = new Intent();
							broadcast.setAction("com.belnono.Radio224564.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set 
							currentPlaylist = generated;
							broadcast.putExtra("com.belnono.PlaylistManager.extra.PLAYLIST_ID", generated.id);
							sendBroadcast(broadcast);
						}
						
						// Save to disk if necessary 
						if(save == true)
						{
							// The save runs after the EXPANDED broadcast, so a save failure does
							// not undo the expansion.
							savePlaylist(generated, filename);
						}
					}
					else
					{
						// Failure 
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistid);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// Save the current playlist to file 
			else if("com.belnono.Radio224564.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
				
			}
			
			// Cancellation is handled in onStartCommand  
			else if("com.belnono.Radio224564.PlaylistManager.action.CANCEL".equals(action))
			{
			}
			
			
		}
	}
	
	@Override
	public int		onStartCommand(Intent intent, int flags, int startId)
	{		
		String action;
	
		if(intent != null)
		{
			action = intent.getAction();
			if("com.belnono.Radio224564.PlaylistManager.action.CANCEL".equals(action))
			{
				// Runs on the main thread while onHandleIntent may be busy on the worker, which is
				// why these fields are volatile.
				cancelled = true;
				
				if(storage != null)
				{
					storage.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
				
				if(expander != null)
				{
					expander.cancel();
				}
				
				// Stops the service, so onDestroy runs its own cancellation checks after this.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
