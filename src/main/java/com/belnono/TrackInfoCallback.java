package com.belnono;

/**
 * Callback of the tag lookups; runs once on the UI thread, with null when the tags could not be read.
 */
public interface TrackInfoCallback {
    /**
     * A lookup calls this at most once. A cancelled lookup does not call it at all.
     */
    void onTrackInfoResult(TrackInfoResult result);
}
