/*
 * Stand-in for android.support.v7.preference.ListPreference (preference-v7 is not served): a row
 * whose tap opens a single-choice dialog of its android:entries; the chosen entry's value (from
 * android:entryValues) is stored under its key in the default SharedPreferences.
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A missing android:entries throws here, unlike the library, which fails only when the
        // dialog opens.
        entries = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID, "entries", 0));
        entryValues = context.getResources().getTextArray(
                attrs.getAttributeResourceValue(ANDROID, "entryValues", 0));
        CharSequence value = text(context, attrs, "defaultValue");
        defaultValue = value == null ? null : value.toString();
    }

    /** Index of the stored value (or of the default when none is stored), -1 when it is no entry value. */
    private int index() {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The entry of the current value, null when there is none. */
    public CharSequence getEntry() {
        int index = index();
        return index < 0 ? null : entries[index];
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, index(), (dialog, which) -> {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(key, entryValues[which].toString()).apply();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
