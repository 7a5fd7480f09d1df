/*
 * Robolectric tests of AndromoActivity through Screen, a minimal subclass that answers the
 * abstract hooks with fixed values and records when the toolbar swatch callback arrives. One test
 * checks that the swatch is delivered exactly once, after the subclass's own onCreate code has
 * run. The other checks that Up starts the parent named by getParentClassNamesArray when
 * isParentReachable is true, and otherwise finishes the screen.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    public static class Screen extends AndromoActivity {
        /**
         * Static so that a test can set it before buildActivity creates the instance. It keeps its
         * value from one test to the next.
         */
        static boolean reachable;
        boolean created;
        int swatchCalls;
        boolean swatchAfterCreate;

        @Override public void onCreate(Bundle state) {
            super.onCreate(state);
            created = true;
        }
        @Override protected void onToolbarSwatchReady(int color, int textColor) {
            swatchCalls++;
            // Saves whether the code after super.onCreate had already run when the swatch arrived.
            swatchAfterCreate = created;
        }
        @Override protected void setContentView() {
            // A bare FrameLayout gives the activity a content view without needing a layout
            // resource.
            setContentView(new FrameLayout(this));
        }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isParentReachable() { return reachable; }
        @Override public String[] getParentClassNamesArray() { return new String[] {"com.belnono.Parent"}; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
    }

    @Test
    public void swatchArrivesOnceAfterTheSubclassHasCreatedItsViews() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(1, screen.swatchCalls);
        assertTrue(screen.swatchAfterCreate);
    }

    @Test
    public void upOpensTheReachableParentAndOtherwiseFinishes() {
        Screen.reachable = true;
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // android.R.id.home is the id that the toolbar's Up button sends. In both cases the item
        // must be reported as handled.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.belnono.Parent", up.getComponent().getClassName());
        assertFalse(screen.isFinishing());

        Screen.reachable = false;
        // A fresh screen is built so that it reads the new reachable value, and the
        // started-activity queue is checked on this new instance.
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}
