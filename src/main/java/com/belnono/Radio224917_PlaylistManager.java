/*
 * Runs playlist load, expand and save requests one at a time on this IntentService's worker
 * thread, and handles cancel requests at once in onStartCommand on the calling thread. Each step
 * records a PlaylistStatus in a field and in shared preferences, so the static status queries work
 * from any component even when the service is not running. A loaded or expanded playlist goes into
 * the static cache, and expand and save act on that cache, so a successful load or
 * setCachedPlaylist must come first. Outcomes reach consumers as broadcasts that carry the
 * filename, status or playlist ID as extras.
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

/**
 * This is a service which handles the loading, expanding and saving of playlists asynchronously.
 * It sends broadcast Intents to tell consumers of events, and maintains a cached copy of the
 * currently-loaded playlist that it loaded.
 */
public class Radio224917_PlaylistManager extends IntentService {

    /**
     * Action names that onHandleIntent matches; CANCEL is acted on only in onStartCommand, and
     * onHandleIntent ignores it.
     */
    private static final String ACTION_LOAD = "com.belnono.Radio224917.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.belnono.Radio224917.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.belnono.Radio224917.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.belnono.Radio224917.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent to consumers, each with CATEGORY_DEFAULT; ERROR carries the current
     * status plus the filename or playlist ID when known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.belnono.Radio224917.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belnono.Radio224917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belnono.Radio224917.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.belnono.Radio224917.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.belnono.Radio224917.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by incoming requests and outgoing broadcasts; FILENAME names the file to
     * load or save and is echoed back in LOADED, NOT_LOADED, SAVED and ERROR broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.belnono.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.belnono.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.belnono.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * When absent, a load uses one day; zero or a negative value turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.belnono.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belnono.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the FILENAME extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Radio224917_PlaylistManager() {
        super("Radio224917_PlaylistManager");
    }

    /**
     * Static, so the cached playlist outlives any one service instance and is shared by every
     * caller in the process.
     */
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }
    /**
     * Lets callers seed the playlist that EXPAND and SAVE work on without loading a file.
     */
    static void setCachedPlaylist(Playlist pl) {cachedPlaylist = pl;}

    /**
     * EXPANDING counts as loading, and in isSaving as saving too, because an expand can end in a
     * save. All three read the persisted status, not a live flag.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus stat = getStatus(ctx);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus stat = getStatus(ctx);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are missing; it reads the same file
     * and key that setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        // get last known status.
        SharedPreferences sp = ctx.getSharedPreferences("com.belnono.Radio224917.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // valueOf throws if the stored name no longer matches a PlaylistStatus
                // constant.
                stat = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return stat;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the open store is left alone, so a write is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            // if there's a stream/connection open, consider it aborted.
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                }
            }
        }
        // The expander field keeps the last expansion, so only one still running or waiting is
        // cancelled.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used when the caller gives no maximum age.
                final long maxFileAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends as ERROR_LOADING; with null, the ERROR broadcast
                // has no filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxFileAgeMilliSecs);

                    // A cancel wins even when a playlist came back, so the cache is untouched and
                    // consumers see CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            // tell people our playlist has been loaded
                            Intent broadcastPlaylistLoaded = new Intent();
                            broadcastPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced only on success, and before the broadcast, so
                            // receivers that call getCachedPlaylist see the new playlist.
                            cachedPlaylist = pl;
                            broadcastPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastPlaylistLoaded);
                        }
                    } else {
                        // tell people our playlist load failed.
                        Intent broadcastPlaylistNotLoaded = new Intent();
                        broadcastPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, e.g. STALE for a file
                        // older than the maximum age or NOT_FOUND for a missing file.
                        broadcastPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        broadcastPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastPlaylistNotLoaded);
                    }
                } else {
                    // filename wasn't specified... it's an error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the cached playlist; with none cached it ends at once as
                // ERROR_EXPANDING with an ERROR broadcast that has no extras but the status.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getCachedPlaylist();
                String plID = null;
                if (pl != null) {
                    plID = pl.id;
                    Playlist newPl = null;
                    // A missing extra gives resource id 0, and getStringArray then throws
                    // Resources.NotFoundException, which ends the expand as ERROR_EXPANDING.
                    int filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveFileAfterExpanding = false;
                    // A null filename also passes this test, so a save requested without a
                    // filename reaches savePlaylist, which then reports ERROR_SAVING.
                    if (!"".equals(saveFileName))
                        saveFileAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        // expand the playlist...
                        if (pl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // do the expansion.
                                expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                                if (expander != null) {
                                    try {
                                        String[] theFiles = res.getStringArray(filesArrayID);
                                        String[] theTitles = res.getStringArray(titlesArrayID);
                                        String[] theDescriptions = res.getStringArray(descsArrayID);
                                        String[] theTrackTypes = res.getStringArray(trackTypesArrayID);
                                        // The expander is built from the ID and name only, so the
                                        // other metadata is copied across before the new playlist
                                        // is built.
                                        expander.description = pl.description;
                                        expander.source = pl.source;
                                        expander.author = pl.author;
                                        expander.category = pl.category;
                                        newPl = expander.expand(theFiles, theTitles, theDescriptions, theTrackTypes).build();
                                    } catch (Resources.NotFoundException e) {
                                        // newPl stays null, so this ends as ERROR_EXPANDING below.
                                    }
                                }
                            }
                        }
                    }

                    // onStartCommand can set the flag or cancel the expander while expand() runs,
                    // so a cancel wins over any result.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plID);
                    } else {
                        if (newPl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Expansion succeeded.  Broadcast the fact, and save the file.
                            if (newPl != null) {
                                // tell people our new playlist has been expanded.
                                Intent broadcastPlaylistExpanded = new Intent();
                                broadcastPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the cache, and the status is set
                                // to EXPANDED before the broadcast; a requested save then moves it
                                // on to SAVING and SAVED or ERROR_SAVING.
                                cachedPlaylist = newPl;
                                broadcastPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
                                sendBroadcast(broadcastPlaylistExpanded);
                            }
                            // The save runs after the EXPANDED broadcast, so consumers receive
                            // EXPANDED first and then SAVED or ERROR.
                            if (saveFileAfterExpanding) {
                                savePlaylist(newPl, saveFileName);
                            }
                        } else {
                            // Expansion failed.  Broadcast the fact.  Save file not expanded.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, plID);
                        }
                    }
                } else {
                    // Nothing cached to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the cached playlist; a null cache or a null or empty filename ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = getCachedPlaylist();
                savePlaylist(pl, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If this is the playlist manager's action cancel action, then abort the file loading/expansion.
        // This occurs in the calling thread so that we immediately react to the cancellation request
        // even if we're in a different Intent, and, implicitly, in a different thread from
        // onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // set a cancellation flag to prevent any pending actions
                cancelled = true;
                // Written from the calling thread while the worker may still be inside load or
                // save; the fields are volatile so that the worker sees the change.
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping leads to onDestroy, which cancels any expander still running.
                stopSelf();
            }
        }
        // The cancel intent still goes to super, which queues it for onHandleIntent, where it
        // matches no action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and is fresh enough;
     * otherwise it returns null with the reason left in the status. The new store goes into the
     * loader field so that a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the file's
                // age.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel without a failure leaves the status at LOADING, and onHandleIntent then
                // turns it into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // the connection or file open operation was cancelled, or it failed.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // age of the stored playlist
                    long fileAgeMillisecs = startTime - loader.timestamp;
                    // boolean to store whether or not we should load the file into memory
                    boolean shouldLoad = true;
                    // determine if the file is too "old".
                    if (maxFileAgeMillisecs > 0) {
                        // E.g. with a maximum of 86,400,000 ms and a file stamped 90,000,000 ms
                        // before the start, the age exceeds the maximum and the file is STALE; a
                        // timestamp later than the start gives a negative age and is also treated
                        // as stale.
                        if (fileAgeMillisecs < 0 || fileAgeMillisecs > maxFileAgeMillisecs) {
                            shouldLoad = false;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    if (shouldLoad) {
                        // The status becomes FRESH once toPlaylist returns.
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass and would otherwise never be reached here.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Replaces the loader field with a store wrapping the playlist; the SAVING status keeps
     * onDestroy from marking this write cancelled.
     */
    private void savePlaylist(Playlist plToSave, String fileToSave) {
        if (plToSave != null && fileToSave != null && !"".equals(fileToSave)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(plToSave);
            if (loader != null) {
                try {
                    loader.save(this, fileToSave);
                    // The status is SAVED before the broadcast goes out, so receivers that call
                    // getStatus see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    // tell people our playlist has been saved.
                    Intent broadcastPlaylistSaved = new Intent();
                    broadcastPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastPlaylistSaved.putExtra(EXTRA_FILENAME, fileToSave);
                    sendBroadcast(broadcastPlaylistSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileToSave, null);
                }
            }
        } else {
            // no playlist passed in to save, so we can't save a null one.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileToSave, null);
        }
    }

    /**
     * commit writes the status synchronously, so a getStatus call from another component right
     * after this one reads the new value.
     */
    private void setStatus(PlaylistStatus stat) {
        this.status = stat;
        // save last known status.
        SharedPreferences sp = getSharedPreferences("com.belnono.Radio224917.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", stat.name());
                spe.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the status before calling
     * this.
     */
    private void broadcastError(String filename, String plID) {
        Intent broadcastError = new Intent();
        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastError.putExtra(EXTRA_FILENAME, filename);
        if (plID != null)
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, plID);
        sendBroadcast(broadcastError);
    }

    /**
     * Static, and volatile like the instance fields below, since the main thread may set it while
     * the worker thread reads it.
     */
    private static volatile Playlist cachedPlaylist = null;
    /**
     * Starts at UNKNOWN in every new instance, while the persisted copy keeps the last status
     * across instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request; no shown code clears it, so it stays set for the life of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Both hold the most recent operation and keep it after that operation ends.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

}
