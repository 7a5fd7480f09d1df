package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio224917 opened from the launcher; its stations are radio2 and radio1, built from resources. */
@RunWith(RobolectricTestRunner.class)
public class Radio224917Test {
    private ScreenHarness h;
    private Radio224917 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness();
        screen = h.open("com.belnono.Radio224917");
    }

    @After
    public void close() {
        h.close();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playSwapsForPauseAndTheTimeBlinksOnlyWhilePaused() throws Exception {
        screen.findViewById(R.id.play).performClick();
        h.pump();
        assertTrue(h.audio.isPlaying());
        assertEquals("http://localhost:8000/radio2", h.audio.getCurrentItem().uri);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        screen.findViewById(R.id.pause).performClick();
        h.pump();
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        h.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(h.audio.isPlaying() && shown(R.id.time_current));
    }

    @Test
    public void trackInfoOfALiveStationShowsTheServersListenerCounts() throws Exception {
        try (InputStream listener = new URL("http://127.0.0.1:8000/radio2").openStream()) {
            listener.read();
            screen.onContextItemSelected(h.menuItem(h.row(0), R.string.audio_context_menu_track_info));
            h.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        String text = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(text, text.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(info.isShowing());
    }
}
