/*
 * Tests Radio224568, whose rows are radio2 as a live station and a relay expanded from radio1.m3u.
 * Play and pause must swap their buttons, and the track info must show listener counts. The shared
 * text must order the details as album, artist, year, followed by the uri. The repeat and shuffle
 * modes must survive a reload with row 1 playing.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio224568 opened from the launcher; its stations are radio2 (live) and radio1.m3u, expanded through its manager. */
@RunWith(RobolectricTestRunner.class)
public class Radio224568Test {
    /**
     * Base of every expanded station uri in this screen; the mount name follows it.
     */
    private static final String STATION = "http://localhost:8000/";
    private ScreenHarness h;
    private Radio224568 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness();
        screen = h.open("com.belnono.Radio224568");
    }

    @After
    public void close() {
        h.close();
    }

    @Test
    public void playSwapsForPauseAndPauseSwapsBack() throws Exception {
        screen.findViewById(R.id.play).performClick();
        // The first handled intent must be the PLAY action, and the service must then hold the
        // radio2 station.
        assertEquals("com.belnono.audio.action.PLAY", h.pump().get(0).getAction());
        assertEquals(STATION + "radio2", h.audio.getCurrentItem().uri);
        assertTrue(h.shown(R.id.pause) && !h.shown(R.id.play));

        screen.findViewById(R.id.pause).performClick();
        h.pump();
        assertTrue(h.audio.isPaused());
        assertTrue(h.shown(R.id.play) && !h.shown(R.id.pause));
    }

    @Test
    public void trackInfoOfTheLiveStationShowsTheServersListenerCounts() throws Exception {
        String text = h.trackInfoText(0, "radio2", 12);
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(text, text.contains(screen.getString(R.string.metadata_max_listeners, 12)));
    }

    /** Its own order of the details: album, artist, year (224524 puts the artist first); the relay row is expanded from radio1.m3u. */
    @Test
    public void sharedRowTextJoinsAlbumArtistYearThenTheUri() throws Exception {
        // Row 1 is the relay expanded from radio1.m3u; its fields are set directly so that the
        // share text has known details.
        AudioItem item = ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        item.artist = "Ranger";
        item.album = "Echoes";
        item.year = "1999";
        // Choosing Share in the row's context menu starts an activity whose intent carries the
        // text in EXTRA_TEXT.
        screen.onContextItemSelected(h.menuItem(h.row(1), R.string.audio_context_menu_share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        // Expected trace: "Listening to ", the row title "Valley Relay", then " (Echoes, Ranger,
        // 1999) " in album, artist, year order, then the relay's uri.
        assertEquals("Listening to Valley Relay (Echoes, Ranger, 1999) " + STATION + "radio1",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAndTheChosenModesSurviveALoad() throws Exception {
        h.modeIndicatorsCycle();
        // Row 1 is played before leaving, and the chosen modes must be on the list loaded with it.
        h.menuModesSurviveLeavingAndComingBack(1);
    }
}
