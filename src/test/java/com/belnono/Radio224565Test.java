package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The list came expanded from its manager under the builder's key, so the service's list is this screen's. */
    @Test
    public void playSwapsPlayForPauseAndStopSwapsBack() throws Exception {
        screen.findViewById(R.id.play).performClick();
        h.pump();
        assertEquals("http://localhost:8000/radio2", h.audio.getCurrentItem().uri);
        assertTrue(h.audio.isPlaying());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        screen.findViewById(R.id.stop).performClick();
        h.pump();
        assertTrue(h.audio.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void trackInfoOfALiveStationShowsTheServersListenerCounts() throws Exception {
        h.station.setMaxListeners(25);
        try (InputStream listener = new URL("http://127.0.0.1:8000/radio2").openStream()) {
            listener.read();
            screen.onContextItemSelected(h.menuItem(h.row(0), R.string.audio_context_menu_track_info));
            h.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        }
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(text, text.contains(screen.getString(R.string.metadata_max_listeners, 25)));
    }
}
