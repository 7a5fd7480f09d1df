/*
 * Stand-in for android.support.v7.preference.PreferenceScreen (preference-v7 is not served): the
 * root of an inflated preference XML, holding its preferences in order.
 */
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {
    final List<Preference> preferences = new ArrayList<>();

    /** The preference with this key, or null. */
    public Preference findPreference(String key) {
        for (Preference preference : preferences) {
            // A flat search; the library recurses into nested groups.
            if (preference.key != null && preference.key.equals(key)) {
                return preference;
            }
        }
        return null;
    }

    /** Released: its preferences stop updating the rows they were shown in. */
    public void onDetached() {
        for (Preference preference : preferences) {
            preference.unbind();
        }
    }
}
