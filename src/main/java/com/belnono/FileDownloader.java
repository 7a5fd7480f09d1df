/*
 * A started service that queues each non-CANCEL intent on one worker thread, downloads FROM_URI
 * over HTTP into TO_PATH, and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each
 * with FROM_URI. The pending count lives on the main thread: it rises when a download is queued
 * and falls when one ends, and the service stops itself at zero. A CANCEL reaches only the
 * download now running, through the volatile cancelled flag and by disconnecting its connection.
 */
package com.belnono;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// downloads files one after another on a worker thread; CANCEL is handled at once
public class FileDownloader extends Service {

    /**
     * One thread, so downloads run in arrival order and the volatile fields below describe the
     * single running one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    // downloads queued or running (main thread only)
    private int pending;

    private volatile String currentUri;
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if ("com.belnono.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fileUri = intent.getStringExtra("com.belnono.extra.FROM_URI");
            // A uri that is queued but not yet running is not matched, so its download still runs
            // later.
            if (null != fileUri && fileUri.equals(currentUri)) {
                cancelled = true;
                // breaks a blocked read
                HttpURLConnection c = connection;
                if (null != c) {
                    c.disconnect();
                }
            }
            // Without this, a CANCEL arriving while nothing is queued would leave the service
            // running.
            if (pending == 0) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        pending++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // The count is changed back on the main thread, so the worker never touches
                // pending.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (--pending == 0) {
                            stopSelf();
                        }
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
    }

    private void download(Intent intent) {
        String fromUri = intent.getStringExtra("com.belnono.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.belnono.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.belnono.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.belnono.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        String errorMessage = null;
        // Reset for each download so a cancel of an earlier one does not stop this one.
        cancelled = false;
        currentUri = fromUri;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (null != acceptHeader) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // E.g. "audio/mpeg; charset=x" gives "audio/mpeg"; a missing header gives "".
            String mimeType = (null != contentType) ? contentType.split(";")[0].trim() : "";
            if (code != HttpURLConnection.HTTP_OK) {
                errorMessage = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (null != unacceptableMimeTypes && unacceptableMimeTypes.contains(mimeType)) {
                errorMessage = "Unacceptable content type " + mimeType;
            } else {
                Intent downloading = broadcast("DOWNLOADING", fromUri);
                downloading.putExtra("com.belnono.extra.TO_PATH", toPath);
                sendBroadcast(downloading);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // A disconnect from CANCEL can end a blocked read with an IOException;
                    // cancelled is tested first below, so that case still ends as CANCELLED rather
                    // than ERROR.
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            errorMessage = e.toString();
        } finally {
            // Cleared so a CANCEL that arrives after this point matches nothing.
            currentUri = null;
            if (null != connection) {
                connection.disconnect();
                connection = null;
            }
        }
        if (cancelled) {
            // A partly written file is removed so it is never taken for a complete download.
            file.delete();
            sendBroadcast(broadcast("CANCELLED", fromUri));
        } else if (null != errorMessage) {
            file.delete();
            Intent error = broadcast("ERROR", fromUri);
            error.putExtra("com.belnono.extra.ERROR_MESSAGE", errorMessage);
            sendBroadcast(error);
        } else {
            Intent downloaded = broadcast("DOWNLOADED", fromUri);
            downloaded.putExtra("com.belnono.extra.TO_PATH", toPath);
            // AUTOPLAY is passed through from the request, and is false when absent.
            downloaded.putExtra("com.belnono.extra.AUTOPLAY", intent.getBooleanExtra("com.belnono.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        }
    }

    private Intent broadcast(String name, String fromUri) {
        Intent intent = new Intent("com.belnono.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnono.extra.FROM_URI", fromUri);
        return intent;
    }
}
