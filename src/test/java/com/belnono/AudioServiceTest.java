/*
 * Drives AudioService the way a screen does: bind to get the instance through ServiceBinder's
 * reference, hand over a three-item playlist, then send started intents with a track index,
 * running the main looper after each. ShadowMediaPlayer is set so that every source lasts 1000 ms
 * and the BAD URL throws IOException. A receiver records STATE_CHANGED and ERROR broadcasts as
 * short strings, so each test compares the exact sequence through expect, which then clears it.
 * The tests cover play, pause, resume and stop; NEXT at the end of the list with and without
 * repeat; moving on when a track ends; a failing source; and SetRingtoneService copying an asset
 * into MediaStore as the default ringtone.
 */
package com.belnono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Drives AudioService as a screen does: bind, hand over the list, then started intents; reads its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.belnono.audio.action.", SENT = "com.belnono.broadcast.";
    /**
     * This source fails because of the exception registered for it in setUp, not because of a
     * network attempt.
     */
    private static final String BAD = "http://127.0.0.1:9/missing.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /** "STATE:Preparing(title)", "STATE:Playing", "ERROR:message", ... in the order they came. */
    private final List<String> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives every source a duration of 1000 ms and no preparation delay, so
        // preparing finishes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("No such stream"));
        IntentFilter filter = new IntentFilter(SENT + "STATE_CHANGED");
        filter.addAction(SENT + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.belnono.extra.STATE");
                // For Preparing, the now-playing text is read when the broadcast is delivered, not
                // when it was sent, and is added in brackets.
                received.add(state == null ? "ERROR:" + intent.getStringExtra("com.belnono.extra.ERROR_MESSAGE")
                        : state.equals("Preparing") ? "Preparing(" + service.getNowPlayingText() + ")" : state);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = (AudioService) ((ServiceBinder) controller.get()
                .onBind(new Intent(ACTION + "START"))).serviceRef.get();
        // Two file URIs and one asset. Setting folder to "jingles" makes the asset item resolve to
        // jingles/silence.mp3.
        playlist = new Playlist.PlaylistExpander("station", "Station").expand(
                new String[] {"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3", "silence.mp3"},
                new String[] {"One", "Two", "Jingle"}, null, new String[] {"file", "file", "asset"}).build();
        playlist.folder = "jingles";
        service.setPlaylist(playlist);
        service.playerType = 3;
        // With autoplay off, nothing plays until a PLAY intent arrives.
        service.setAutoPlay(false);
    }

    private void send(String action, int index) {
        controller.withIntent(new Intent(ACTION + action).putExtra("com.belnono.extra.TRACK_INDEX", index))
                .startCommand(0, 1);
        // Idling runs the player callbacks and broadcasts posted to the main looper, so expect
        // sees them all.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void expect(String... broadcasts) {
        assertEquals(Arrays.asList(broadcasts), received);
        received.clear();
    }

    @Test
    public void playPauseResumeStop() {
        assertTrue(service.isStopped());
        // -1 is the position reported while no track is loaded.
        assertEquals(-1, service.getPosition());
        assertEquals("0:00", TimeFormatter.format(0));
        send("PLAY", 1);
        expect("Preparing(Two)", "Playing");
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
        // The service writes the current index and player state into the shared playlist, which is
        // the same state TrackListAdapter reads to mark its current row.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        send("PAUSE", -1);
        expect("Paused");
        assertTrue(service.isPaused());
        send("PLAY", -1); // the play button on the paused list resumes the same track
        expect("Playing");
        send("STOP", -1);
        expect("Stopped");
        assertFalse(service.hasTrack());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAtTheEndOfTheList() {
        send("PLAY", 2); // the asset track, jingles/silence.mp3
        expect("Preparing(Jingle)", "Playing");
        // At the last index with repeat off, NEXT sends no broadcast and the index stays at 2.
        send("NEXT", -1); // repeat off: nowhere to go
        expect();
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("NEXT", -1);
        expect("Preparing(One)", "Playing");
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void theEndOfATrackMovesOnThenStopsAtTheEndOfTheList() {
        send("PLAY", 1);
        // 1000 ms is one full track, so track 1 completes and the service prepares and plays index
        // 2. Another 1100 ms, a little over that track's length, lets the jingle end; being last
        // in the list, it stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        expect("Preparing(Two)", "Playing", "Preparing(Jingle)", "Playing");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        expect("Stopped");
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aFailingSourceGivesErrorThenStopped() {
        playlist.getItem(0).uri = BAD;
        send("PLAY", 0);
        // the title is read when the broadcast arrives, by then the failed track is gone
        expect("Preparing(No track)", "ERROR:No such stream", "Stopped");
        assertTrue(service.isStopped());
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTheDefaultRingtone() throws IOException {
        List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.belnono.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.belnono.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
        // Item 0 gets the failing URI, so the loop's order 2, 0 should give one RINGTONE_SET and
        // then one ERROR.
        playlist.getItem(0).uri = BAD;
        for (int index : new int[] {2, 0}) {
            Intent intent = new Intent(app, SetRingtoneService.class)
                    .putExtra("com.belnono.SetRingtoneService.AUDIO_ITEM", playlist.getItem(index))
                    .putExtra("com.belnono.SetRingtoneService.AUDIO_FOLDER", "jingles")
                    .putExtra("com.belnono.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // onHandleIntent is called straight on the test thread, so the work is done before the
            // looper is idled.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Arrays.asList("com.belnono.SetRingtoneService.RINGTONE_SET", "com.belnono.SetRingtoneService.ERROR"), sent);
        // Exactly one MediaStore row must exist, under Ringtones/ and flagged as a ringtone. Its
        // URI must be the default ringtone, and its bytes must equal the asset's.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                InputStream copy = app.getContentResolver().openInputStream(sound);
                InputStream asset = app.getAssets().open("jingles/silence.mp3")) {
            assertEquals(1, entries.getCount());
            entries.moveToFirst();
            assertEquals(sound, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, entries.getLong(entries.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))));
            assertEquals("Ringtones/", entries.getString(entries.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, entries.getInt(entries.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }
}
