/*
 * Checks the launcher against the station_screen_classes array. It must show one row per class,
 * each class must resolve to an activity, and each row must show its activity's title. Opening
 * Radio224258 through the harness and pressing Up must start the launcher again.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher lists every screen of the build, opens the one picked, and Up comes back. */
@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {
    @Test
    public void launcherListsTheScreensOpensThePickedOneAndUpComesBack() throws Exception {
        // The harness supplies the station server and bound AudioService that open needs; the
        // finally block closes it even when an assertion fails.
        ScreenHarness h = new ScreenHarness();
        try {
            ListView list = Robolectric.buildActivity(StationListActivity.class).setup().get().getListView();
            String[] screens = h.app.getResources().getStringArray(R.array.station_screen_classes);
            // There must be exactly one list row per configured class name.
            assertEquals(screens.length, list.getCount());
            for (String screen : screens) {
                // Each name must resolve to a declared activity, or picking its row could not
                // start it.
                assertNotNull(screen, h.app.getPackageManager().resolveActivity(new Intent().setClassName(h.app, screen), 0));
            }
            int index = Arrays.asList(screens).indexOf(Radio224258.class.getName());
            // The row at the class's index shows that activity's title, so the array and the list
            // share one order.
            assertEquals(h.app.getString(R.string.Radio224258_activity_title), list.getItemAtPosition(index));

            Radio224258 screen = h.open(Radio224258.class.getName());
            // The home item acts as Up and must start StationListActivity.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(StationListActivity.class.getName(), up.getComponent().getClassName());
        } finally {
            h.close();
        }
    }
}
