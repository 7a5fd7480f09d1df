/*
 * Tests Radio224566, whose first row is radio2.m3u expanded to the /radio2 mount. Play must start
 * that station and show its title. The track info dialog must show the listener counts. The
 * elapsed time must stay steady while playing, blink every half second while paused, and stay
 * steady at 0:00 after stop. The repeat and shuffle modes must survive a reload with row 1
 * playing. Every click is followed by a pump so that AudioService has acted before any check.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio224566 opened from the launcher; its stations are radio2.m3u (expanded by its manager to /radio2), radio1 and a file. */
@RunWith(RobolectricTestRunner.class)
public class Radio224566Test {
    private ScreenHarness h;
    private Radio224566 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness();
        screen = h.open("com.belnono.Radio224566");
    }

    @After
    public void close() {
        h.close();
    }

    @Test
    public void playStartsTheExpandedStationAndSwapsPlayForPause() throws Exception {
        screen.findViewById(R.id.play).performClick();
        // The first intent the pump handled must be the PLAY action sent by the click.
        assertEquals("com.belnono.audio.action.PLAY", h.pump().get(0).getAction());
        assertTrue(h.audio.isPlaying());
        assertEquals("http://localhost:8000/radio2", h.audio.getCurrentItem().uri);
        // The title view must already show the station's name once the pump has run.
        assertEquals("Aurora FM", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(h.shown(R.id.pause) && !h.shown(R.id.play));
    }

    @Test
    public void trackInfoOfALiveStationShowsTheServersListenerCounts() throws Exception {
        String text = h.trackInfoText(0, "radio2", 12);
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(text, text.contains(screen.getString(R.string.metadata_max_listeners, 12)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Unlike Radio224258, the elapsed time blinks only while paused; a stop shows it steadily at 0:00. */
    @Test
    public void theElapsedTimeBlinksOnlyWhilePaused() throws Exception {
        // The view is held across all the steps so its visibility and text are read directly.
        TextView time = screen.findViewById(R.id.time_current);
        screen.findViewById(R.id.play).performClick();
        h.pump();
        // Playing for 1.5 s covers three blink steps, and the time must stay visible throughout.
        h.elapse(1500);
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.pause).performClick();
        h.pump();
        assertTrue(h.audio.isPaused() && h.shown(R.id.play));
        // While paused, each further 500 ms flips the visibility: hidden, visible, hidden.
        h.elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        h.elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        h.elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        screen.findViewById(R.id.stop).performClick();
        h.pump();
        assertTrue(h.audio.isStopped());
        // A full second after stop the time is still visible and reset to "0:00", so stopping ends
        // both the blinking and the count.
        h.elapse(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("0:00", time.getText().toString());
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAndTheChosenModesSurviveALoad() throws Exception {
        h.modeIndicatorsCycle();
        // Row 1 is played before leaving, so the loaded list must keep that row current along with
        // the modes.
        h.menuModesSurviveLeavingAndComingBack(1);
    }
}
