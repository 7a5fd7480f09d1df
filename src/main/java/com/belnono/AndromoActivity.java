package com.belnono;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens. onCreate sets the content through the setContentView() hook, Up
 * goes to the parent screen, and the toolbar colours reach onToolbarSwatchReady once the
 * subclass's onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether Up can open the parent screen. */
    public static class ActivityHelper {

        /**
         * True when the first class of getParentClassNamesArray() is an activity of this app.
         * The style ("material" in every caller) does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            // The activity handed in must be an AndromoActivity, or this cast throws
            // ClassCastException.
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            // An empty array gives false. resolveActivity returns null when no activity of this
            // app has the first class name.
            return names.length > 0 && activity.getPackageManager()
                    .resolveActivity(new Intent().setClassName(activity, names[0]), 0) != null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's content is set before the Up check, right after the framework's own
        // onCreate.
        setContentView();
        if (getActionBar() != null && isParentReachable()) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the subclass's onCreate, so the controls it inflates exist. The swatch is the
     * theme's colorPrimary (-1 when unset); the text colour -1 makes the subclass take it from
     * R.attr.toolbar_theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The swatch comes from the theme's colorPrimary. -1 is the fallback when the theme
            // does not set it.
            TypedArray a = obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
            int color = a.getColor(0, -1);
            // The TypedArray must be recycled once read and not touched afterwards, so the colour
            // is copied out first.
            a.recycle();
            onToolbarSwatchReady(color, -1);
        }
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** The subclass has already inflated its menu; the base adds Preferences. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // The item is added after whatever the subclass inflated, so Preferences comes last in the
        // menu.
        menu.add(Menu.NONE, R.id.preferences, Menu.NONE, R.string.options_menu_preferences);
        return true;
    }

    /** Up opens the first parent class when it is reachable and otherwise closes this screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isParentReachable()) {
                // This reads index 0, so it relies on isParentReachable being true only when the
                // array has an entry. CLEAR_TOP reuses a parent already in the task and finishes
                // the screens above it, instead of stacking a new copy.
                startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else {
                finish();
            }
            return true;
        }
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        // Items that are neither Up nor Preferences go to the framework's handling.
        return super.onOptionsItemSelected(item);
    }
}
