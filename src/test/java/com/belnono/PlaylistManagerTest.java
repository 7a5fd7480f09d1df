/*
 * Drives the playlist manager services directly through onHandleIntent and checks the broadcasts
 * they send, read back from Robolectric's record of the application's broadcasts. The Manager
 * subclass replaces the string arrays with ids 1 to 4, taking files from the static files field.
 * handle() builds an action intent carrying every extra the manager is given, and expand()
 * installs a playlist with the station id before asking for an expand-and-save. The tests cover
 * expansion against a local StationServer and against an unused port, loads that are fresh, stale
 * or missing, cancelling, missing resource ids, and a save-and-load round trip for each of the
 * other eleven managers, found by reflection.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Used as the playlist's source, then expected back as the PLAYLIST_ID extra and as the loaded
     * playlist's id.
     */
    private static final String ID = "Radio224258/radio_playlist_771434_700909_224258";
    /**
     * P prefixes the Radio224258 manager's actions and broadcasts; X prefixes extras, and the same
     * X is used with the other managers too.
     */
    private static final String P = "com.belnono.Radio224258.PlaylistManager.";
    private static final String X = "com.belnono.PlaylistManager.extra.";
    /**
     * Static so that the anonymous Resources inside Manager can read it; expand() sets it before
     * each expansion.
     */
    private static String[] files;

    /** The manager as the screen's resources feed it: arrays 1 to 4 are files, titles, descriptions, types. */
    public static class Manager extends Radio224258_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            // Only getStringArray is overridden: id 1 gives files, id 4 gives the three track
            // types, and any other id, so titles (2) and descriptions (3), gives One, Two, Three.
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == 1 ? files : id == 4 ? new String[] {"playlist", "stream", "asset"}
                            : new String[] {"One", "Two", "Three"};
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service is created but never started, and tests call onHandleIntent on the test thread,
     * so each action has finished by the time the call returns.
     */
    private final Manager manager = Robolectric.buildService(Manager.class).create().get();

    private Intent last() {
        // Fails with an index error if nothing has been broadcast yet.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** Hands the intent to the manager and returns the last broadcast it sent. */
    private Intent handle(String action, String filename, long maxAge) {
        // SAVE_AFTER_EXPANDING makes an EXPAND also write FILENAME, so it ends with two
        // broadcasts; MAX_AGE_MILLISECS matters to LOAD.
        manager.onHandleIntent(new Intent(P + "action." + action).putExtra(X + "FILENAME", filename)
                .putExtra(X + "MAX_AGE_MILLISECS", maxAge).putExtra(X + "FILES_RES_ID", 1)
                .putExtra(X + "TITLES_RES_ID", 2).putExtra(X + "DESCRIPTIONS_RES_ID", 3)
                .putExtra(X + "TRACK_TYPES_RES_ID", 4).putExtra(X + "SAVE_AFTER_EXPANDING", true));
        return last();
    }

    private Intent expand(String... entries) {
        files = entries;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The source is set to ID, and the tests expect this same string back as the playlist id.
        builder.source = ID;
        Radio224258_PlaylistManager.setCurrentPlaylist(builder.build());
        return handle("EXPAND", "expanded.json", 0);
    }

    @Test
    public void expandsPlsAndM3uSavesAndLoadsFresh() throws Exception {
        // The server's real port is read back with port() to build the entry URLs.
        StationServer station = StationServer.start(0);
        String base = "http://127.0.0.1:" + station.port();
        try {
            // A .pls, an .m3u and a plain file, matching the three types playlist, stream and
            // asset given for id 4.
            Intent saved = expand(base + "/radio1.pls", base + "/radio1.m3u", "jingle.mp3");
            assertEquals(P + "broadcast.PLAYLIST_SAVED", saved.getAction());
        } finally {
            station.stop();
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The expand broadcast is second to last because the save broadcast follows it.
        Intent expanded = sent.get(sent.size() - 2);
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals(ID, expanded.getStringExtra(X + "PLAYLIST_ID"));

        // Clearing the current playlist means the LOAD can only succeed by reading the file.
        Radio224258_PlaylistManager.setCurrentPlaylist(null);
        // A maximum age of one day (86400000 ms) makes the file written a moment ago fresh.
        assertEquals(P + "broadcast.PLAYLIST_LOADED", handle("LOAD", "expanded.json", 86400000L).getAction());
        assertEquals(PlaylistStatus.FRESH, Radio224258_PlaylistManager.getStatus(manager));
        Playlist loaded = Radio224258_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, loaded.id);
        assertEquals(3, loaded.size());
        // Both the .pls and the .m3u entry are expected to expand to the same /radio1 live stream.
        for (int i = 0; i < 2; i++) {
            assertEquals(base + "/radio1", loaded.getUri(i));
            assertTrue(loaded.getItem(i).type.isLiveStream());
        }
        assertEquals("jingle.mp3", loaded.getUri(2));
        assertTrue(loaded.getItem(2).isAsset());
        assertEquals("Three", loaded.getItem(2).title);
    }

    @Test
    public void expandOfUnreachablePlaylistFails() throws Exception {
        int port;
        // Binding port 0 gets a free port and closing the socket leaves nothing listening there,
        // so every fetch is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String base = "http://127.0.0.1:" + port;
        Intent error = expand(base + "/radio1.pls", base + "/radio1.m3u", "b.mp3");
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(X + "STATUS"));
        assertEquals(ID, error.getStringExtra(X + "PLAYLIST_ID"));
    }

    @Test
    public void loadOfOldOrMissingFileIsNotLoaded() throws Exception {
        Radio224258_PlaylistManager.setCurrentPlaylist(PlaylistModelTest.list(2));
        handle("SAVE", "old.json", 0);
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age of the following
        // load.
        Thread.sleep(20);
        Intent stale = handle("LOAD", "old.json", 10L);
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(X + "STATUS"));

        // missing.json is never written, so the status must be NOT_FOUND, not STALE.
        Intent missing = handle("LOAD", "missing.json", 0);
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandAfterCancelSendsOneCancelledError() {
        String q = "com.belnono.Radio224566.PlaylistManager.";
        Radio224566_PlaylistManager cancelled = Robolectric.buildService(Radio224566_PlaylistManager.class).create().get();
        Radio224566_PlaylistManager.setPlaylist(PlaylistModelTest.list(2));
        // CANCEL goes through onStartCommand and EXPAND straight to onHandleIntent; the count
        // taken in between isolates what the EXPAND sends.
        cancelled.onStartCommand(new Intent(q + "action.CANCEL"), 0, 1);
        int sent = shadowOf(app).getBroadcastIntents().size();
        cancelled.onHandleIntent(new Intent(q + "action.EXPAND"));
        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio224566_PlaylistManager.readStatus(cancelled));
    }

    @Test
    public void expandWithoutResourceIdsIsAnExpandError() {
        // The EXPAND intent carries no extras at all, so the manager has no resource ids for its
        // arrays.
        Radio224565_PlaylistManager plain = Robolectric.buildService(Radio224565_PlaylistManager.class).create().get();
        Radio224565_PlaylistManager.setPlaylist(PlaylistModelTest.list(2));
        plain.onHandleIntent(new Intent("com.belnono.Radio224565.PlaylistManager.action.EXPAND"));
        assertEquals("com.belnono.Radio224565.PlaylistManager.broadcast.ERROR", last().getAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio224565_PlaylistManager.readStatus(plain));
    }

    @Test
    public void everyOtherManagerSavesAndLoads() throws Exception {
        for (String n : new String[] {"224260", "224262", "224523", "224524", "224526", "224564",
                "224565", "224566", "224567", "224568", "224917"}) {
            Class<?> c = Class.forName("com.belnono.Radio" + n + "_PlaylistManager");
            Method get = null, set = null;
            // Managers name their accessors differently, so the static getter is the one returning
            // Playlist and the setter the one taking a single Playlist; if several match, the last
            // one wins.
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == Playlist.class) get = m;
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == Playlist.class) set = m;
            }
            Object service = Robolectric.buildService(c.asSubclass(android.app.Service.class)).create().get();
            Method handle = c.getDeclaredMethod("onHandleIntent", Intent.class);
            // setAccessible lets reflection call onHandleIntent even when it is not public.
            handle.setAccessible(true);
            String prefix = "com.belnono.Radio" + n + ".PlaylistManager.";
            Playlist playlist = PlaylistModelTest.list(3);
            // A repeat mode other than the default shows whether the saved file keeps playback
            // settings.
            playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            set.invoke(null, playlist);
            for (String action : new String[] {"SAVE", "LOAD"}) {
                handle.invoke(service, new Intent(prefix + "action." + action)
                        .putExtra(X + "FILENAME", n + ".json"));
                // The manager number is the assertion message, so a failure names the manager.
                assertEquals(n, prefix + "broadcast.PLAYLIST_" + (action.equals("SAVE") ? "SAVED" : "LOADED"),
                        last().getAction());
                // After the SAVE the in-memory playlist is cleared, so the LOAD has to restore it
                // from n.json.
                if (action.equals("SAVE")) set.invoke(null, (Playlist) null);
            }
            Playlist loaded = (Playlist) get.invoke(null);
            assertNotNull(n, loaded);
            assertTrue(n, loaded.isSameAs(playlist) && loaded.getItem(2).isSameAs(playlist.getItem(2)));
            assertEquals(n, "1999", loaded.getItem(1).year);
            assertEquals(n, Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        }
    }
}
