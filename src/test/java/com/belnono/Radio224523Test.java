/*
 * Exercises the Radio224523 screen through ScreenHarness, opened before each test and closed
 * after. It checks play and pause, the listener counts in track info, the repeat and shuffle
 * modes, and that a refresh during playback hands the audio service a new playlist at the same
 * row.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio224523 opened from the launcher; its stations are radio1.m3u (expanded to /radio1), radio2 and a file. */
@RunWith(RobolectricTestRunner.class)
public class Radio224523Test {
    private ScreenHarness h;
    private Radio224523 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness();
        screen = h.open("com.belnono.Radio224523");
    }

    @After
    public void close() {
        h.close();
    }

    @Test
    public void playSwapsPlayForPauseAndPauseSwapsBack() throws Exception {
        screen.findViewById(R.id.play).performClick();
        h.pump();
        assertEquals("http://localhost:8000/radio1", h.audio.getCurrentItem().uri);
        assertTrue(h.audio.isPlaying());
        assertTrue(h.shown(R.id.pause) && !h.shown(R.id.play));

        screen.findViewById(R.id.pause).performClick();
        h.pump();
        assertTrue(h.audio.isPaused());
        assertTrue(h.shown(R.id.play) && !h.shown(R.id.pause));
    }

    @Test
    public void trackInfoOfALiveStationShowsTheServersListenerCounts() throws Exception {
        String text = h.trackInfoText(1, "radio2", 40);
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(text, text.contains(screen.getString(R.string.metadata_max_listeners, 40)));
    }

    /** 523's sync tells the service's very list (matches) from the same list expanded anew (isSameAs). */
    @Test
    public void refreshWhileARowPlaysHandsTheServiceTheNewListAtThatRow() throws Exception {
        h.row(1).performClick();
        h.pump();
        Playlist before = h.audio.getPlaylist();
        // Refreshing expands the list again while row 1 plays; pump() lets the service receive the
        // result.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        h.pump();
        Playlist after = h.audio.getPlaylist();
        // The service must hold a different playlist object whose row-1 item is the very object
        // the adapter shows.
        assertNotSame(before, after);
        TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertSame(after.getItem(1), adapter.getItem(1));
        assertEquals(1, after.getCurrentIndex());
        // The new list keeps index 1 and the Playing state, so playback carries on at the same
        // row.
        assertEquals(AudioService.PlayerState.Playing, after.playerState);
        assertTrue(h.audio.isPlaying() && h.shown(R.id.pause));
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAndTheChosenModesSurviveALoad() throws Exception {
        h.modeIndicatorsCycle();
        h.menuModesSurviveLeavingAndComingBack(1);
    }
}
