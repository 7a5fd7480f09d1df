/*
 * Tests Radio224565, whose first row is the expanded /radio2 mount. Play then stop must bring the
 * play button back, and the track info must show the server's listener counts. The repeat and
 * shuffle modes must survive a reload with row 0 playing. Each test opens the screen through a
 * fresh ScreenHarness and closes its station server afterwards.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio224565 opened from the launcher; its stations are radio2.m3u (expanded to /radio2) and a file. */
@RunWith(RobolectricTestRunner.class)
public class Radio224565Test {
    private ScreenHarness h;
    private Radio224565 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness();
        screen = h.open("com.belnono.Radio224565");
    }

    @After
    public void close() {
        h.close();
    }

    /** The list came expanded from its manager under the builder's key, so the service's list is this screen's. */
    @Test
    public void playSwapsPlayForPauseAndStopSwapsBack() throws Exception {
        screen.findViewById(R.id.play).performClick();
        // pump hands the started intent to AudioService; until then the service's state does not
        // reflect the click.
        h.pump();
        assertEquals("http://localhost:8000/radio2", h.audio.getCurrentItem().uri);
        assertTrue(h.audio.isPlaying());
        assertTrue(h.shown(R.id.pause) && !h.shown(R.id.play));

        // This screen is checked with stop rather than pause, and afterwards the service reports
        // stopped and play is shown again.
        screen.findViewById(R.id.stop).performClick();
        h.pump();
        assertTrue(h.audio.isStopped());
        assertTrue(h.shown(R.id.play) && !h.shown(R.id.pause));
    }

    @Test
    public void trackInfoOfALiveStationShowsTheServersListenerCounts() throws Exception {
        // Mount radio2 matches row 0's expanded station, and the harness keeps one listener
        // connected while the dialog loads.
        String text = h.trackInfoText(0, "radio2", 25);
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(text, text.contains(screen.getString(R.string.metadata_max_listeners, 25)));
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAndTheChosenModesSurviveALoad() throws Exception {
        h.modeIndicatorsCycle();
        h.menuModesSurviveLeavingAndComingBack(0);
    }
}
