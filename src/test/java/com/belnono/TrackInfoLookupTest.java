/*
 * Tests the background lookups behind track info. ShoutcastInfoTask reads a station's stats page
 * and reports either a TrackInfo or an error code followed by TrackInfo.empty(). AssetInfoTask and
 * RemoteInfoTask read tags through the shadowed MediaMetadataRetriever. Shoutcast lookups run on a
 * private single-thread executor that the test waits to drain, and every callback is appended to
 * calls in the order it arrives. A loopback HttpServer serves fixed replies for the failure cases,
 * and stopServer shuts it down after each test.
 */
package com.belnono;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    /**
     * onTrackInfo appends the TrackInfo and onError appends "uri code", so the list records both
     * the kind and the order of callbacks.
     */
    private final List<Object> calls = new ArrayList<>();
    private HttpServer server;
    /**
     * When set, the server's handler cancels this task while its request is in flight.
     */
    private ShoutcastInfoTask cancelOnRequest;

    @After
    public void stopServer() {
        // Only tests that called serve have a server to stop.
        if (server != null) server.stop(0);
    }

    /** Serves one reply at /7.html on loopback and returns a stream uri on that host and port. */
    private String serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port; binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // Cancelling inside the handler cancels the task after its request has arrived but
            // before it reads the reply.
            if (cancelOnRequest != null) cancelOnRequest.cancel(true);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The stream path is /radio1, while the server answers only /7.html, so the task must
        // derive the stats path from the host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/radio1";
    }

    private ShoutcastInfoTask lookUp(String uri, boolean cancelDuringRequest) throws Exception {
        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.ShoutcastInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String uri, int code) {
                calls.add(uri + " " + code);
            }
        });
        // Only the cancellation test registers the task with the handler.
        if (cancelDuringRequest) cancelOnRequest = task;
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // A private worker instead of the default pool lets shutdown and awaitTermination wait for
        // this one task; the 30 s bound fails the test rather than hanging.
        task.executeOnExecutor(worker, uri);
        worker.shutdown();
        assertTrue(worker.awaitTermination(30, TimeUnit.SECONDS));
        return task;
    }

    @Test
    public void stationStatsPageGivesTheSevenValues() throws Exception {
        // Port 0 avoids a clash with any server on 8000; the uri is built from the port actually
        // bound.
        StationServer station = StationServer.start(0);
        String radio1 = "http://127.0.0.1:" + station.port() + "/radio1";
        station.setMaxListeners(100);
        station.setSongTitle("Artist - Song, Live");
        // Two open streams, each read once, make the server count two connected listeners before
        // the lookup.
        try (InputStream first = new URL(radio1).openStream(); InputStream second = new URL(radio1).openStream()) {
            first.read();
            second.read();
            lookUp(radio1, false);
        } finally {
            station.stop();
        }
        // Exactly one callback is expected, the info, with no error.
        assertEquals(1, calls.size());
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals(2, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(2, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(1, info.uniqueListeners); // both listeners come from 127.0.0.1
        assertEquals(StationServer.BITRATE, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());
    }

    @Test
    public void failuresReportTheUriAndCodeThenEmpty() throws Exception {
        // A 200 reply without the seven values must give code -1, and the 404 reply must give -3.
        String uri = serve(200, "<html><body>It works!</body></html>");
        lookUp(uri, false);
        // The first server is stopped, so the next serve binds a new port and replaces server.
        server.stop(0);
        String notFound = serve(404, "no");
        lookUp(notFound, false);
        // With the server stopped, the third lookup reaches a port where nothing listens.
        server.stop(0);
        // nothing listens there any more: an I/O error, which may be retried
        lookUp(notFound, false);
        // Three lookups with two callbacks each, an error and then the empty info, make six
        // entries.
        assertEquals(6, calls.size());
        assertEquals(uri + " -1", calls.get(0));
        // assertSame requires empty() to return one shared instance each time.
        assertSame(TrackInfo.empty(), calls.get(1));
        assertEquals(notFound + " -3", calls.get(2));
        assertSame(TrackInfo.empty(), calls.get(3));
        assertEquals(notFound + " -2", calls.get(4));
        assertSame(TrackInfo.empty(), calls.get(5));
    }

    @Test
    public void cancelledLookupCallsNothing() throws Exception {
        // This body would otherwise parse, so receiving no callback at all shows that the
        // cancellation suppressed both of them.
        ShoutcastInfoTask task = lookUp(serve(200, "<html><body>1,1,1,1,1,1,Song</body></html>"), true);
        assertTrue(task.isCancelled());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void tagLookupsGiveTagsOrNull() throws Exception {
        // The temporary file gives a real descriptor; the shadow retriever is keyed on a
        // DataSource for that descriptor with offset 0 and length 0, matching the afd.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
        String broken = "http://127.0.0.1/broken.mp3";
        // The broken uri is registered to throw, so RemoteInfoTask's lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

        List<TrackInfoResult> results = new ArrayList<>();
        // get waits for the background work, yet results stay empty until the main looper runs.
        new AssetInfoTask(results::add).execute(afd).get(30, TimeUnit.SECONDS);
        new RemoteInfoTask(results::add).execute(broken).get(30, TimeUnit.SECONDS);
        assertTrue(results.isEmpty()); // delivered on the UI thread only
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, results.size());
        assertEquals("Artist", results.get(0).artist);
        assertEquals("Album", results.get(0).album);
        assertEquals("1999", results.get(0).year);
        // The asset descriptor must be closed once its tags have been read.
        assertFalse(afd.getFileDescriptor().valid());
        // A failed remote lookup is delivered as null rather than as an error.
        assertNull(results.get(1));
    }
}
