// Stand-in for appcompat-v7's android.support.v7.app.AppCompatActivity (appcompat-v7 is not served),
// built on the platform Activity: only the members the app calls.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /** The platform fragment manager; the preference fragment stand-in is a platform Fragment. */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    /** Makes the toolbar the action bar (the window theme must not supply one, as in appcompat). */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar, or null when the activity has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // This makes a new wrapper on each call; appcompat returns one kept instance.
        return bar == null ? null : new ActionBar(bar);
    }

    /** Nothing is retained across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
