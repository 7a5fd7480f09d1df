/*
 * Keeps the cache index in a HashMap of CacheItem records keyed by uri, guarded by the map's own
 * monitor. Writers that name an unknown uri create its record through obtain, while readers get
 * the shared empty item instead. Status changes reach the listener after the lock is released. The
 * parcel form is what AudioCacheLoader and AudioCacheSaver read from and write to disk.
 */
package com.belnono;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// index of cached audio files by uri; ACS and its sync tasks use it from several threads
public class AudioCacheMap implements AudioCache, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    // not parcelled
    private AudioCache.CacheListener listener;

    public AudioCacheMap() {
    }

    // missing entries are created
    private CacheItem obtain(String fileUri) {
        // Takes no lock itself: the synchronized writers call it under the monitor, and the
        // creator calls it on a map nobody else holds yet.
        CacheItem item = items.get(fileUri);
        if(null==item) {
            item = new CacheItem();
            items.put(fileUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fileUri) {
        // Hands out the stored record itself. An unknown uri gets CacheItem.empty(), so getStatus
        // reports NONE and getFilePath an empty string.
        CacheItem item = items.get(fileUri);
        return ((null!=item)?(item):(CacheItem.empty()));
    }

    // no Context reaches the map: the app's folder on external storage, as Context.getExternalCacheDir names it
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.belnono/cache").getPath();
    }

    @Override
    public synchronized void setListener(AudioCache.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setLength(String fileUri, int length) {
        // Unlike setStatus or setFilePath, this and setFlag leave unknown uris alone.
        CacheItem item = items.get(fileUri);
        if(null!=item) {
            item.length = length;
        }
    }

    @Override
    public void setItemLength(String fileUri, int length, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(fileUri).length = length;
        }
        // The length and the state are written under two separate lock holds, so a reader may see
        // the new length with the old state in between.
        setStatus(fileUri, status);
    }

    @Override
    public void setStatus(String fileUri, CacheItem.CacheState status) {
        AudioCache.CacheListener l;
        synchronized (this) {
            obtain(fileUri).state = status;
            l = listener;
        }
        // outside the lock: the listener sends broadcasts
        if(null!=l) {
            l.onStatusChanged(fileUri, status);
        }
    }

    @Override
    public synchronized void setFilePath(String fileUri, String filePath) {
        obtain(fileUri).filePath = filePath;
    }

    @Override
    public synchronized void setFlag(String fileUri, boolean value) {
        CacheItem item = items.get(fileUri);
        if(null!=item) {
            item.flagged = value;
        }
    }

    @Override
    public synchronized boolean isLoaded(String fileUri) {
        // True for any record, even one created only by setStatus; hasFile also needs the flag.
        return items.containsKey(fileUri);
    }

    @Override
    public synchronized boolean hasFile(String fileUri) {
        CacheItem item = items.get(fileUri);
        return (null!=item && item.flagged);
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fileUri) {
        return getItem(fileUri).state;
    }

    @Override
    public synchronized String getFilePath(String fileUri) {
        return getItem(fileUri).filePath;
    }

    @Override
    public synchronized String getTempPath(String fileUri) {
        String filePath = getFilePath(fileUri);
        // E.g. "/c/abc" gives "/c/abc.tmp"; a uri with no record has path "" and gives "".
        return ((filePath.length()>0)?(filePath + ".tmp"):(""));
    }

    // a new unique file inside the cache dir
    @Override
    public String buildFileName(String fileUri) {
        // The uri is not used: every call returns a new random name, so two calls for one uri
        // differ.
        return new File(getCacheDirPath(), UUID.randomUUID().toString()).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The layout is the count, then for each entry its key, state name, flag as 0 or 1, path
        // and length. CREATOR reads the same order, so the two must change together.
        dest.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.flagged ? 1 : 0);
            dest.writeString(item.filePath);
            dest.writeInt(item.length);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap cacheMap = new AudioCacheMap();
            for(int n = in.readInt(); n>0; n--) {
                CacheItem item = cacheMap.obtain(in.readString());
                // valueOf throws on a name the enum lacks, and the loader turns that into its
                // ERROR broadcast.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.flagged = in.readInt()!=0;
                item.filePath = in.readString();
                item.length = in.readInt();
            }
            return cacheMap;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
