package com.belnono;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file; a tag the file does not have is null.
 */
public class TrackInfoResult {
    public final String artist;
    public final String album;
    public final String year;

    /**
     * All three tags are read here. The retriever must already have its data source set, and it
     * can be released afterwards because only strings are kept.
     */
    TrackInfoResult(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
