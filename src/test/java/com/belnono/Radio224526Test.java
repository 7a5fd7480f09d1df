/*
 * Tests the Radio224526 screen through ScreenHarness. Play and pause must swap their buttons, and
 * the track info dialog must show the station's listener counts. The elapsed time must blink only
 * while paused, and the repeat and shuffle modes must survive leaving and coming back. click and
 * timeVisibleEveryHalfSecond wrap the harness so that each step first pumps the pending service
 * intents and then samples visibility on main-looper time.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio224526 opened from the launcher; its stations are radio1, radio2.m3u (expanded to /radio2) and a file. */
@RunWith(RobolectricTestRunner.class)
public class Radio224526Test {
    private ScreenHarness h;
    private Radio224526 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness();
        screen = h.open("com.belnono.Radio224526");
    }

    @After
    public void close() {
        h.close();
    }

    /**
     * The pump after the click lets AudioService handle the started intent before any assertion
     * reads its state.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        h.pump();
    }

    /** Whether the elapsed time is visible after each of four half-second steps. */
    private String timeVisibleEveryHalfSecond() {
        // Holds one character per step, 'V' when time_current is VISIBLE and '-' otherwise; four
        // steps cover two seconds.
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // elapse advances main-looper time only, so the blink steps run without real waiting.
            h.elapse(500);
            seen.append(h.shown(R.id.time_current) ? 'V' : '-');
        }
        return seen.toString();
    }

    @Test
    public void playSwapsPlayForPauseAndPauseSwapsBack() throws Exception {
        click(R.id.play);
        assertTrue(h.audio.isPlaying());
        assertEquals("http://localhost:8000/radio1", h.audio.getCurrentItem().uri);
        assertTrue(h.shown(R.id.pause) && !h.shown(R.id.play));

        click(R.id.pause);
        assertTrue(h.audio.isPaused());
        assertTrue(h.shown(R.id.play) && !h.shown(R.id.pause));
    }

    @Test
    public void trackInfoOfALiveStationShowsTheServersListenerCounts() throws Exception {
        String text = h.trackInfoText(0, "radio1", 55);
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(text, text.contains(screen.getString(R.string.metadata_max_listeners, 55)));
        // The dialog opened from the context menu must still be showing once its text has loaded.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** This screen's own blink rule: the elapsed time blinks only while paused (224258 blinks while playing). */
    @Test
    public void theElapsedTimeBlinksOnlyWhilePaused() throws Exception {
        click(R.id.play);
        // While playing, every sample is visible.
        assertEquals("VVVV", timeVisibleEveryHalfSecond());
        click(R.id.pause);
        // While paused, the time is hidden at the first half second and then alternates, which
        // gives "-V-V".
        assertEquals("-V-V", timeVisibleEveryHalfSecond());
        click(R.id.play);
        assertEquals("VVVV", timeVisibleEveryHalfSecond());
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAndTheChosenModesSurviveALoad() throws Exception {
        h.modeIndicatorsCycle();
        // Row 1 is played before leaving, and the modes must stay on the list loaded with that row
        // current.
        h.menuModesSurviveLeavingAndComingBack(1);
    }
}
