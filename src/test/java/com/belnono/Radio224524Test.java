/*
 * Drives the Radio224524 screen through ScreenHarness, which opens it from the launcher, starts a
 * station server on port 8000 and binds AudioService. It checks play and pause, the track info
 * dialog, refresh through the screen's manager, and the repeat and shuffle modes. Each test builds
 * a fresh harness in open and releases the port in close, so that order must hold.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio224524 opened from the launcher; its stations are radio1.pls (expanded to /radio1) and a file. */
@RunWith(RobolectricTestRunner.class)
public class Radio224524Test {
    /**
     * Every expanded station in this screen is this base followed by its mount name.
     */
    private static final String STATION = "http://localhost:8000/";
    private ScreenHarness h;
    private Radio224524 screen;

    @Before
    public void open() throws Exception {
        // The harness starts the station server and binds AudioService, so it must exist before
        // the screen opens and binds.
        h = new ScreenHarness();
        screen = h.open("com.belnono.Radio224524");
    }

    @After
    public void close() {
        // Stops the station server so the next test can start it on port 8000 again.
        h.close();
    }

    @Test
    public void playSwapsForPauseAndPauseSwapsBack() throws Exception {
        screen.findViewById(R.id.play).performClick();
        // pump returns the service intents in the order it handled them, so the first one comes
        // from the play click.
        assertEquals("com.belnono.audio.action.PLAY", h.pump().get(0).getAction());
        assertEquals(STATION + "radio1", h.audio.getCurrentItem().uri);
        assertTrue(h.shown(R.id.pause) && !h.shown(R.id.play));

        screen.findViewById(R.id.pause).performClick();
        h.pump();
        assertTrue(h.audio.isPaused());
        assertTrue(h.shown(R.id.play) && !h.shown(R.id.pause));
    }

    @Test
    public void trackInfoOfTheLiveStationShowsTheServersListenerCounts() throws Exception {
        // Row 0 on mount radio1 with a maximum of 12: the harness keeps one listener connected, so
        // both current-listener arguments are expected to be 1.
        String text = h.trackInfoText(0, "radio1", 12);
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(text, text.contains(screen.getString(R.string.metadata_max_listeners, 12)));
    }

    @Test
    public void refreshExpandsTheStationThroughItsManager() throws Exception {
        // refresh already asserts the progress view, the manager's EXPAND intent and that a new
        // first item replaced the old one.
        AudioItem first = h.refresh();
        assertEquals(STATION + "radio1", first.uri);
        assertTrue(first.type.isLiveStream());
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAndTheChosenModesSurviveALoad() throws Exception {
        h.modeIndicatorsCycle();
        // Row 0 is played before leaving, so the modes must be on the list that is loaded with
        // that row current.
        h.menuModesSurviveLeavingAndComingBack(0);
    }
}
