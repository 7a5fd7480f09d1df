/*
 * Tests Radio224567, whose rows are radio1 and radio2.m3u expanded to /radio2. Play and pause must
 * swap their buttons, and the time must blink only while paused. Track info must show the current
 * listeners. Coming back must load a new playlist object while the service stays on the same row
 * and keeps playing. The lifecycle steps go through the harness's controller, with a pump after
 * each so that the manager's intents run.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio224567 opened from the launcher; its stations are radio1 and radio2.m3u (expanded to /radio2). */
@RunWith(RobolectricTestRunner.class)
public class Radio224567Test {
    private ScreenHarness h;
    private Radio224567 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness();
        screen = h.open("com.belnono.Radio224567");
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
        assertEquals("http://localhost:8000/radio1", h.audio.getCurrentItem().uri);
        assertTrue(h.shown(R.id.pause) && !h.shown(R.id.play));

        screen.findViewById(R.id.pause).performClick();
        h.pump();
        assertTrue(h.shown(R.id.play) && !h.shown(R.id.pause));
        View time = screen.findViewById(R.id.time_current);
        // Half a second into the pause, the time is already hidden by the first blink step.
        h.elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        h.pump();
        // After resuming, a second of looper time passes and the time must still be shown.
        h.elapse(1000);
        assertTrue(h.audio.isPlaying() && h.shown(R.id.time_current));
    }

    @Test
    public void trackInfoOfALiveStationShowsTheServersListenerCounts() throws Exception {
        // Only the current-listener count is checked here; the maximum of 32 is only set on the
        // server.
        String text = h.trackInfoText(0, "radio1", 32);
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The sync after a reload tests identity (isSameAs at 1891, now matches): the new list is another object. */
    @Test
    public void comingBackToTheSavedListKeepsTheServiceOnItsRow() throws Exception {
        // Tapping row 1 plays the expanded radio2 station, and the reload must keep index 1
        // current.
        h.row(1).performClick();
        h.pump();
        assertEquals("http://localhost:8000/radio2", h.audio.getCurrentItem().uri);
        // Kept only to prove that the reloaded playlist is a different object.
        Playlist before = h.audio.getPlaylist();
        // Pause then stop is the lifecycle of leaving the screen; restart then resume brings it
        // back.
        h.controller.pause().stop();
        h.pump();
        h.controller.restart().resume();
        h.pump();
        assertNotSame(before, h.audio.getPlaylist());
        assertEquals(1, h.audio.getPlaylist().getCurrentIndex());
        assertTrue(h.audio.isPlaying() && h.shown(R.id.pause));
        // The reloaded list still holds both stations.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAndTheChosenModesSurviveALoad() throws Exception {
        h.modeIndicatorsCycle();
        h.menuModesSurviveLeavingAndComingBack(1);
    }
}
