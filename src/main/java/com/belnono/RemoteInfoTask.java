package com.belnono;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of the file at a uri (a URL or a path).
 */
public class RemoteInfoTask extends AsyncTask<String, Void, TrackInfoResult> implements TrackInfoJob {

    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfoResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // the variant with headers takes URLs as well as paths
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfoResult(retriever);
        } catch (RuntimeException e) {
            // Any failure to open or read the source reaches the callback as null.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfoResult result) {
        // AsyncTask runs this on the main thread, so the callback may touch views.
        callback.onTrackInfoResult(result);
    }
}
