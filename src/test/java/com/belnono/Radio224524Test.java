package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio224524 opened from the launcher; its stations are radio1 (live) and a file, built straight from its arrays. */
@RunWith(RobolectricTestRunner.class)
public class Radio224524Test {
    private static final String STATION = "http://localhost:8000/";
    private ScreenHarness h;
    private Radio224524 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness();
        screen = h.open("com.belnono.Radio224524");
    }

    @After
    public void close() {
        h.close();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playSwapsForPauseAndPauseSwapsBack() throws Exception {
        screen.findViewById(R.id.play).performClick();
        assertEquals("com.belnono.audio.action.PLAY", h.pump().get(0).getAction());
        assertEquals(STATION + "radio1", h.audio.getCurrentItem().uri);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        screen.findViewById(R.id.pause).performClick();
        h.pump();
        assertTrue(h.audio.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void trackInfoOfTheLiveStationShowsTheServersListenerCounts() throws Exception {
        h.station.setMaxListeners(12);
        try (InputStream listener = new URL("http://127.0.0.1:8000/radio1").openStream()) {
            listener.read();
            screen.onContextItemSelected(h.menuItem(h.row(0), R.string.audio_context_menu_track_info));
            h.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        String text = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(text, text.contains(screen.getString(R.string.metadata_max_listeners, 12)));
    }

    /** Its own order of the details: artist, album, year (224568 puts the album first). */
    @Test
    public void sharedRowTextJoinsArtistAlbumYearThenTheUri() throws Exception {
        AudioItem item = ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.artist = "Keeper";
        item.album = "Night Watch";
        item.year = "1999";
        screen.onContextItemSelected(h.menuItem(h.row(0), R.string.audio_context_menu_share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Lighthouse Live (Keeper, Night Watch, 1999) " + STATION + "radio1",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
