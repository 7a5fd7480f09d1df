/*
 * Index of cached audio files keyed by their remote uri. Each entry holds a state, a complete-file
 * flag, a local path and a length, and a listener hears of state changes.
 */
package com.belnono;

public interface AudioCache {

    interface CacheListener {
        void onStatusChanged(String fileUri, CacheItem.CacheState status);
    }

    CacheItem getItem(String fileUri);

    String getCacheDirPath();

    void setListener(AudioCache.CacheListener listener);

    void setLength(String fileUri, int length);

    void setItemLength(String fileUri, int length, CacheItem.CacheState status);

    void setStatus(String fileUri, CacheItem.CacheState status);

    void setFilePath(String fileUri, String filePath);

    void setFlag(String fileUri, boolean value);

    boolean isLoaded(String fileUri);

    boolean hasFile(String fileUri);

    CacheItem.CacheState getStatus(String fileUri);

    String getFilePath(String fileUri);

    String getTempPath(String fileUri);

    String buildFileName(String fileUri);
}
