package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio224258 opened from the launcher; its stations are radio1.pls (expanded to /radio1), radio2 and a file. */
@RunWith(RobolectricTestRunner.class)
public class Radio224258Test {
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

    private TrackListAdapter adapter() {
        return (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The play-state icon of the row, or 0 when the row shows none. */
    private int stateIcon(int row) {
        ImageView state = h.row(row).findViewById(R.id.play_state);
        return state.getVisibility() == View.VISIBLE ? shadowOf(state.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void playStartsTheStationAndStopEndsIt() throws Exception {
        screen.findViewById(R.id.play).performClick();
        assertEquals("com.belnono.audio.action.PLAY", h.pump().get(0).getAction());
        assertTrue(h.audio.isPlaying());
        assertEquals(STATION + "radio1", h.audio.getCurrentItem().uri);
        assertTrue(h.shown(R.id.pause) && !h.shown(R.id.play));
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
        assertEquals(0, stateIcon(0));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Night Owl Radio " + STATION + "radio2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        AudioItem before = adapter().getItem(0);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(screen.findViewById(R.id.refresh) instanceof ProgressBar);
        assertEquals("com.belnono.Radio224258.PlaylistManager.action.EXPAND", h.pump().get(0).getAction());
        assertNull(screen.findViewById(R.id.refresh)); // the progress is collapsed again
        AudioItem first = adapter().getItem(0);
        assertNotSame(before, first);
        assertEquals(STATION + "radio1", first.uri);
        assertTrue(first.type.isLiveStream());
        assertEquals("Harbour FM", ((TextView) h.row(0).findViewById(R.id.title)).getText().toString());
        assertEquals(3, adapter().getItemCount());
    }

    @Test
    public void trackInfoOfALiveStationShowsTheServersListenerCounts() throws Exception {
        String text = h.trackInfoText(1, "radio2", 77);
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(text, text.contains(screen.getString(R.string.metadata_max_listeners, 77)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingAndComingBackLoadsTheSavedPlaylist() throws Exception {
        h.row(1).performClick();
        h.pump();
        AudioItem before = adapter().getItem(1);
        h.controller.pause().stop();
        assertEquals("com.belnono.Radio224258.PlaylistManager.action.SAVE", h.pump().get(0).getAction());

        h.controller.restart().resume();
        List<Intent> sent = h.pump();
        assertEquals("com.belnono.Radio224258.PlaylistManager.action.LOAD", sent.get(0).getAction());
        AudioItem loaded = adapter().getItem(1);
        assertNotSame(before, loaded);
        assertEquals(STATION + "radio2", loaded.uri);
        // the service took the loaded list, still playing its row 1
        assertSame(loaded, h.audio.getPlaylist().getItem(1));
        assertEquals(1, h.audio.getPlaylist().getCurrentIndex());
        assertEquals(R.drawable.ic_play_shape, stateIcon(1));
        assertTrue(h.shown(R.id.pause));
    }
}
