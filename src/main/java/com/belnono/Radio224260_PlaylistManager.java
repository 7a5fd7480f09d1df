/*
 * Runs playlist work on a worker thread as an IntentService: LOAD reads a playlist file and checks
 * its age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Results go out as broadcasts carrying filename,
 * status or playlist id extras. The latest loaded or expanded playlist is kept in a static field
 * that other code reads through getCurrentPlaylist. Each step also writes its status to private
 * shared preferences, so the static helpers can check progress from outside the service. A CANCEL
 * intent is handled in onStartCommand before it is queued, and it sets flags that onHandleIntent
 * checks after loading or building.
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

public class Radio224260_PlaylistManager extends IntentService
{
    /**
     * Set only by a CANCEL in onStartCommand, which runs on the main thread while onHandleIntent
     * runs on the worker thread; volatile lets the worker see the change. Nothing in this class
     * sets it back to false, so any LOAD or EXPAND this instance handles afterwards takes the
     * cancelled path.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it on success,
     * EXPAND and SAVE read it as their input, and setCurrentPlaylist lets outside code set it
     * directly.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * The reader or writer of the latest load or save. It is kept in a field so that
     * onStartCommand and onDestroy can mark it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * The expander of the latest EXPAND, kept so that a CANCEL or onDestroy can call cancel on it
     * while it builds. It is null until the first EXPAND.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, and onDestroy reads it to decide whether to
     * cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio224260_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio224260_PlaylistManager");
    }

    /**
     * Returns what the last successful LOAD or EXPAND, or a call to setCurrentPlaylist, stored;
     * null before any of them.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file reads well and is fresh enough; every other outcome
     * returns null and leaves the reason in status. The time is taken before load, so the age is
     * measured from the start of the read. When maxAgeMillisecs is zero or below, the age test is
     * skipped and any readable file counts as FRESH.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null)
        {
            try
            {
                long currentTimeInMillisecs = System.currentTimeMillis();
                fileLoader.load(this, filename);

                // A load that was cancelled but did not fail sets no status here, so status stays
                // LOADING, as onHandleIntent set it.
                if (!fileLoader.isCancelled() && !fileLoader.isFailed() )
                {
                    // With the default one-day limit of 86,400,000 ms, a file stamped 3,600,000 ms
                    // ago is FRESH. A file stamped two days ago is STALE and yields null, and so
                    // is one stamped in the future, whose age is negative.
                    long fileAgeInMillisecs = currentTimeInMillisecs - fileLoader.timestamp;

                    if (maxAgeMillisecs > 0 &&
                        (fileAgeInMillisecs < 0 || fileAgeInMillisecs > maxAgeMillisecs) )
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (fileLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf)
            {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass of IOException, so a missing file is reported as NOT_FOUND and not as a
                // load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus last wrote to the same preferences file, so any component
     * with a ContextWrapper can see progress without binding to the service. Returns UNKNOWN when
     * no status was ever stored. valueOf throws IllegalArgumentException if the stored string is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.belnono.Radio224260.PlaylistManager", Context.MODE_PRIVATE);

        if ( (sharedPreferences != null) &&
                sharedPreferences.contains("STATUS") )
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()) );
        }

        return status;
    }

    /**
     * Lets outside code replace the shared playlist that EXPAND and SAVE start from.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED on success. A null playlist, a
     * null or empty filename, or an IOException all fall through to ERROR_SAVING and an ERROR
     * broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        Intent broadcastIntent = null;

        if ( (playlist != null) &&
                (filename != null) &&
                !("".equals(filename)) )
        {
            setStatus(PlaylistStatus.SAVING);
            // fileLoader is replaced here, so a CANCEL or onDestroy during the write targets this
            // writer rather than an earlier reader.
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null)
                return;

            try
            {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.belnono.Radio224260.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);

                // Returns early so that the error status and broadcast below run only on the
                // failure paths.
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the in-memory status and the preferences copy. commit writes synchronously, so
     * a receiver of the broadcast that follows already sees the new value through readStatus.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences("com.belnono.Radio224260.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status, so callers call setStatus first to report the right
     * cause. The filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belnono.Radio224260.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belnono.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.belnono.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Queries the stored status rather than an instance field, so it works from any context and
     * reflects the last state any run of the service wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING and EXPANDING are the two states whose runs end by replacing currentPlaylist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * SAVING and EXPANDING both count because an EXPAND can be followed by a save in the same run.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A write is left to finish while status is SAVING. In any other state a read or write still
     * in progress is marked CANCELLED, and an expander that is pending or running is cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if ( (fileLoader != null) &&
                    (fileLoader.isReading() ||
                            fileLoader.isWriting()) )
            {
                fileLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
        }

        if ( (expander != null) &&
                (expander.isPending() ||
                        expander.isRunning()) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action string. LOAD,
     * EXPAND and SAVE each end in a broadcast that names the outcome.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        Intent broadcastIntent;

        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.belnono.Radio224260.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");
                // Without this extra the limit is one day; pass zero or less to accept a file of
                // any age.
                long maxAgeMillisecs = intent.getLongExtra("com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ( (filename != null) &&
                        !("".equals(filename)) )
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // These three checks catch a CANCEL that came during the read, either through
                    // the flag or through the loader's or expander's own state. If any of them
                    // trips, the flow goes to CANCELLED_LOADING below.
                    if ( !cancelled )
                    {
                        if ( (fileLoader == null) ||
                                !fileLoader.isCancelled() )
                        {
                            if ( (expander == null) ||
                                    !expander.isCancelled() )
                            {
                                if (playlist != null)
                                {
                                    if (playlist != null)
                                    {
                                        broadcastIntent = new Intent();
                                        broadcastIntent.setAction("com.belnono.Radio224260.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // currentPlaylist is set before the broadcast, so
                                        // receivers can read it through getCurrentPlaylist.
                                        currentPlaylist = playlist;
                                        broadcastIntent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", filename);
                                        sendBroadcast(broadcastIntent);
                                    }
                                }
                                else
                                {
                                    // A null playlist here means NOT_FOUND, STALE or
                                    // ERROR_LOADING, and the STATUS extra tells the receiver
                                    // which. For example, a two-day-old file under the default
                                    // limit arrives as STALE.
                                    broadcastIntent = new Intent();
                                    broadcastIntent.setAction("com.belnono.Radio224260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcastIntent.putExtra("com.belnono.PlaylistManager.extra.STATUS", status.name());
                                    broadcastIntent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", filename);
                                    sendBroadcast(broadcastIntent);
                                }
                                return;
                            }
                        }
                    }

                    // Reached only when one of the cancellation checks above failed.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // A missing or empty filename is reported as a load error without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.belnono.Radio224260.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPANDING is stored first, so isExpanding and the combined checks report it
                // while resources are read and the playlist builds.
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion works from one playlist
                // even if setCurrentPlaylist runs meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                Resources resources;
                String[] playlistFiles;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                String playlistId;
                String filename;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean save = false;

                if (sourcePlaylist != null)
                {
                    playlistId = sourcePlaylist.id;
                    // Each extra is a string-array resource id. The four arrays are passed
                    // together to expand; a missing one gives id 0 and ends as ERROR_EXPANDING.
                    filesResId = intent.getIntExtra("com.belnono.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.belnono.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");
                    // With no filename extra, filename is null and this test still passes.
                    // savePlaylist then turns the null filename into ERROR_SAVING.
                    if (!("".equals(filename)))
                        save = intent.getBooleanExtra("com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        resources = getResources();
                        if (resources != null)
                        {
                            // The expander takes the source id and name; the other descriptive
                            // fields are copied onto it below, once all four arrays are read.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                            if (expander != null)
                            {
                                try
                                {
                                    // getStringArray throws NotFoundException for an id of 0 or an
                                    // unknown id, and that exception is caught below.
                                    playlistFiles = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.description = sourcePlaylist.description;
                                    expander.source = sourcePlaylist.source;
                                    expander.category = sourcePlaylist.category;
                                    expander.author = sourcePlaylist.author;
                                    playlist = expander.expand(playlistFiles, titles, descriptions, trackTypes)
                                            .build();
                                }
                                catch (Resources.NotFoundException nfe)
                                {
                                    // playlist stays null, so this ends as ERROR_EXPANDING below.
                                }
                            }
                        }
                    }

                    // A CANCEL may have come from onStartCommand while the expander was being
                    // made or was building.
                    if ( cancelled ||
                            ((expander != null) &&
                                    expander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is stored before the broadcast and before any save. A save then
                        // moves status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.belnono.Radio224260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before receivers are
                            // told, and the broadcast carries its id rather than a filename.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.belnono.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the broadcast, so a
                        // receiver of PLAYLIST_EXPANDED may still see SAVING from
                        // isSavingOrExpanding.
                        if (save)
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
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.belnono.Radio224260.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is stored before savePlaylist checks its inputs. savePlaylist stores it
                // again, then moves on to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.belnono.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds now; if that is null, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.belnono.Radio224260.PlaylistManager.action.CANCEL".equals(action))
            {
                // A CANCEL action can be handled more generally and immediately
                // in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when an intent arrives, before it is queued, so a CANCEL acts at
     * once on work the worker thread is doing. It sets the flag, marks any loader and expander
     * cancelled, and calls stopSelf. The intent is still passed to the superclass, so the CANCEL
     * also reaches onHandleIntent later, where it does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if ( (intent != null) &&
                ("com.belnono.Radio224260.PlaylistManager.action.CANCEL".equals(intent.getAction())) )
        {
            cancelled = true;

            if (fileLoader != null)
                fileLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            if (expander != null)
                expander.cancel();

            // stopSelf leads to onDestroy, which cancels again any loader or expander that is
            // still in progress.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
