/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, taking queued
 * intents in order and dispatching on their action. Progress is kept as a PlaylistStatus in the
 * status field and mirrored into private SharedPreferences, where readStatus and the isLoading,
 * isSaving and isExpanding helpers read it from any context. Every result is announced by
 * broadcast. The static currentPlaylist links the actions: LOAD or setCurrentPlaylist fills it,
 * and EXPAND and SAVE read it. A CANCEL is acted on in onStartCommand, on the main thread.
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

public class Radio224524_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
	 * clears it, so after a cancel the LOAD and EXPAND paths of this instance keep reporting
	 * cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The reason sent in error and PLAYLIST_NOT_LOADED broadcasts, so setStatus must run before
	 * them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared through the static accessors and kept beyond one service instance; EXPAND and SAVE
	 * use it as input.
	 */
	private static volatile Playlist currentPlaylist;
	
	public Radio224524_PlaylistManager() {
		super(Radio224524_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gives a playlist only for a completed, uncancelled, unfailed load within maxAge; in every
	 * other case it gives null and sets STALE, NOT_FOUND or ERROR_LOADING. A load that was
	 * cancelled without failing leaves LOADING, which onHandleIntent maps to CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistFile();
		if (store != null) {
		    try {
		        // Read before load so the time spent reading does not count toward the file's age.
		        long now = System.currentTimeMillis();
		        store.load(this, filename);
				if (!(store.isCancelled() || store.isFailed())) {
				    //check it was created in the last maxAge milliseconds
				    long ageMillis = now - store.timestamp;
				    // maxAge of zero or below disables the test. If a caller passes 3,600,000 (one
				    // hour), a file 1,800,000 ms old is FRESH and one 5,400,000 ms old is STALE. A
				    // timestamp after now makes ageMillis negative, which is STALE too.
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
	 * Turns the stored enum name back into a PlaylistStatus; when setStatus has never written one,
	 * the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.belnono.Radio224524.PlaylistManager",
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
	 * Success sends PLAYLIST_SAVED and returns. A null playlist, a null or empty filename and an
	 * IOException all end in ERROR_SAVING plus an error broadcast with the filename.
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
                    		"com.belnono.Radio224524.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * commit, unlike apply, has the write done before returning, so a readStatus call made
	 * afterwards sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				"com.belnono.Radio224524.PlaylistManager",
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
	 * The STATUS extra is the current status; FILENAME and PLAYLIST_ID appear only when the
	 * arguments are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(
        		"com.belnono.Radio224524.PlaylistManager.broadcast.ERROR");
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

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like isLoading, this treats EXPANDING as busy, because an expand may go on to save.
	 */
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
		// A save in progress is not marked cancelled; in any other status an active read or write
		// is, and a running or pending expander is cancelled.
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
			if ("com.belnono.Radio224524.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.belnono.PlaylistManager.extra.FILENAME");
				// A one-day limit applies when no age is given; 0 or less lets a file of any age
				// through.
				long maxAge = intent.getLongExtra(
						"com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Tested after the read, so a CANCEL during loading replaces any result with
					// CANCELLED_LOADING.
					if (cancelled
							|| (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(filename, null);
					} else if (playlist != null) {
		                if (playlist != null) {
			                Intent broadcast = new Intent();
			                broadcast.setAction(
			                		"com.belnono.Radio224524.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                broadcast.addCategory(
			                		Intent.CATEGORY_DEFAULT);
			                currentPlaylist = playlist;
			                broadcast.putExtra(
			                		"com.belnono.PlaylistManager.extra.FILENAME", 
			                		filename);
			                sendBroadcast(broadcast);
		                }
		            } else {
		                // No playlist and no cancel; receivers learn why from the STATUS extra,
		                // which holds what loadPlaylist set.
		                Intent broadcast = new Intent();
		                broadcast.setAction(
		                		"com.belnono.Radio224524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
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
			} else if ("com.belnono.Radio224524.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by LOAD or setCurrentPlaylist; without
				// one, the final else reports ERROR_EXPANDING with no id.
				Playlist playlist = Radio224524_PlaylistManager.getCurrentPlaylist();
				String playlistId;
				if (playlist != null) {
					playlistId = playlist.id;
					// An absent resource extra gives id 0, which makes getStringArray throw and
					// the expand end as ERROR_EXPANDING.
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
					// Needs SAVE_AFTER_EXPANDING to be true. A null FILENAME still passes the
					// empty-string check, so the later savePlaylist ends in ERROR_SAVING.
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
				    		// Built from the base id and name, given the base description, author,
				    		// category and source below, then expanded with the four string arrays
				    		// looked up by resource id.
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
					// A CANCEL that came in during expand is caught here, so the built playlist is
					// dropped and currentPlaylist stays as it was.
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
			                		"com.belnono.Radio224524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                broadcast.addCategory(
			                		Intent.CATEGORY_DEFAULT);
			                // Stored before the broadcast goes out, so receivers reading
			                // getCurrentPlaylist get the expanded playlist.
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
			} else if ("com.belnono.Radio224524.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio224524_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(
						"com.belnono.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename); 
            } else if ("com.belnono.Radio224524.PlaylistManager.action.CANCEL".equals(action)){
            	//cancellation is handled in onStartCommand
            }
		}
	}

	/**
	 * Because this runs on the main thread when an intent arrives, CANCEL does not wait for queued
	 * intents: it sets the flag, marks the store cancelled, cancels the expander and calls
	 * stopSelf. The CANCEL intent still reaches super and the queue, where onHandleIntent does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belnono.Radio224524.PlaylistManager.action.CANCEL".equals(action)) {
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
