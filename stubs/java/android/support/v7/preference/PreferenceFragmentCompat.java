/*
 * Stand-in for android.support.v7.preference.PreferenceFragmentCompat (preference-v7 is not served),
 * on the platform android.app.Fragment. onCreate makes the PreferenceManager a_4 and then calls the
 * hook a(), which installs the screen inflated from d_3 (the app's one preference XML,
 * R.xml.podcast_preferences, since the caller names none). The view is a scrolling list of the root
 * screen's rows, bound when the view is ready (c_3) and a root is installed (b), or on message 1 of e.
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
    protected int d_3 = com.belnono.R.xml.podcast_preferences;
    protected PreferenceManager a_4;
    /** A root screen is installed and waits to be shown. */
    protected boolean b;
    /** The view is ready. */
    protected boolean c_3;
    /** Message 1 shows the root screen's rows. */
    protected final Handler e = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == 1) {
            bind();
        }
        return true;
    });

    private LinearLayout list;

    /** Called once a_4 exists: installs the preference screen. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_4 = new PreferenceManager(getActivity());
        a();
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
        c_3 = true;
        if (b) {
            bind();
        }
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        c_3 = false;
        list = null;
        super.onDestroyView();
    }

    /** The root screen. */
    public PreferenceScreen b() {
        return a_4.c;
    }

    /** The preference with this key in the root screen, or null. */
    public Preference a(String key) {
        return a_4.c == null ? null : a_4.c.b(key);
    }

    private void bind() {
        list.removeAllViews();
        if (b() != null) {
            for (Preference preference : b().preferences) {
                list.addView(preference.row());
            }
        }
    }
}
