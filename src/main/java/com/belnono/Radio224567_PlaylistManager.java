/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch by intent action, and reports each outcome as a broadcast with the default
 * category. The current playlist lives in a static field. LOAD fills it from a file, EXPAND
 * replaces it with a version built from string-array resources, and SAVE writes it back, so EXPAND
 * and SAVE need an earlier LOAD or setPlaylist. setStatus records every status change and also
 * stores it in private shared preferences, which the static readers poll. A CANCEL intent acts in
 * onStartCommand on the main thread, flagging the volatile fields the worker checks.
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

public class Radio224567_PlaylistManager extends IntentService {


    /**
     * This is the last status set on this instance. broadcastError and the not-loaded broadcast
     * read it, so setStatus must run before them. onDestroy checks it to let a save finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL in onStartCommand sets this, and nothing in this class clears it, so it stays
     * true for the rest of this instance. LOAD and EXPAND test it; SAVE does not.
     */
    private volatile boolean cancelled;
    /**
     * This is volatile because the worker thread assigns it while onStartCommand and onDestroy, on
     * the main thread, may mark it cancelled. It holds the reader of the latest load or the writer
     * of the latest save.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * This holds the expander of the most recent EXPAND and stays set after that request ends, so
     * later cancel checks in LOAD and EXPAND still see it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * This is the process-wide current playlist, shared by all requests and by callers of
     * getPlaylist and setPlaylist. A successful LOAD or EXPAND replaces it, and so does
     * setPlaylist.
     */
    private static volatile Playlist playlist;


    /**
     * Reads the status that setStatus persisted, and falls back to UNKNOWN when the preferences or
     * the key are absent. A stored name that matches no constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        SharedPreferences sp = cw.getSharedPreferences("com.belnono.Radio224567.PlaylistManager", Context.MODE_PRIVATE);
        return ((sp != null) && sp.contains("STATUS")
                ? PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * This reads the persisted value, so it reflects the last setStatus call of this service
     * rather than a live check of work in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the shared reference. It is null until a LOAD, EXPAND or setPlaylist stores a
     * playlist.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE request will act on.
     */
    static void setPlaylist(Playlist playlist) {
        Radio224567_PlaylistManager.playlist = playlist;
    }


    public Radio224567_PlaylistManager() {

        // IntentService uses this name for the worker thread that runs onHandleIntent.
        super("Radio224567_PlaylistManager");
    }

    /**
     * Returns null on cancel, read failure, stale data, a missing file or an IOException. Only the
     * fresh case leaves status FRESH; cancel leaves it at LOADING and read failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (null != loader) {
            try {
                // The time is taken before the read, so the age is measured from when the request
                // started rather than after a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // Cancel is tested first, but if the load also failed, ERROR_LOADING is still set.
                // A plain cancel leaves the status for onHandleIntent to replace.
                if ((loader.isCancelled()) || (loader.isFailed())) {
                    playlist = null;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long timestamp = loader.timestamp;
                    long diff = now - timestamp;
                    // A max age of zero or less turns this check off. With the default of one day
                    // (86,400,000 ms), a file stamped 90,000,000 ms before now gives a diff of
                    // 90,000,000 and is STALE. A timestamp later than now gives a negative diff
                    // and is also STALE.
                    if ((maxAgeMillisecs > 0L) && (diff < 0L || diff > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only fresh data is converted, so a stale file is read but never turned
                        // into a Playlist.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to the named file, then either broadcasts PLAYLIST_SAVED with the
     * filename or sets ERROR_SAVING and broadcasts an error. A null playlist, or a null or empty
     * filename, fails without touching any file.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if ((playlist != null) && (playlistFilename != null) && !("".equals(playlistFilename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field. While the write runs, onDestroy sees SAVING and
            // leaves it alone, but a CANCEL in onStartCommand can still mark it cancelled.
            loader = new Playlist.PlaylistFile(playlist);
            if (null != loader) {
                try {
                    loader.save(this, playlistFilename);
                    // The status is set before the broadcast, so a receiver that calls readStatus
                    // sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.belnono.Radio224567.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", playlistFilename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Updates the in-memory status, then persists its name with commit, which writes synchronously
     * on the calling thread. readStatus elsewhere therefore sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.belnono.Radio224567.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    /**
     * Carries the current status name, so every caller sets the specific error status first. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.belnono.Radio224567.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnono.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra("com.belnono.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise, an active read or write is flagged as
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
        }
        // A pending or running expansion is stopped so it does not outlive the service.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests arrive here one at a time on the worker thread. The action string must match
        // exactly, and any other action is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (("com.belnono.Radio224567.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String playlistFilename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");
                // Without this extra the max age is one day. Passing zero or a negative value
                // accepts a file of any age.
                long maxAgeMillisecs = intent.getLongExtra("com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((playlistFilename != null) && !("".equals(playlistFilename))) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancel takes priority over a loaded result: even a fully read playlist is
                    // dropped and not stored. The expander test uses whatever the last EXPAND left
                    // in that field.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlist_loaded_intent = new Intent();
                            playlist_loaded_intent.setAction("com.belnono.Radio224567.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlist_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getPlaylist get the new one.
                            Radio224567_PlaylistManager.playlist = playlist;
                            playlist_loaded_intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(playlist_loaded_intent);
                        }
                    }
                    else {
                        Intent playlist_not_loaded_intent = new Intent();
                        playlist_not_loaded_intent.setAction("com.belnono.Radio224567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlist_not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        playlist_not_loaded_intent.putExtra("com.belnono.PlaylistManager.extra.STATUS", status.name());
                        playlist_not_loaded_intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(playlist_not_loaded_intent);
                    }
                }
                else {
                    // A null or empty filename is reported as a load error, and no file is read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            }
            else if (("com.belnono.Radio224567.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a concurrent setPlaylist cannot
                // swap the playlist partway through this request.
                Playlist playlist = Radio224567_PlaylistManager.playlist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing id extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, caught below.
                    int filesResId = intent.getIntExtra("com.belnono.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.belnono.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty.
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = (!("".equals(filename)) && intent.getBooleanExtra("com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // This is checked before any resource work. The early return skips the outcome
                    // handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expansion starts, so a
                            // CANCEL arriving midway can reach it through onStartCommand.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The metadata is copied from the current playlist, while the
                                    // tracks come only from the four resource arrays.
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;
                                    expander.author = playlist.author;
                                    expander.source = playlist.source;

                                    expandedPlaylist = expander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    // Left null, so this ends as ERROR_EXPANDING below.
                                }
                            }
                        }
                    }
                    // This checks the cancel flag and the expander from this run, or one left over
                    // from an earlier run if this run never created one.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent playlist_expanded_intent = new Intent();
                            playlist_expanded_intent.setAction("com.belnono.Radio224567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlist_expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // and before any save, so a SAVE queued afterwards writes this
                            // version.
                            Radio224567_PlaylistManager.playlist = expandedPlaylist;
                            playlist_expanded_intent.putExtra("com.belnono.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(playlist_expanded_intent);
                        }
                        // The optional save runs after EXPANDED is broadcast, then moves the
                        // status to SAVING and on to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no loaded playlist there is nothing to expand. playlistId is still null
                    // here, so the error carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (("com.belnono.Radio224567.PlaylistManager.action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again on valid input. On invalid input it replaces this
                // status with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio224567_PlaylistManager.playlist;
                String filename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if (("com.belnono.Radio224567.PlaylistManager.action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker is still busy with an earlier request.
            if (("com.belnono.Radio224567.PlaylistManager.action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy. The CANCEL intent
                // is still handed to super.onStartCommand below, and onHandleIntent treats it as a
                // no-op.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
