package com.belnono;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the statistics page that SHOUTcast-style stream servers publish at /7.html on the stream's
 * host and port. Its body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title";
 * the song title may itself contain commas.
 * <p>
 * The callbacks run on the worker thread. Every run that is not cancelled ends in
 * {@link ShoutcastInfoCallback#onTrackInfo}, with {@link TrackInfo#empty()} after a failure, which is
 * first reported to {@link ShoutcastInfoCallback#onError} with the uri as it was executed and one of
 * the codes below.
 */
public class ShoutcastInfoTask extends AsyncTask<String, Void, Void> implements TrackInfoJob {

    /** The reply is not a statistics page. */
    private static final int ERROR_NOT_STATS_PAGE = -1;
    /** An I/O failure; a later try may work. */
    private static final int ERROR_IO = -2;
    /** The server answered with an HTTP error status. */
    private static final int ERROR_HTTP_STATUS = -3;

    // a statistics page is one short line; a server that sends its stream instead is cut off here
    private static final int MAX_PAGE_CHARS = 8192;
    /**
     * Both the connect and each single read get this limit, so a whole run can take longer than 15
     * s.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface ShoutcastInfoCallback {
        void onTrackInfo(TrackInfo info);

        void onError(String uri, int code);
    }

    private final ShoutcastInfoCallback callback;

    public ShoutcastInfoTask(ShoutcastInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        String uri = uris[0];
        TrackInfo info = TrackInfo.empty();
        int error = 0;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the statistics page only to browsers, everyone else gets the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // An error status leaves info as the shared empty instance. A failure to get any
            // status throws IOException and is reported as ERROR_IO.
            if (connection.getResponseCode() >= 400) {
                error = ERROR_HTTP_STATUS;
            } else {
                info = parse(readPage(connection));
                if (info == null) {
                    info = TrackInfo.empty();
                    error = ERROR_NOT_STATS_PAGE;
                }
            }
        } catch (MalformedURLException e) {
            // A uri that cannot be parsed counts as "not a statistics page", not as an I/O
            // failure.
            error = ERROR_NOT_STATS_PAGE;
        } catch (IOException e) {
            error = ERROR_IO;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // onError always comes before onTrackInfo. Cancellation is checked separately for each, so
        // a cancel between the two calls drops the second.
        if (error != 0 && !isCancelled()) {
            callback.onError(uri, error);
        }
        if (!isCancelled()) {
            callback.onTrackInfo(info);
        }
        return null;
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            char[] buffer = new char[1024];
            int count;
            // The cap is checked before each read, so the page can pass it by up to one buffer,
            // e.g. 8191 + 1024 = 9215 chars.
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        }
        return page.toString();
    }

    /**
     * @return the statistics, or null when the page is not a statistics page
     */
    private static TrackInfo parse(String page) {
        // Tags such as a wrapping <html><body> are stripped first. The limit of 7 keeps any commas
        // in the title inside the last field. The title is not trimmed.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length != 7) {
            return null;
        }
        try {
            return new TrackInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
