/*
 * Performs the load, expand and save requests for a playlist in the background, one at a time on
 * the IntentService worker thread, and announces every result through a broadcast. A static field
 * holds the playlist shared between requests. LOAD reads it from a file, EXPAND rebuilds it from
 * string-array resources, and SAVE writes it out, so EXPAND and SAVE rely on an earlier LOAD or
 * setPlaylist. setStatus both records each status on the instance and persists it in private
 * shared preferences for the static readers. CANCEL is handled in onStartCommand on the main
 * thread, through volatile fields the worker checks.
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

public class Radio224568_PlaylistManager extends IntentService {


    /**
     * These are the current status of this instance. Error and not-loaded broadcasts copy its
     * name, which is why each outcome calls setStatus before broadcasting. onDestroy also reads it
     * to avoid interrupting a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, on CANCEL, and no code in this class resets it. LOAD and
     * EXPAND requests handled afterwards by this instance see it; SAVE ignores it.
     */
    private volatile boolean cancelled;
    /**
     * The worker thread writes this, and the main thread may flag it cancelled from onStartCommand
     * or onDestroy, hence volatile. It refers to the reader or writer of the latest file
     * operation.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * This holds the expander created by the most recent EXPAND. It persists after that request,
     * so later LOAD and EXPAND cancel checks still consult it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * This single playlist is visible to every request and to getPlaylist and setPlaylist callers.
     * It changes on a successful LOAD or EXPAND, or through setPlaylist.
     */
    private static volatile Playlist playlist;


    /**
     * Returns UNKNOWN when the preferences or the STATUS key are absent, otherwise the stored
     * constant. A stored name that is not a constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        SharedPreferences sp = cw.getSharedPreferences("com.belnono.Radio224568.PlaylistManager", Context.MODE_PRIVATE);
        return ((sp != null) && sp.contains("STATUS")
                ? PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * The persisted value is what counts here, so this reports the last status written, not
     * whether work is actually running now.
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
     * The playlist is returned by reference. It stays null until a LOAD, EXPAND or setPlaylist
     * supplies one.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Whatever is set here is what the next EXPAND or SAVE works on.
     */
    static void setPlaylist(Playlist playlist) {
        Radio224568_PlaylistManager.playlist = playlist;
    }

    public Radio224568_PlaylistManager() {
        // IntentService gives this name to the worker thread on which onHandleIntent runs.
        super("Radio224568_PlaylistManager");
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an IOException. Cancel leaves
     * the status at LOADING; read failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (null != loader) {
            try {
                // The clock is read before loading, so the age check uses the request start time
                // and a slow read does not add to the measured age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // When the loader is both cancelled and failed, ERROR_LOADING is still recorded. A
                // plain cancel leaves the final status to onHandleIntent.
                if ((loader.isCancelled()) || (loader.isFailed())) {
                    playlist = null;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long timestamp = loader.timestamp;
                    long diff = now - timestamp;
                    // A max age of zero or less disables the check. For example, with a max age of
                    // 3,600,000 ms, a file written 5,000,000 ms ago gives a diff of 5,000,000 and
                    // is STALE. A file stamped in the future gives a negative diff and is STALE as
                    // well.
                    if ((maxAgeMillisecs > 0L) && (diff < 0L || diff > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only data that passes the age check is converted into a Playlist.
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
     * On success, broadcasts PLAYLIST_SAVED with the filename. On an IOException, or when the
     * playlist or filename is null or the filename is empty, it sets ERROR_SAVING and broadcasts
     * an error instead.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if ((playlist != null) && (playlistFilename != null) && !("".equals(playlistFilename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now points at the writer. onDestroy skips it while the status is
            // SAVING, but a CANCEL can still set its state to CANCELLED.
            loader = new Playlist.PlaylistFile(playlist);
            if (null != loader) {
                try {
                    loader.save(this, playlistFilename);
                    // SAVED is recorded before the broadcast, so receivers that query readStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.belnono.Radio224568.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * The field is updated first, then the name is written with commit, which blocks until stored.
     * Other components reading the preferences therefore see the change once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.belnono.Radio224568.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    /**
     * The status extra reflects whatever setStatus last stored, so callers set the error status
     * beforehand. The filename and id extras are present only when not null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.belnono.Radio224568.PlaylistManager.broadcast.ERROR");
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
        // During a save, the loader is allowed to keep writing. In any other state, an active read
        // or write is marked as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
        }
        // Any expansion still pending or running is cancelled as the service shuts down.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers one intent at a time here. Actions other than the four exact
        // strings below do nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (("com.belnono.Radio224568.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String playlistFilename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");
                // This defaults to one day (86,400,000 ms). A value of zero or less lets a file of
                // any age load.
                long maxAgeMillisecs = intent.getLongExtra("com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((playlistFilename != null) && !("".equals(playlistFilename))) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Even a fully read playlist is discarded, and not stored, if a cancel is seen
                    // here. The expander checked is whichever one the last EXPAND left behind.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlist_loaded_intent = new Intent();
                            playlist_loaded_intent.setAction("com.belnono.Radio224568.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlist_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Storing the playlist before broadcasting means a receiver calling
                            // getPlaylist immediately gets the loaded one.
                            Radio224568_PlaylistManager.playlist = playlist;
                            playlist_loaded_intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(playlist_loaded_intent);
                        }
                    }
                    else {
                        Intent playlist_not_loaded_intent = new Intent();
                        playlist_not_loaded_intent.setAction("com.belnono.Radio224568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlist_not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status from loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                        // tells receivers why no playlist was loaded.
                        playlist_not_loaded_intent.putExtra("com.belnono.PlaylistManager.extra.STATUS", status.name());
                        playlist_not_loaded_intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(playlist_not_loaded_intent);
                    }
                }
                else {
                    // Without a usable filename, no read is attempted and a load error is
                    // reported.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            }
            else if (("com.belnono.Radio224568.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps this request working on one playlist even if setPlaylist runs
                // meanwhile.
                Playlist playlist = Radio224568_PlaylistManager.playlist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each missing id extra becomes 0. Looking up 0 with getStringArray throws
                    // Resources.NotFoundException, which the catch below absorbs.
                    int filesResId = intent.getIntExtra("com.belnono.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.belnono.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");
                    // The save happens only with SAVE_AFTER_EXPANDING set and a filename that is
                    // not empty. A null filename passes here, but savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = (!("".equals(filename)) && intent.getBooleanExtra("com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // This early cancel check returns before any resources are read and bypasses
                    // the outcome handling further down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander goes into the field before the work starts, so
                            // onStartCommand can cancel it while the expansion is still running.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The descriptive fields are carried over from the current
                                    // playlist. The track lists come solely from the resource
                                    // arrays.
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
                    // Besides the cancel flag, this may test an expander left over from an earlier
                    // request if this one created none.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent playlist_expanded_intent = new Intent();
                            playlist_expanded_intent.setAction("com.belnono.Radio224568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlist_expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist becomes the expanded one before the broadcast
                            // and before saving, so a later SAVE request writes it.
                            Radio224568_PlaylistManager.playlist = expandedPlaylist;
                            playlist_expanded_intent.putExtra("com.belnono.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(playlist_expanded_intent);
                        }
                        // Saving follows the EXPANDED broadcast and advances the status through
                        // SAVING to SAVED or ERROR_SAVING.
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
                    // No playlist is loaded, so expansion cannot start, and the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (("com.belnono.Radio224568.PlaylistManager.action.SAVE").equals(action)) {
                // savePlaylist repeats SAVING for valid input, or overwrites it with ERROR_SAVING
                // when the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio224568_PlaylistManager.playlist;
                String filename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if (("com.belnono.Radio224568.PlaylistManager.action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, ahead of the queue, so the cancel reaches a request
            // the worker is already running.
            if (("com.belnono.Radio224568.PlaylistManager.action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf requests shutdown, which triggers onDestroy. The CANCEL intent still
                // reaches super.onStartCommand below, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
