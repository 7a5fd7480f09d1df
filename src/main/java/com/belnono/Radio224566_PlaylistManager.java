/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the Intent action and the Radio224566 action strings. Each step records
 * progress through setStatus, which keeps a volatile field and a shared-preferences entry that the
 * static helpers read back. Outcomes are reported as broadcasts carrying a filename or playlist
 * id. A loaded or expanded playlist is held in the static currentPlaylist that EXPAND and SAVE
 * read, so one of those must be set first. CANCEL is acted on in onStartCommand on the main
 * thread, where it flags the running file or expand task.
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

public class Radio224566_PlaylistManager extends IntentService {
    /**
     * The current load or save task. Each loadPlaylist and savePlaylist call replaces it, and
     * onStartCommand and onDestroy read it from the main thread while the worker uses it, hence
     * volatile.
     */
    private volatile Playlist.PlaylistFile fileTask;
    /**
     * The expander from the latest EXPAND, kept so that CANCEL or onDestroy can stop it, and later
     * checked by LOAD for a cancel.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile PlaylistStatus status;
    /**
     * Only a CANCEL in onStartCommand sets this, and nothing in this class clears it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it survives service instances and is reachable through getPlaylist.
     */
    private static volatile Playlist currentPlaylist;

    public Radio224566_PlaylistManager() {
        super("Radio224566_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN. The stored preference keeps the last value
        // written until setStatus runs again.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only for a load that neither failed nor was cancelled and is within the
     * age limit. Otherwise it returns null, with the status telling the caller why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        long ageMillis;
        fileTask = new Playlist.PlaylistFile();

        if (fileTask != null) {
            try {
                // Time is taken before the load, so the time spent reading does not add to the
                // file's age.
                long nowMillis = System.currentTimeMillis();

                fileTask.load(this, filename);

                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    ageMillis = nowMillis - fileTask.timestamp;

                    // A maxAgeMillis of zero or less skips the check. For example, with the
                    // 86,400,000 ms default, a file saved 30 hours ago is 108,000,000 ms old, so
                    // it is STALE. A future timestamp also counts as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileTask.isFailed()) {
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
     * Gives the last committed status without needing a running service, or UNKNOWN if none has
     * been stored. valueOf maps back the name that setStatus wrote.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(
                "com.belnono.Radio224566.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Supplies the playlist that EXPAND and SAVE use, without a LOAD.
     */
    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null source, or a null or empty filename, gives ERROR_SAVING and an error broadcast, and
     * no file task is made.
     */
    private void savePlaylist(Playlist source, String filename)
    {
        //  Called after expanding a playlist when saving was requested,
        //  or for the save action in onHandleIntent.

        if (source == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            // Reset here because after an expand the status still reads EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // Replacing fileTask first means a CANCEL during the save flags this task, not the
            // earlier load.
            fileTask = new Playlist.PlaylistFile(source);

            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction("com.belnono.Radio224566.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.belnono.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);

                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        //  Because the status stored in the instance variable is volatile, it can
        //  be read from a thread other than the main UI thread without worrying
        //  about whether the value is correct.

        status = newStatus;

        //  The status is also stored in shared preferences so that the status
        //  can be checked even if the PlaylistManager is not currently loaded
        //  in memory.

        SharedPreferences sp = getSharedPreferences(
                "com.belnono.Radio224566.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                // commit is synchronous, so the stored status is up to date before the broadcast
                // that follows.
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the failing status first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction("com.belnono.Radio224566.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.belnono.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            i.putExtra("com.belnono.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            i.putExtra("com.belnono.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(i);
    }

    //region Static Helper Methods

    static boolean isExpanding(final ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context)
    {
        // EXPANDING is reported as loading here, and as saving in isSaving.
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //endregion

    //region Lifecycle methods.

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Reading or writing file tasks are flagged cancelled, except while the status is SAVING,
        // so an active save is not interrupted here.
        if (status != PlaylistStatus.SAVING && fileTask != null &&
                (fileTask.isReading() || fileTask.isWriting())) {
            fileTask.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        }

        if (expandTask != null &&
                (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    //endregion

    //region IntentService overrides


    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;

        if (intent != null) {
            action = intent.getAction();

            if ("com.belnono.Radio224566.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");
                // A missing max-age extra means a file older than a day counts as stale.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancelled expander left from an earlier EXPAND also marks this load as
                    // CANCELLED_LOADING.
                    if (!cancelled &&
                            ((fileTask == null || !fileTask.isCancelled()) &&
                                    (expandTask == null || !expandTask.isCancelled()))) {
                        if (playlist == null) {
                            Intent i = new Intent();
                            i.setAction("com.belnono.Radio224566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist set, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            i.putExtra("com.belnono.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.belnono.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);

                        } else {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction("com.belnono.Radio224566.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before broadcasting, so receivers calling getPlaylist
                                // get the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra("com.belnono.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(i);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if ("com.belnono.Radio224566.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy guards against setPlaylist swapping the field mid-expand, and
                // playlistId keeps the source id for error broadcasts.
                Playlist source = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (source != null) {
                    String playlistId = source.id;
                    Resources resources = null;

                    // A missing resource id defaults to 0, which is not a valid resource, so
                    // getStringArray throws NotFoundException and the expand ends as
                    // ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(
                            "com.belnono.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.belnono.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename still honours the flag,
                    // and savePlaylist then fails with ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ?
                            false :
                            intent.getBooleanExtra("com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived before this point ends the expand before any resources
                    // are loaded.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;

                    } else {
                        if (source != null) {
                            if ((resources = getResources()) != null) {
                                // The expander is built from the source id and name, then gets the
                                // rest of the source's metadata copied onto it.
                                expandTask = new Playlist.PlaylistExpander(source.id, source.name);

                                if (expandTask != null) {
                                    try {
                                        String[] filenames = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                                        expandTask.description = source.description;
                                        expandTask.category = source.category;
                                        expandTask.author = source.author;
                                        expandTask.source = source.source;

                                        // The four string arrays, looked up from the Intent's
                                        // resource ids, are combined as filenames, titles,
                                        // descriptions and track types.
                                        expandedPlaylist = expandTask.expand(filenames, titles, descriptions, trackTypes).build();
                                    } catch (Resources.NotFoundException e) {
                                        // Left null, so this ends as ERROR_EXPANDING below.
                                    }
                                }
                            }
                        }
                    }

                    // Checked first so a build interrupted by cancel is reported as cancelled
                    // even if it returned a playlist.
                    if (cancelled || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction("com.belnono.Radio224566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra("com.belnono.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(i);
                        }

                        // The expanded playlist is already published, so even if this save fails,
                        // currentPlaylist remains the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // No current playlist, so the error broadcast carries no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.belnono.Radio224566.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");

                // Saves whichever playlist is current when this SAVE is handled, which can be an
                // earlier EXPAND's result.
                savePlaylist(currentPlaylist, filename);

            } else if ("com.belnono.Radio224566.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Called on the main thread even while the worker is busy, so the cancel flags set here reach
     * the running task immediately.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        //  The cancel action is handled here, before the Intent is queued for
        //  onHandleIntent, so that work already in progress can be stopped.

        boolean stopService = false;

        if (intent != null) {
            String action = intent.getAction();

            if ("com.belnono.Radio224566.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (fileTask != null) fileTask.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                if (expandTask != null) expandTask.cancel();

                stopService = true;
            }
        }

        // Stopping the service leads to onDestroy, which also cancels any active tasks.
        if (stopService) stopSelf();

        // The super call still queues the CANCEL Intent, so it later reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    //endregion
}
