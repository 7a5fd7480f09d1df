package com.belnono;

// record of one cached audio file
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    // complete cached file present
    public boolean flagged;
    /**
     * "" means no file yet; getTempPath relies on its length being 0.
     */
    String filePath = "";
    int length;

    // shared item for unknown uris
    public static CacheItem empty() {
        return EMPTY;
    }
}
