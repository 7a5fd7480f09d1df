/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, handling queued
 * intents one at a time by their action. Each step records its progress as a PlaylistStatus, both
 * in the status field and in private SharedPreferences. Other components can poll that status
 * through readStatus and the isLoading, isSaving and isExpanding helpers, and each outcome is also
 * broadcast. A loaded or expanded playlist goes into the static currentPlaylist, which later
 * EXPAND and SAVE intents work on, so a LOAD or setCurrentPlaylist must come first. CANCEL is
 * caught in onStartCommand on the main thread.
 */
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

public class Radio224523_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent and never reset, so later LOAD and EXPAND intents handled by
	 * this instance also end as cancelled; volatile because the main thread writes it and the
	 * worker thread reads it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast report
	 * it, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
	 * outlives one service instance; EXPAND and SAVE start from it.
	 */
	private static volatile Playlist currentPlaylist;
	
	public Radio224523_PlaylistManager() {
		super(Radio224523_PlaylistManager.class.getSimpleName());
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads without cancel or failure and is young enough;
	 * otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
	 * ERROR_LOADING). A load that was cancelled but did not fail keeps LOADING, which
	 * onHandleIntent turns into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistFile();
		if (store != null) {
		    try {
		        long now = System.currentTimeMillis();
		        store.load(this, filename);
				if (!(store.isCancelled() || store.isFailed())) {
				    //check it was created in the last maxAge milliseconds
				    long ageMillis = now - store.timestamp;
				    // A maxAge of zero or less turns the age check off. With the one-day default
				    // (86,400,000 ms), a file stamped 2 hours ago has ageMillis 7,200,000 and is
				    // FRESH. One stamped 25 hours ago has 90,000,000 and is STALE, as is a
				    // timestamp later than now, which gives a negative age.
				    if (maxAge <= 0
				    		|| (ageMillis >= 0 && ageMillis <= maxAge )) {
				    	playlist = store.toPlaylist(this); 
	                    setStatus(PlaylistStatus.FRESH);
					} else {
					    setStatus(PlaylistStatus.STALE);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads back the enum name that setStatus stored in the same preferences file, so any context
	 * can see the worker's progress; with nothing stored it gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.belnono.Radio224523.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status =  PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistFile(playlist);
			if (store != null) {
		        try {
					store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                    		"com.belnono.Radio224523.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                    		"com.belnono.PlaylistManager.extra.FILENAME", 
                    		filename);
                    sendBroadcast(broadcast);
                    return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				"com.belnono.Radio224523.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name as the error reason; the filename and playlist id extras are
	 * added only when non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(
        		"com.belnono.Radio224523.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
        		"com.belnono.PlaylistManager.extra.STATUS", 
        		status.name());
        if (filename != null) {
            broadcast.putExtra(
            		"com.belnono.PlaylistManager.extra.FILENAME", 
            		filename);			
        }
        if (playlistId != null) {
            broadcast.putExtra(
            		"com.belnono.PlaylistManager.extra.PLAYLIST_ID", 
            		playlistId);			
        }
        sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, and isSaving also counts it as saving, since an expand can
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the store is left unmarked; otherwise an unfinished read or
		// write is marked CANCELLED, and a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
    		if (store != null
    				&& (store.isReading()
    						|| store.isWriting())) {
    	    	store.state = Playlist.PlaylistFile.StoreState.CANCELLED;
    		}
		}
		if (expander != null
				&& (expander.isRunning()
						|| expander.isPending())) {
			expander.cancel();
		}
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belnono.Radio224523.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.belnono.PlaylistManager.extra.FILENAME");
				// Without MAX_AGE_MILLISECS the file may be at most one day old; a caller passing
				// 0 or less accepts any age.
				long maxAge = intent.getLongExtra(
						"com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading, so a CANCEL that arrives during the read overrides
					// whatever loadPlaylist returned.
					if (cancelled
							|| (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(filename, null);
					} else if (playlist != null) {
		                if (playlist != null) {
			                Intent broadcast = new Intent();
			                broadcast.setAction(
			                		"com.belnono.Radio224523.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                broadcast.addCategory(
			                		Intent.CATEGORY_DEFAULT);
			                currentPlaylist = playlist;
			                broadcast.putExtra(
			                		"com.belnono.PlaylistManager.extra.FILENAME", 
			                		filename);
			                sendBroadcast(broadcast);
		                }
		            } else {
		                // loadPlaylist gave null without a cancel; the STATUS extra carries the
		                // reason it left, such as STALE, NOT_FOUND or ERROR_LOADING.
		                Intent broadcast = new Intent();
		                broadcast.setAction(
		                		"com.belnono.Radio224523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                broadcast.addCategory(
		                		Intent.CATEGORY_DEFAULT);
		                broadcast.putExtra(
		                		"com.belnono.PlaylistManager.extra.STATUS", 
		                		status.name());
		                broadcast.putExtra(
		                		"com.belnono.PlaylistManager.extra.FILENAME", 
		                		filename);
		                sendBroadcast(broadcast);
		            }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(filename, null);
				}
			} else if ("com.belnono.Radio224523.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio224523_PlaylistManager.getCurrentPlaylist();
				String playlistId;
				if (playlist != null) {
					playlistId = playlist.id;
					// A resource id of 0 is the default when an extra is absent; getStringArray
					// then throws, since 0 is never a valid resource id, and the expand ends as
					// ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(
							"com.belnono.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.belnono.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.belnono.PlaylistManager.extra.FILENAME");
					// save is true only when SAVE_AFTER_EXPANDING is set. A missing FILENAME
					// (null) still passes the empty-string test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = (!"".equals(filename) &&
							intent.getBooleanExtra(
									"com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
				        Resources resources = getResources();
				        if (resources != null) {
				    		// The expander takes the base playlist's id and name, gets its
				    		// description, author, category and source copied below, and is fed
				    		// the four resource arrays for files, titles, descriptions and track
				    		// types.
				    		expander = new Playlist.PlaylistExpander(
				    								playlist.id, playlist.name);
				    		if (expander != null) {
				    			try {
							        String[] files = resources.getStringArray(
							        		filesResId);
							        String[] titles = resources.getStringArray(
							        		titlesResId);
							        String[] descriptions = resources.getStringArray(
							        		descriptionsResId);
							        String[] trackTypes = resources.getStringArray(
							        		trackTypesResId);
					                expander.description = playlist.description;
					                expander.author = playlist.author;
					                expander.category = playlist.category;
					                expander.source = playlist.source;
					    			playlist = expander.expand(
					    					files,
					    					titles,
					    					descriptions,
					    					trackTypes).build();
				    			} catch (Resources.NotFoundException e) {
				    				// Reported below as ERROR_EXPANDING.
				    				playlist = null;
				    			}
				    		} else {
				    			playlist = null;
				    		}
				        } else {
				        	playlist = null;
				        }
					}
					// Checked again after expand, so a CANCEL that arrived while it ran discards
					// the result instead of replacing currentPlaylist.
					if (cancelled
							|| (expander != null
							&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistId);
					} else if (playlist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
		                if (playlist != null) {
			                Intent broadcast = new Intent();
			                broadcast.setAction(
			                		"com.belnono.Radio224523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                broadcast.addCategory(
			                		Intent.CATEGORY_DEFAULT);
			                // The shared playlist is replaced before sending, so a receiver
			                // calling getCurrentPlaylist sees the expanded one.
			                currentPlaylist = playlist;
			                broadcast.putExtra(
			                		"com.belnono.PlaylistManager.extra.PLAYLIST_ID", 
			                		playlist.id);
			                sendBroadcast(broadcast);
		                }
		                if (save) {
		                	savePlaylist(playlist, filename);
		                }
	                } else {
					    setStatus(PlaylistStatus.ERROR_EXPANDING);
					    broadcastError(null, playlistId);
					}
				} else {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
				}
			} else if ("com.belnono.Radio224523.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio224523_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(
						"com.belnono.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename); 
            } else if ("com.belnono.Radio224523.PlaylistManager.action.CANCEL".equals(action)){
            	//cancellation is handled in onStartCommand
            }
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect at once instead of
	 * waiting behind queued work. It sets the flag, marks the store, cancels the expander and
	 * stops the service. The intent is still passed to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belnono.Radio224523.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
	    		if (store != null) {
	    	    	store.state = Playlist.PlaylistFile.StoreState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
				stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
