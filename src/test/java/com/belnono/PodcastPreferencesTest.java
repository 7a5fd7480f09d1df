/*
 * Opens the podcast preferences from a station's options menu and plays a user through changing
 * the default play mode in its list dialog. The preferences activity is built from the intent the
 * station started, then the test checks the stored mode, the preference's entry and the row's
 * on-screen summary, and that Up finishes the activity.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.view.Menu;
import android.view.View;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /**
     * Collects the views whose text matches, starting from root, using the view framework's own
     * text search.
     */
    private static ArrayList<View> viewsWithText(View root, CharSequence text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    @Test
    public void choosingAPlayModeFromAStationsMenuStoresItAndShowsItAndUpCloses() throws Exception {
        ScreenHarness h = new ScreenHarness();
        Radio224258 station = h.open(Radio224258.class.getName());
        // The harness is closed right away; the station activity object is still used to build and
        // select its menu.
        h.close();
        Menu menu = new RoboMenu(station);
        station.onCreateOptionsMenu(menu);
        station.onOptionsItemSelected(menu.findItem(R.id.preferences));
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(station).getNextStartedActivity()).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getEntry().toString());
        View screen = fragment.getView();
        // Before the change, "Stream" appears once on the screen, as the play mode row's summary.
        assertEquals(1, viewsWithText(screen, "Stream").size());

        // The user taps the row and picks the second entry in the dialog.
        ((View) viewsWithText(screen, activity.getString(R.string.default_play_mode)).get(0).getParent())
                .performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second entry, which is expected to map to DOWNLOAD and read "Download and
        // play".
        shadowOf(dialog.getListView()).performItemClick(1);

        assertFalse(dialog.isShowing());
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
        assertEquals("Download and play", playMode.getEntry().toString());
        assertEquals(1, viewsWithText(screen, "Download and play").size());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
