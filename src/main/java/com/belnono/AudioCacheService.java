/*
 * Keeps an index of cached audio files keyed by source URI and manages it as an Android service:
 * stored entries live in cacheMap, and the work is handed to three helper services (a downloader,
 * a saver and a loader) that are started with intents and report back by broadcast. Requests
 * arrive either as start-command actions or as direct calls on the bound instance. Each helper
 * outcome is broadcast again under the AudioCache action prefix, so clients only need to listen
 * here. Switching index files takes two steps: the current index is saved first, and the pending
 * name is loaded only after the saver replies. Status changes on the map are broadcast and are
 * also passed to one optional in-process listener.
 */
package com.belnono;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache by passing each query and setter to cacheMap. When cacheMap is null, as it
 * is after onDestroy, queries return a neutral value (empty item, "", false or NONE) and setters
 * do nothing.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Name of the index file whose contents are in cacheMap. It is set only when a LOADED reply
     * matches loadingFileName and stays empty until then, which switchCache reads as "nothing
     * loaded yet".
     */
    private String loadedFileName = "";
    /**
     * Index file to load after the current save finishes. switchCache sets it, and it is cleared
     * when loadCache starts that name or when the saver receiver passes it on.
     */
    private String pendingFileName = "";

    /**
     * Starts as a fresh in-memory map so queries and downloads work before any index file is
     * loaded. The loader receiver later replaces the whole object with the map it gets back.
     */
    private AudioCache cacheMap = new AudioCacheMap();

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();

    private boolean loading;
    private boolean saving;

    /**
     * File name of the load in progress, or "" when idle. loadCache drops a repeat request for
     * this name. The loader receiver ignores replies whose name differs, so late replies from an
     * earlier load change nothing.
     */
    private String loadingFileName;
    /**
     * File name of the save in progress, or "" when idle. It plays the same role for saveCache and
     * the saver receiver that loadingFileName plays for loading.
     */
    private String savingFileName;

    // listener
    private AudioCache.CacheListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance, which is how bound
        // clients reach the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // single instance of cache as an attribute of the service
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The field initializer already creates a map, so this branch only replaces a map that
            // is null or is the static EMPTY instance before a listener is attached to it.
            cacheMap = new AudioCacheMap();
        }

        // audio cache items listener
        cacheMap.setListener(new AudioCache.CacheListener() {
            @Override
            public void onStatusChanged(String fileUri, CacheItem.CacheState status) {
                // The broadcast goes out whether or not an in-process listener is set, so external
                // receivers always see the change.
                broadcastStatusChange(fileUri, status);
                // inner listener
                if(null != listener) {
                    listener.onStatusChanged(fileUri, status);
                }
            }
        });

        // Each receiver is registered at most once. The null checks guard against registering
        // twice, and onDestroy sets the fields back to null after unregistering.
        if (null == downloaderReceiver) {
            // create broadcast receiver
            IntentFilter filter = new IntentFilter("com.belnono.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belnono.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belnono.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belnono.FileDownloader.broadcast.ERROR");
            // An intent filter must list every category an intent carries, so adding DEFAULT lets
            // broadcasts that carry it still match these actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // instantiate receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if (null == saverReceiver) {
            // create broadcast receiver
            IntentFilter filter = new IntentFilter("com.belnono.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belnono.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belnono.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // instantiate receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                registerReceiver(saverReceiver, filter);
                // The saver and loader state is reset when the receivers are registered. A new
                // instance therefore starts idle, and its first save or load is not blocked by an
                // old name.
                saving = false;
                savingFileName = "";
            }
        }
        if (null == loaderReceiver) {
            // create broadcast receiver
            IntentFilter filter = new IntentFilter("com.belnono.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belnono.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belnono.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // instantiate receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                registerReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cacheMap is cleared. FileDownloaderReceiver calls
        // cacheMap without a null check, so no broadcast may reach it afterwards.
        if (null != downloaderReceiver) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Saves the current index under the name it was loaded from. This must run while cacheMap
        // is still set, because saveCache sends the map itself. Since savingFileName was just
        // reset, the save is not dropped as a duplicate. It does nothing if no index file was ever
        // loaded, because loadedFileName is then empty.
        saveCache(loadedFileName);
        if (null != cacheMap) {
            // Removing the listener stops the map from calling back into this destroyed service.
            cacheMap.setListener(null);
        }
        cacheMap = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true tells the system to call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        boolean overwrite;
        boolean autoplay;
        String fileName;
        String url;
        // Commands are dispatched on the intent's action. Each branch reads only the extras that
        // its action needs.
        if (action.equals("com.belnono.AudioCache.action.START")) {
        }
        else if (action.equals("com.belnono.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.belnono.extra.FILENAME");
            if(null==fileName || fileName.length()==0) {
                // A missing or empty FILENAME extra falls back to the default index file name, so
                // SAVE_CACHE and LOAD_CACHE always target a file.
                fileName = "com.belnono_cache.dat";
            }
            // Saves the current map under the given name without changing loadedFileName. A later
            // switchCache still saves under the name that was loaded.
            saveCache(fileName);
        }
        else if (action.equals("com.belnono.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.belnono.extra.FILENAME");
            if(null==fileName || fileName.length()==0) {
                fileName = "com.belnono_cache.dat";
            }
            // Calls loadCache directly and skips switchCache's save-first step. Changes in the
            // current map are lost when LOADED replaces it.
            loadCache(fileName);
        }
        else if (action.equals("com.belnono.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.belnono.AudioCache.action.DOWNLOAD")) {
            url = intent.getStringExtra("com.belnono.extra.FROM_URI");
            // Both flags default to false. A plain DOWNLOAD therefore reuses a file that is
            // already cached and does not ask for playback.
            overwrite = intent.getBooleanExtra("com.belnono.extra.OVERWRITE", false);
            autoplay = intent.getBooleanExtra("com.belnono.extra.AUTOPLAY", false);
            download(url, overwrite, autoplay);
        }
        else if (action.equals("com.belnono.AudioCache.action.DELETE")) {
            url = intent.getStringExtra("com.belnono.extra.FROM_URI");
            // The boolean result is discarded here. Clients learn the outcome only from the
            // DELETED or ERROR broadcast that deleteCachedFile sends.
            deleteCachedFile(url);
        }
        // START_NOT_STICKY means the system will not recreate the service on its own after the
        // process is killed. Commands that were lost are not replayed.
        return START_NOT_STICKY;
    }

    @Override
    public CacheItem getItem(String fileUri) {
        return ((null!=cacheMap)?(cacheMap.getItem(fileUri)):(CacheItem.empty()));
    }

    @Override
    public String getCacheDirPath() {
        return ((null!=cacheMap)?(cacheMap.getCacheDirPath()):(""));
    }

    @Override
    public void setListener(AudioCache.CacheListener listener) {
        // Only one listener is kept: a new call replaces the previous one, and null removes it.
        this.listener = listener;
    }

    @Override
    public void setLength(String fileUri, int length) {
        if(null!=cacheMap) {
            cacheMap.setLength(fileUri, length);
        }
    }

    @Override
    public void setItemLength(String fileUri, int length, CacheItem.CacheState itemStatus) {
        if(null!=cacheMap) {
            cacheMap.setItemLength(fileUri, length, itemStatus);
        }
    }

    @Override
    public void setStatus(String fileUri, CacheItem.CacheState itemStatus) {
        if(null!=cacheMap) {
            cacheMap.setStatus(fileUri, itemStatus);
        }
    }

    @Override
    public void setFilePath(String fileUri, String filePath) {
        if(null!=cacheMap) {
            cacheMap.setFilePath(fileUri, filePath);
        }
    }

    @Override
    public void setFlag(String fileUri, boolean value) {
        if(null!=cacheMap) {
            cacheMap.setFlag(fileUri, value);
        }
    }

    // save cache to internal storage
    private void saveCache(String fileName) {
        // Needs a non-empty name and a live map. A request for the name already being saved is
        // dropped, so repeated saves of one file merge into one until the saver replies. For
        // example, two SAVE_CACHE commands for "a.dat" in a row start the saver only once.
        if(null!=fileName && fileName.length()>0 && null!=cacheMap) {
            if(!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The cast assumes cacheMap holds an AudioCacheMap. The field initializer,
                // onCreate and the loader receiver each put one there, and that class is what goes
                // into the Parcelable extra.
                intent.putExtra("com.belnono.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
                intent.putExtra("com.belnono.extra.FILENAME", fileName);
                saving = true;
                // Recorded before the saver starts so the receiver can match the SAVED, CANCELLED
                // or ERROR reply by name.
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    // load cache from internal storage
    void loadCache(String fileName) {
        // Uses the same guard as saveCache, keyed on loadingFileName. It does not wait for a save
        // in progress, so callers that need the current map saved first go through switchCache.
        if(null!=fileName && fileName.length()>0 && null!=cacheMap) {
            if(!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.belnono.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(intent);
                // Clearing the pending name here stops the saver receiver from starting the same
                // load again when its save finishes.
                if(fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    @Override
    public boolean isLoaded(String fileUri) {
        return ((null!=cacheMap)?(cacheMap.isLoaded(fileUri)):(false));
    }

    @Override
    public boolean hasFile(String fileUri) {
        return ((null!=cacheMap)?(cacheMap.hasFile(fileUri)):(false));
    }

    @Override
    public CacheItem.CacheState getStatus(String fileUri) {
        return ((null!=cacheMap)?(cacheMap.getStatus(fileUri)):(CacheItem.CacheState.NONE));
    }

    @Override
    public String getFilePath(String fileUri) {
        return ((null != cacheMap) ? (cacheMap.getFilePath(fileUri)) : (""));
    }

    @Override
    public String getTempPath(String fileUri) {
        return ((null != cacheMap) ? (cacheMap.getTempPath(fileUri)) : (""));
    }

    @Override
    public String buildFileName(String fileUri) {
        return ((null != cacheMap) ? (cacheMap.buildFileName(fileUri)) : (""));
    }

    // switch cache
    public void switchCache(String fileName) {
        // fileName must not be null. For example, with "a.dat" loaded, switchCache("b.dat")
        // records "b.dat" as pending and saves "a.dat", and any saver reply then calls
        // loadCache("b.dat"). Asking for the name already loaded only cancels a pending switch.
        if(fileName.length()>0) {
            if (null != loadedFileName && loadedFileName.length() != 0) {
                if(!fileName.equals(loadedFileName)) {
                    pendingFileName = fileName;
                    saveCache(loadedFileName);
                }
                else {
                    pendingFileName = "";
                }
            }
            else {
                // Nothing has been loaded yet, so there is no named index to save and the load
                // starts at once. Entries added to the in-memory map so far are replaced when
                // LOADED arrives.
                loadCache(fileName);
            }
        }
    }

    /**
     * Returns true when the file is already cached on disk or the request was passed to
     * FileDownloader. Returns false when the map is gone, the URI is null or empty, or
     * CacheSettings reports the cache unavailable.
     */
    public boolean download(String fileUri, boolean overwriteFile, boolean startAfterDownload) {
        // check whether the cache map is defined
        if(null==cacheMap) return false;
        if(null==fileUri || fileUri.length()<=0) return false;
        // Without overwrite, an entry whose file still exists is reused: its status becomes READY
        // and ALREADY_IN_CACHE is broadcast with the stored path and the autoplay flag. If the
        // entry exists but its file is gone from disk, control falls through to a new download.
        if(!overwriteFile && cacheMap.hasFile(fileUri)) {
            String filePath = cacheMap.getFilePath(fileUri);
            File file = new File(filePath);
            if(file.exists()) {
                cacheMap.setStatus(fileUri, CacheItem.CacheState.READY);
                // broadcast message (Already in cache. Flag set to ready.)
                Intent intent = new Intent();
                intent.setAction("com.belnono.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.belnono.extra.FROM_URI", fileUri);
                intent.putExtra("com.belnono.extra.TO_PATH", filePath);
                intent.putExtra("com.belnono.extra.AUTOPLAY", startAfterDownload);
                sendBroadcast(intent);
                // done
                return true;
            }
        }
        // if the cache is available then queue the file and download it
        if(CacheSettings.isAvailable()) {
            // The item is marked QUEUED before the downloader starts. It moves on to DOWNLOADING,
            // DOWNLOADED, CANCELLED or ERROR only through FileDownloaderReceiver.
            cacheMap.setStatus(fileUri, CacheItem.CacheState.QUEUED);
            // prepare cache path and file name
            File cacheDir = new File(cacheMap.getCacheDirPath());
            // mkdirs also creates any missing parent directories and does nothing when the
            // directory already exists.
            cacheDir.mkdirs();
            String filePath = cacheMap.buildFileName(fileUri);
            // The target path comes from buildFileName and is stored in the entry first, so
            // TO_PATH below reads back the same path the entry holds.
            cacheMap.setFilePath(fileUri, filePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.belnono.extra.FROM_URI", fileUri);
            intent.putExtra("com.belnono.extra.TO_PATH", cacheMap.getFilePath(fileUri));
            intent.putExtra("com.belnono.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.belnono.extra.AUTOPLAY", startAfterDownload);
            // OVERWRITE is always false toward the downloader, even when overwriteFile was true.
            // In this method, overwriteFile only decides whether the existing-file check above is
            // skipped.
            intent.putExtra("com.belnono.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.belnono.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            return true;
        }
        return false;
    }

    public void cancelDownload(String fileUri) {
        // check whether the cache map is defined
        if(null==cacheMap) return;
        if(null==fileUri || fileUri.length()<=0) return;
        // Only a DOWNLOADING item gets a CANCEL intent. Any other status, QUEUED included, leaves
        // the item and the downloader unchanged.
        CacheItem.CacheState status = cacheMap.getStatus(fileUri);
        if(status==CacheItem.CacheState.QUEUED) {
        }
        else if(status==CacheItem.CacheState.DOWNLOADING) {
            // Combining the CANCEL action with the explicit FileDownloader component delivers the
            // request to that service's onStartCommand, keyed by the source URI.
            Intent intent = new Intent("com.belnono.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.belnono.extra.FROM_URI", fileUri);
            startService(intent);
            return;
        }
    }

    public boolean deleteCachedFile(final String fileUri) {
        // All conditions must hold to return true. True then means an entry existed, not that its
        // file was removed, because the deletion finishes later and its result arrives only as a
        // broadcast. If the stored path is empty, nothing changes but true is still returned.
        if (cacheMap != null && fileUri != null && fileUri.length() > 0 && CacheSettings.isAvailable() && cacheMap.hasFile(fileUri)) {
            final String path = cacheMap.getFilePath(fileUri);
            if(null!=path && path.length()>0) {
                File file = new File(path);
                // An existing file is passed to FileDeleteTask with its path. The callback later
                // updates the entry and reports the result.
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean successful) {
                            if (successful) {
                                // delete successful
                                cacheMap.setFlag(fileUri, false);
                                cacheMap.setStatus(fileUri, CacheItem.CacheState.READY);
                                // broadcast message (File Deleted)
                                Intent intent = new Intent();
                                intent.setAction("com.belnono.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.belnono.extra.FROM_URI", fileUri);
                                intent.putExtra("com.belnono.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            } else {
                                // delete not successful
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                // broadcast message (Error)
                                Intent intent = new Intent();
                                // A failed delete is reported with the general AudioCache ERROR
                                // action, with the URI under FILE and a localized message that
                                // names the path.
                                intent.setAction("com.belnono.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.belnono.extra.ERROR_MESSAGE", errorMessage);
                                intent.putExtra("com.belnono.extra.FILE", fileUri);
                                sendBroadcast(intent);
                            }
                        }
                    }).execute(path);
                } else {
                    // A file already missing from disk counts as deleted. The entry is reset the
                    // same way, but no DELETED broadcast is sent.
                    cacheMap.setFlag(fileUri, false);
                    cacheMap.setStatus(fileUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. It is used for helper failures that
     * come without details.
     */
    void broadcastError() {
        // broadcast message (Error)
        Intent intent = new Intent();
        intent.setAction("com.belnono.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnono.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Receivers of this CANCELLED action get an index file name under FILENAME, not a source URI.
     */
    void broadcastCancelled(String fileName) {
        // broadcast message (Cancel)
        Intent intent = new Intent();
        intent.setAction("com.belnono.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnono.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * status.name() sends the enum constant's name as a string, which receivers can turn back with
     * valueOf. A null status throws here.
     */
    void broadcastStatusChange(String fileUri, CacheItem.CacheState status) {
        // broadcast message
        Intent intent = new Intent();
        intent.setAction("com.belnono.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnono.extra.STATUS", status.name());
        intent.putExtra("com.belnono.extra.FILE", fileUri);
        sendBroadcast(intent);
    }

    /**
     * Handles saver replies. SAVED, CANCELLED and ERROR all clear the saving state and then start
     * any pending load, so a switchCache completes even when the save is cancelled or fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.belnono.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.belnono.extra.FILENAME");
                // A reply for a different name, such as a late one from an earlier save, leaves
                // all state unchanged.
                if(null!=fileName && fileName.equals(savingFileName)) {
                    // forward broadcast message
                    Intent extendedIntent = new Intent();
                    extendedIntent.setAction("com.belnono.AudioCache.broadcast.SAVED");
                    extendedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    extendedIntent.putExtra("com.belnono.extra.FILENAME", fileName);
                    sendBroadcast(extendedIntent);
                    // save saving status
                    saving = false;
                    savingFileName = "";
                    // load audio cache if there is pending cache file name
                    if(null!=pendingFileName && pendingFileName.length()>0) {
                        // loadCache already clears the pending name when it starts that load. This
                        // clear only matters when loadCache declined, for example because the same
                        // name is already loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.belnono.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.belnono.extra.FILENAME");
                // check cancelled file name
                if(null!=fileName && fileName.equals(savingFileName)) {
                    // forward broadcast message
                    broadcastCancelled(fileName);
                    // save saving status
                    saving = false;
                    savingFileName = "";
                    // load audio cache if there is pending cache file name
                    if(null!=pendingFileName && pendingFileName.length()>0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.belnono.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.belnono.extra.FILENAME");
                // check file name
                if(null!=fileName && fileName.equals(savingFileName)) {
                    // forward broadcast message
                    broadcastError();
                    // save saving status
                    saving = false;
                    savingFileName = "";
                    // load audio cache if there is pending cache file name
                    if(null!=pendingFileName && pendingFileName.length()>0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Only a LOADED reply whose name matches loadingFileName swaps in the
     * new map. CANCELLED and ERROR only forward the result and reset the state, leaving the
     * previous map in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.belnono.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.belnono.extra.FILENAME");
                // check loaded file name for null
                if(null!=fileName) {
                    // if loaded file name is the same as requested file name to load then take over the cache
                    if(fileName.equals(loadingFileName)) {
                        loadedFileName = fileName;
                        // The loaded map replaces cacheMap entirely, so it needs the same status
                        // listener that onCreate attached to the first map.
                        cacheMap = (AudioCacheMap)intent.getParcelableExtra("com.belnono.extra.AUDIO_CACHE");
                        if(fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // audio cache items listener
                        cacheMap.setListener(new AudioCache.CacheListener() {
                            @Override
                            public void onStatusChanged(String fileUri, CacheItem.CacheState status) {
                                broadcastStatusChange(fileUri, status);
                                // inner listener
                                if(null!=listener) {
                                    listener.onStatusChanged(fileUri, status);
                                }
                            }
                        });
                        // forward broadcast message
                        Intent extendedIntent = new Intent();
                        extendedIntent.setAction("com.belnono.AudioCache.broadcast.LOADED");
                        extendedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        extendedIntent.putExtra("com.belnono.extra.FILENAME", fileName);
                        sendBroadcast(extendedIntent);
                        // save loading status
                        loading = false;
                        loadingFileName = "";
                    }
                }
            }
            else if("com.belnono.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.belnono.extra.FILENAME");
                // check cancelled file name
                if(null!=fileName && fileName.equals(loadingFileName)) {
                    // forward broadcast message
                    broadcastCancelled(fileName);
                    // save loading status
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if("com.belnono.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.belnono.extra.FILENAME");
                // check file name
                if(null!=fileName && fileName.equals(loadingFileName)) {
                    // forward broadcast message
                    broadcastError();
                    // save loading status
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles download progress from FileDownloader. A broadcast for a download started before a
     * cache switch is ignored when the new map has no entry for its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belnono.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.belnono.extra.FROM_URI");
                // check download file uri for nullity and that it is present inside the cache index
                if (null != fileUri && fileUri.length() > 0 && cacheMap.isLoaded(fileUri)) {
                    String filePath = intent.getStringExtra("com.belnono.extra.TO_PATH");
                    cacheMap.setStatus(fileUri, CacheItem.CacheState.DOWNLOADING);
                    // forward broadcast message
                    Intent extendedIntent = new Intent();
                    extendedIntent.setAction("com.belnono.AudioCache.broadcast.DOWNLOADING");
                    extendedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    extendedIntent.putExtra("com.belnono.extra.FROM_URI", fileUri);
                    extendedIntent.putExtra("com.belnono.extra.TO_PATH", filePath);
                    sendBroadcast(extendedIntent);
                }
            }
            // This is a separate if, not an else-if. The actions differ, so at most one branch
            // still runs per broadcast.
            if ("com.belnono.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.belnono.extra.FROM_URI");
                // check download file uri for nullity and that it is present inside the cache index
                if (null != fileUri && fileUri.length() > 0 && cacheMap.isLoaded(fileUri)) {
                    String filePath = intent.getStringExtra("com.belnono.extra.TO_PATH");
                    // Marks the entry as holding its file and moves it to DOWNLOADED. The AUTOPLAY
                    // flag from the original download request is passed on.
                    cacheMap.setFlag(fileUri, true);
                    cacheMap.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.belnono.extra.AUTOPLAY", false);
                    // forward broadcast message
                    Intent extendedIntent = new Intent();
                    extendedIntent.setAction("com.belnono.AudioCache.broadcast.DOWNLOADED");
                    extendedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    extendedIntent.putExtra("com.belnono.extra.FROM_URI", fileUri);
                    extendedIntent.putExtra("com.belnono.extra.TO_PATH", filePath);
                    extendedIntent.putExtra("com.belnono.extra.AUTOPLAY", autoplay);
                    sendBroadcast(extendedIntent);
                }
            } else if ("com.belnono.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.belnono.extra.FROM_URI");
                // check download file uri for nullity and that it is present inside the cache index
                if (null != fileUri && fileUri.length() > 0 && cacheMap.isLoaded(fileUri)) {
                    // A cancelled download only updates the entry's status. No AudioCache action
                    // is forwarded here.
                    cacheMap.setStatus(fileUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.belnono.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.belnono.extra.FROM_URI");
                // check download file uri for nullity and that it is present inside the cache index
                if (null != fileUri && fileUri.length() > 0 && cacheMap.isLoaded(fileUri)) {
                    cacheMap.setStatus(fileUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.belnono.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded with ERROR. Without one,
                    // broadcastError sends ERROR with an empty FILE extra. In neither case does
                    // the failed URI reach receivers.
                    if (null != errorMessage && errorMessage.length() > 0) {
                        // forward broadcast message
                        Intent extendedIntent = new Intent();
                        extendedIntent.setAction("com.belnono.AudioCache.broadcast.ERROR");
                        extendedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        extendedIntent.putExtra("com.belnono.extra.ERROR_MESSAGE", errorMessage);
                        sendBroadcast(extendedIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

}
