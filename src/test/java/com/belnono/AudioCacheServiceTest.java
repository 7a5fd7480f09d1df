/*
 * Drives AudioCacheService with started intents against a local StationServer on a free port, and
 * observes it through its broadcasts, its files and its index. The service may start further
 * services; pump hands each started intent to one controller per class and then runs the main
 * looper's pending work. await repeats pump with short sleeps until the wanted broadcast arrives.
 * The tests cover caching a download, a repeated download finding the cached file, an HTML reply
 * ending in an error, deletion, and saving and reloading per-file indexes.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import station.StationServer;

/** Drives AudioCacheService with intents; reads its broadcasts and files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the actions sent to the service and for the broadcasts it sends back; an action
     * name such as DOWNLOAD or LOADED is appended to each.
     */
    private static final String ACTION = "com.belnono.AudioCache.action.", SENT = "com.belnono.AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    private StationServer station;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted before the service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the server take any free port, and uri() reads the chosen port back through
        // port().
        station = StationServer.start(0);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED"}) {
            filter.addAction(SENT + a);
        }
        // A broadcast matches only if the filter holds every category the intent carries, so
        // adding CATEGORY_DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only create() runs here; each test delivers its commands through send.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Destroys only the services that pump created; the controller built in setUp is left as
        // it is.
        started.values().forEach(ServiceController::destroy);
        station.stop();
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + station.port() + path;
    }

    private void send(String action, String uri) {
        controller.withIntent(new Intent(ACTION + action).putExtra("com.belnono.extra.FROM_URI", uri)).startCommand(0, 1);
    }

    /** Hands each started intent to its service, one running instance per class as on the platform. */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            String name = s.getComponent().getClassName();
            if (!started.containsKey(name)) {
                started.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            }
            started.get(name).withIntent(s).startCommand(0, 1);
        }
        // Idling the main looper runs posted work, including delivery to the receiver registered
        // in setUp.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent await(String action) throws Exception {
        // 1000 rounds with a 10 ms sleep each give roughly ten seconds, plus pump time, before the
        // test fails. A matched broadcast is removed so that a later await for the same action
        // only sees newer ones. Returning right after the remove keeps the for-each loop from
        // going on over the changed list.
        for (int i = 0; i < 1000; i++) {
            pump();
            for (Intent b : received) {
                if (b.getAction().equals(SENT + action)) {
                    received.remove(b);
                    return b;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " broadcast, got " + received);
    }

    private File download(String uri) throws Exception {
        send("DOWNLOAD", uri);
        Intent done = await("DOWNLOADED");
        assertEquals(uri, done.getStringExtra("com.belnono.extra.FROM_URI"));
        return new File(done.getStringExtra("com.belnono.extra.TO_PATH"));
    }

    @Test
    public void downloadCachesTheFileAndASecondDownloadFindsIt() throws Exception {
        String uri = uri("/files/track1.mp3");
        File file = download(uri);
        // The file must sit directly in the service's cache directory and be as long as the body
        // the server sends for the same URI.
        assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
        try (InputStream in = new URL(uri).openStream()) {
            assertEquals(in.readAllBytes().length, file.length());
        }
        assertTrue(service.getItem(uri).flagged);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));

        // A second DOWNLOAD of the same URI broadcasts the existing path, and the status becomes
        // READY instead of DOWNLOADED.
        send("DOWNLOAD", uri);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra("com.belnono.extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void htmlReplyEndsInErrorWithItsMessage() throws Exception {
        // This page is served as text/html. The service reports an error whose message names that
        // type, and no file is left at the item's path.
        String uri = uri("/7.html");
        send("DOWNLOAD", uri);
        assertTrue(await("ERROR").getStringExtra("com.belnono.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = uri("/files/track2.mp3");
        File file = download(uri);
        send("DELETE", uri);
        assertEquals(file.getPath(), await("DELETED").getStringExtra("com.belnono.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasFile(uri));
    }

    @Test
    public void switchCacheSavesOneIndexAndLoadsAnother() throws Exception {
        String uri = uri("/files/track1.mp3");
        service.switchCache("a.dat"); // no file yet: an empty index
        await("LOADED");
        service.setFilePath(uri, "/cached/track1");
        service.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        service.setFlag(uri, true);

        // Switching to b.dat writes a.dat into the app's files directory and leaves the URI
        // unknown. Switching back restores its path, status and flag from a.dat.
        service.switchCache("b.dat");
        assertEquals("b.dat", await("LOADED").getStringExtra("com.belnono.extra.FILENAME"));
        assertTrue(new File(app.getFilesDir(), "a.dat").exists());
        assertFalse(service.isLoaded(uri));

        service.switchCache("a.dat");
        assertEquals("a.dat", await("LOADED").getStringExtra("com.belnono.extra.FILENAME"));
        assertEquals("/cached/track1", service.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.getItem(uri).flagged);
    }
}
