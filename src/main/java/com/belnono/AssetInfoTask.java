/*
 * Reads a track's artist, album and year from a slice of a bundled file on a background thread,
 * and hands the result to the callback on the UI thread; the result is null when the data source
 * cannot be set.
 */
package com.belnono;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads artist, album and year of an asset file. The task closes the descriptor it is given.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfoResult> implements TrackInfoJob {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfoResult doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, so at least one must be passed.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The result is built before the finally block runs, so it reads the retriever while
            // it is still open.
            return new TrackInfoResult(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
            try {
                afd.close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfoResult result) {
        callback.onTrackInfoResult(result);
    }
}
