/*
 * Exercises the Radio224262 screen through ScreenHarness, opened before each test and closed
 * after. Besides play, track info, reload and the repeat and shuffle modes, it checks that the
 * elapsed time blinks in 500 ms steps only while paused, and that state broadcasts with a missing
 * or unknown state change nothing.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio224262 opened from the launcher; its stations are radio2.pls (expanded to /radio2), radio1 and a file. */
@RunWith(RobolectricTestRunner.class)
public class Radio224262Test {
    private ScreenHarness h;
    private Radio224262 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness();
        screen = h.open("com.belnono.Radio224262");
    }

    @After
    public void close() {
        h.close();
    }

    @Test
    public void playStartsTheFirstStationAndSwapsPlayForPause() throws Exception {
        screen.findViewById(R.id.play).performClick();
        assertEquals("com.belnono.audio.action.PLAY", h.pump().get(0).getAction());
        assertTrue(h.audio.isPlaying());
        assertEquals("http://localhost:8000/radio2", h.audio.getCurrentItem().uri);
        // The first station's title must reach the track title view once it plays.
        assertEquals("Lighthouse Radio", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(h.shown(R.id.pause) && !h.shown(R.id.play));
    }

    @Test
    public void trackInfoOfALiveStationShowsTheServersListenerCounts() throws Exception {
        String text = h.trackInfoText(1, "radio1", 40);
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(text, text.contains(screen.getString(R.string.metadata_max_listeners, 40)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Unlike Radio224258, the elapsed time blinks only while paused; playing again shows it steadily. */
    @Test
    public void theElapsedTimeBlinksOnlyWhilePaused() throws Exception {
        View time = screen.findViewById(R.id.time_current);
        screen.findViewById(R.id.play).performClick();
        h.pump();
        // After 1.5 s of playing, the elapsed time is still visible, so nothing blinks during
        // play.
        h.elapse(1500);
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.pause).performClick();
        h.pump();
        assertTrue(h.audio.isPaused() && h.shown(R.id.play));
        // Once paused, every 500 ms step flips the view: invisible, visible, then invisible again.
        h.elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        h.elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        h.elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        h.pump();
        assertTrue(h.audio.isPlaying());
        // A full second after playing resumes, the time must be visible again.
        h.elapse(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void leavingAndComingBackLoadsTheSavedListAndTheServiceKeepsPlayingItsRow() throws Exception {
        assertEquals("http://localhost:8000/radio1", h.leaveAndComeBack(1).uri);
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAndTheChosenModesSurviveALoad() throws Exception {
        h.modeIndicatorsCycle();
        h.menuModesSurviveLeavingAndComingBack(1);
    }

    /** Another app's state broadcast, without a state or with an unknown one, is ignored. */
    @Test
    public void aStateBroadcastWithAMissingOrUnknownStateIsIgnored() throws Exception {
        screen.findViewById(R.id.play).performClick();
        h.pump();
        Intent state = new Intent("com.belnono.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
        // A copy is sent first with no state extra, then the same intent with an unknown state;
        // idle() lets the receivers run before the check.
        h.app.sendBroadcast(new Intent(state));
        h.app.sendBroadcast(state.putExtra("com.belnono.extra.STATE", "Rewinding"));
        h.idle();
        assertTrue(h.audio.isPlaying() && h.shown(R.id.pause));
    }
}
