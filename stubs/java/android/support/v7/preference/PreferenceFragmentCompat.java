/*
 * Stand-in for android.support.v7.preference.PreferenceFragmentCompat (preference-v7 is not served),
 * on the platform android.app.Fragment. onCreate makes the preferenceManager and then calls the
 * hook onCreatePreferences, which installs the screen inflated from preferencesResId (the app's one
 * preference XML, R.xml.podcast_preferences, since the caller names none). The view is a scrolling
 * list of the root screen's rows, bound when the view is ready (initDone) and a root is installed
 * (havePrefs), or on message 1 of the handler.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class PreferenceFragmentCompat extends Fragment {
    /** The preference XML the screen is inflated from. */
    protected int preferencesResId = com.belnono.R.xml.podcast_preferences;
    protected PreferenceManager preferenceManager;
    /** A root screen is installed and waits to be shown. */
    protected boolean havePrefs;
    /** The view is ready. */
    protected boolean initDone;
    /** Message 1 shows the root screen's rows. */
    protected final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == 1) {
            bind();
        }
        return true;
    });

    private LinearLayout list;

    /** Called once preferenceManager exists: installs the preference screen. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity());
        // rootKey is always null here; the library passes the root key from the fragment's
        // arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDone = true;
        if (havePrefs) {
            bind();
        }
    }

    @Override
    public void onDestroyView() {
        // Unlike the library, this does not call the screen's onDetached, so preferences keep
        // their summary views.
        handler.removeMessages(1);
        initDone = false;
        list = null;
        super.onDestroyView();
    }

    /** The root screen. */
    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.preferenceScreen;
    }

    /** The preference with this key in the root screen, or null. */
    public Preference findPreference(String key) {
        return preferenceManager.preferenceScreen == null ? null : preferenceManager.preferenceScreen.findPreference(key);
    }

    private void bind() {
        list.removeAllViews();
        if (getPreferenceScreen() != null) {
            for (Preference preference : getPreferenceScreen().preferences) {
                list.addView(preference.row());
            }
        }
    }
}
