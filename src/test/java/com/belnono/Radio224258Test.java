/*
 * Exercises the Radio224258 screen through ScreenHarness: each test opens the screen before it
 * runs and closes it afterward. The tests press play, stop, rows and menu items, pump the intents
 * sent to the audio service, and then check the player's state, the swapped controls and each
 * row's play-state icon.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio224258 opened from the launcher; its stations are radio1.pls (expanded to /radio1), radio2 and a file. */
@RunWith(RobolectricTestRunner.class)
public class Radio224258Test {
    /**
     * Base URL of the station server; the expected stream URIs are this plus the path.
     */
    private static final String STATION = "http://localhost:8000/";
    private ScreenHarness h;
    private Radio224258 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness();
        screen = h.open("com.belnono.Radio224258");
    }

    @After
    public void close() {
        h.close();
    }

    /** The play-state icon of the row, or 0 when the row shows none. */
    private int stateIcon(int row) {
        ImageView state = h.row(row).findViewById(R.id.play_state);
        // Reports the drawable's resource id so it can be compared with R.drawable constants.
        return state.getVisibility() == View.VISIBLE ? shadowOf(state.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void playStartsTheStationAndStopEndsIt() throws Exception {
        screen.findViewById(R.id.play).performClick();
        // pump() returns the intents sent to the audio service, and the first one must be PLAY.
        assertEquals("com.belnono.audio.action.PLAY", h.pump().get(0).getAction());
        assertTrue(h.audio.isPlaying());
        assertEquals(STATION + "radio1", h.audio.getCurrentItem().uri);
        assertTrue(h.shown(R.id.pause) && !h.shown(R.id.play));
        // While the first station plays, its row shows the play shape; after stop the same row
        // shows the stop shape.
        assertEquals(R.drawable.ic_play_shape, stateIcon(0));

        screen.findViewById(R.id.stop).performClick();
        h.pump();
        assertTrue(h.audio.isStopped());
        assertTrue(h.shown(R.id.play) && !h.shown(R.id.pause));
        assertEquals(R.drawable.ic_stop_shape, stateIcon(0));
    }

    @Test
    public void rowClickPlaysThatRowAndShareSendsItsText() throws Exception {
        h.row(1).performClick();
        h.pump();
        assertEquals("Night Owl Radio", h.audio.getNowPlayingText());
        assertEquals(R.drawable.ic_play_shape, stateIcon(1));
        // Only the playing row shows an icon, so row 0 shows none.
        assertEquals(0, stateIcon(0));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the fixed phrase, the station title and its URI.
        assertEquals("Listening to Night Owl Radio " + STATION + "radio2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        AudioItem first = h.refresh();
        assertEquals(STATION + "radio1", first.uri);
        assertTrue(first.type.isLiveStream());
        assertEquals("Harbour FM", ((TextView) h.row(0).findViewById(R.id.title)).getText().toString());
        assertEquals(3, h.adapter().getItemCount());
    }

    @Test
    public void trackInfoOfALiveStationShowsTheServersListenerCounts() throws Exception {
        // The 77 passed here is the figure the text must show as the maximum listener count.
        String text = h.trackInfoText(1, "radio2", 77);
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(text, text.contains(screen.getString(R.string.metadata_max_listeners, 77)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingAndComingBackLoadsTheSavedPlaylist() throws Exception {
        // leaveAndComeBack(1) returns the item at row 1 after the reload, and that row's icon must
        // still show play.
        assertEquals(STATION + "radio2", h.leaveAndComeBack(1).uri);
        assertEquals(R.drawable.ic_play_shape, stateIcon(1));
    }

    @Test
    public void repeatAndShuffleIndicatorsCycleAndTheChosenModesSurviveALoad() throws Exception {
        h.modeIndicatorsCycle();
        h.menuModesSurviveLeavingAndComingBack(1);
    }
}
