/*
 * Tests Radio224917, whose rows are radio2.m3u expanded to /radio2 and radio1. Play and pause must
 * swap their buttons, and the time must blink only while paused. Track info must show the current
 * listeners. Leaving and coming back must reload the saved list with row 1 still playing, and the
 * repeat and shuffle modes must survive that reload.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio224917 opened from the launcher; its stations are radio2.m3u (expanded to /radio2) and radio1. */
@RunWith(RobolectricTestRunner.class)
public class Radio224917Test {
    private ScreenHarness h;
    private Radio224917 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness();
        screen = h.open("com.belnono.Radio224917");
    }

    @After
    public void close() {
        h.close();
    }

    @Test
    public void playSwapsForPauseAndTheTimeBlinksOnlyWhilePaused() throws Exception {
        screen.findViewById(R.id.play).performClick();
        h.pump();
        assertTrue(h.audio.isPlaying());
        assertEquals("http://localhost:8000/radio2", h.audio.getCurrentItem().uri);
        assertTrue(h.shown(R.id.pause) && !h.shown(R.id.play));

        screen.findViewById(R.id.pause).performClick();
        h.pump();
        assertTrue(h.shown(R.id.play) && !h.shown(R.id.pause));
        View time = screen.findViewById(R.id.time_current);
        // Half a second into the pause, the first blink step has hidden the time.
        h.elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        h.pump();
        // After resuming, a second passes and the time must be visible while playing.
        h.elapse(1000);
        assertTrue(h.audio.isPlaying() && h.shown(R.id.time_current));
    }

    @Test
    public void trackInfoOfALiveStationShowsTheServersListenerCounts() throws Exception {
        // Row 0 is the expanded radio2 station, so the listener is connected to that mount.
        String text = h.trackInfoText(0, "radio2", 32);
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingAndComingBackLoadsTheSavedListAndTheServiceKeepsPlayingItsRow() throws Exception {
        // leaveAndComeBack plays row 1 and checks the SAVE then LOAD intents, a new item that is
        // shared with the service's playlist, index 1, and ongoing playback; row 1 here is the
        // unexpanded radio1 station.
        assertEquals("http://localhost:8000/radio1", h.leaveAndComeBack(1).uri);
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAndTheChosenModesSurviveALoad() throws Exception {
        h.modeIndicatorsCycle();
        h.menuModesSurviveLeavingAndComingBack(1);
    }
}
