/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * stored playlist and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Results travel two ways: the Playlist
 * object goes through the static currentPlaylist field with a broadcast announcing it, while each
 * step's PlaylistStatus is kept in a field and mirrored into a private preferences store that the
 * static getStatus helpers read. EXPAND and SAVE work on whatever a LOAD or an earlier EXPAND put
 * into currentPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread, before
 * it would be queued behind the running job.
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

public class Radio224258_PlaylistManager
extends IntentService {
    
    /**
     * Volatile because it is written on the worker thread and read by other components through the
     * static accessors. It stays null until a load or expand succeeds or setCurrentPlaylist is
     * called.
     */
    private static volatile Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing here clears
     * it, so once it is set, every later load or expand in this service instance reports as
     * cancelled.
     */
    private volatile boolean cancelRequested;
    
    /**
     * Hold the loader or expander of the job in progress, so that a cancel or onDestroy can stop
     * it from another thread. Each new job replaces them.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio224258_PlaylistManager() {
        super("Radio224258_PlaylistManager");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent, which runs only after the current job
            // ends. This way the flag and the cancel calls reach a job already in progress, and
            // stopSelf asks the service to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running; otherwise a loader that is still
        // reading or writing is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader != null) {
            try {
                // Taken before the load, so the age is measured from when reading began.
                long nowMillisecs = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // A cancelled load leaves the status as it was and a failed one sets ERROR_LOADING;
                // both return null.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                    if (this.playlistLoader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long ageMillisecs = nowMillisecs - this.playlistLoader.timestamp;
                    // A max age of zero or less turns the age check off. Otherwise the stored
                    // timestamp must be no later than now and at most maxAgeMillisecs old. With
                    // the one-day default of 86,400,000 ms, a playlist stored 25 hours earlier has
                    // an age of 90,000,000 ms and is STALE, and one dated in the future has a
                    // negative age and is also STALE.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        // Load was successful!
                        playlist = this.playlistLoader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        // The stored playlist is too old.
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ignored) {
                // FileNotFoundException is caught before the general IOException handler, so a
                // missing file becomes NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for every outcome except FRESH; the caller reads status to tell the reasons apart.
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorOccurred;
        errorOccurred = false;
        // A null playlist or a null or empty filename is never attempted and ends as ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            
            setStatus(PlaylistStatus.SAVING);
            // Putting the writer in playlistLoader lets onDestroy see it, and onDestroy leaves it
            // running while status is SAVING.
            this.playlistLoader = new Playlist.PlaylistFile(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    // Save was successful!
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Report status back to the UI
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    errorOccurred = true;
                }
            }
            else {
                return;
            }
        }
        else {
            errorOccurred = true;
        }
        
        // The error broadcast carries status ERROR_SAVING and the filename, which may be null.
        if (errorOccurred) {
            // Report status back to the UI
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Broadcast actions this service sends. Receivers learn results only through these, while the
     * playlist itself is left in currentPlaylist.
     */
    static final String BROADCAST_ERROR = "com.belnono.Radio224258.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belnono.Radio224258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.belnono.Radio224258.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.belnono.Radio224258.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.belnono.Radio224258.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Name of the private preferences file where setStatus stores the status under STATUS_KEY, so
     * static callers can read it without a service instance.
     */
    static final String STORE_NAME = "com.belnono.Radio224258.PlaylistManager";
    
    /**
     * Intent actions handled by onHandleIntent, except CANCEL, which onStartCommand acts on.
     */
    static final String ACTION_CANCEL = "com.belnono.Radio224258.PlaylistManager.action.CANCEL";
    static final String ACTION_LOAD = "com.belnono.Radio224258.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.belnono.Radio224258.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.belnono.Radio224258.PlaylistManager.action.SAVE";
    
    static final String EXTRA_FILENAME = "com.belnono.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.belnono.PlaylistManager.extra.STATUS";
    
    /**
     * Ids of string-array resources for EXPAND. The four arrays are passed to the expander in the
     * order URLs, titles, descriptions and track types.
     */
    static final String EXTRA_FILES_RES_ID = "com.belnono.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.belnono.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    static final String EXTRA_PLAYLIST_ID = "com.belnono.PlaylistManager.extra.PLAYLIST_ID";
    
    static final String STATUS_KEY = "STATUS";
    
    /**
     * Every status change goes through here, so the field and the stored copy agree. commit
     * returns only after the write, so a getStatus call made after setStatus returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
        // Also stash in preferences
        SharedPreferences sp = getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(STATUS_KEY, newStatus.name());
                ed.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells the receiver which failure or cancellation happened, for
        // example ERROR_SAVING or CANCELLED_EXPANDING.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        // Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        if (sp != null && sp.contains(STATUS_KEY)) {
            value = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand may end with
        // a save.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // Set before the filename check, so even a rejected request passes through LOADING
                // before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; passing zero or less accepts any
                // age.
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                if (filename != null && !"".equals(filename)) {
                    
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel takes precedence over whatever the load returned, including a FRESH
                    // playlist.
                    if (cancelRequested
                            || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        // This playlist load has been stopped in some way. Post
                        // result
                        // of this via a broadcast intent to the UI ...
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        
                        if (playlist != null) {
                            if (playlist != null) {
                                // Post result of this via a broadcast intent to
                                // the UI ...
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The playlist itself is handed over through
                                // a static field.
                                currentPlaylist = playlist;
                                
                                i.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(i);
                            }
                        }
                        else {
                            // Post result of this via a broadcast intent to the
                            // UI ...
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist tells the UI why the load failed:
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already in currentPlaylist from a LOAD or an earlier
                // EXPAND. With none, it ends as ERROR_EXPANDING and the broadcast carries no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    
                    // Captured now so that cancel and error broadcasts can still name the playlist
                    // after the local variable is cleared.
                    String playlistId = playlist.id;
                    
                    // Resource ids default to 0; getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, which ends the expand as ERROR_EXPANDING.
                    int streamsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so a save can still be requested;
                    // savePlaylist then ends it as ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel received before this job started is reported without reading any
                    // resources.
                    if (cancelRequested) {
                        playlist = null;
                        
                        // This playlist expand has been cancelled:
                        // broadcast that fact.
                        //
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else {
                        // Try to expand, then notify success/failure.
                        
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                
                                // Get a Playlist Expander.
                                playlistExpander =
                                        new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                // The expander is already in the field, where a cancel or
                                // onDestroy can reach it while expand runs.
                                if (playlistExpander != null) {
                                    
                                    try {
                                        // Get arrays from resources.
                                        String[] expanderUrls = resources.getStringArray(streamsResId);
                                        String[] expanderTitles = resources.getStringArray(titlesResId);
                                        String[] expanderDescriptions =
                                                resources.getStringArray(descriptionsResId);
                                        String[] expanderTypes =
                                                resources.getStringArray(trackTypesResId);
                                    
                                        // Copies the metadata that the expander's constructor does
                                        // not take, so the built playlist keeps it.
                                        playlistExpander.description = playlist.description;
                                        playlistExpander.category = playlist.category;
                                        playlistExpander.author = playlist.author;
                                        playlistExpander.source = playlist.source;
                                    
                                        // Expand
                                        playlist = playlistExpander.expand(expanderUrls, expanderTitles,
                                                expanderDescriptions, expanderTypes)
                                                .build();
                                    } catch (Resources.NotFoundException e) {
                                        // Reported below as ERROR_EXPANDING.
                                        playlist = null;
                                    }
                                }
                                else {
                                    playlist = null;
                                }
                            }
                            else {
                                playlist = null;
                            }
                        }
                    }
                    
                    // A cancel that arrives during expansion is detected through the flag or the
                    // expander and reported instead of the result.
                    if (cancelRequested
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        // This playlist expand has been cancelled:
                        // broadcast that fact.
                        //
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        // Status becomes EXPANDED first; the optional save then moves it on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (playlist != null) {
                            // Expansion was successful!
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            if (playlist != null) {
                                // Post result of this via a broadcast intent to
                                // the UI ...
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The playlist itself is handed over through
                                // a static field.
                                currentPlaylist = playlist;
                                
                                // Only the id is sent; receivers fetch the expanded playlist from
                                // currentPlaylist.
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                
                                sendBroadcast(i);
                            }
                            
                            // Save playlist if requested.
                            if (save) {
                                // Runs on this worker thread after the broadcast, so receivers may
                                // see EXPANDED while the file is still being written.
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            // Expansion has failed!
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null currentPlaylist or a missing filename
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
            
        }
    }
}
