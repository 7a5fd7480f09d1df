/*
 * Shows the preference screen and keeps each list preference's summary showing its chosen entry.
 * onCreatePreferences installs the inflated screen and keeps a reference to the DEFAULT_PLAY_MODE
 * list. onResume sets that list's summary and registers this fragment as a listener on the default
 * shared preferences, and onPause removes it, so summaries change only while the fragment is in
 * the foreground.
 */
package com.belnono;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    private ListPreference playModePreference;
    
    // Inflates the preference screen, installs it as the new root and
    // schedules binding of the preferences when the root has changed.
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Stops use before the preference manager exists, because the inflate below needs it.
        if (this.preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen newRoot = this.preferenceManager.inflateFromResource(preferencesResId, getPreferenceScreen());
        boolean screenChanged;
        if (newRoot != preferenceManager.preferenceScreen) {
            if (preferenceManager.preferenceScreen != null) {
                preferenceManager.preferenceScreen.onDetached();
            }
            preferenceManager.preferenceScreen = newRoot;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && newRoot != null) {
            havePrefs = true;
            // A message with code 1 is queued only once initDone is set and no such message is
            // already pending, so several root changes in a row still post just one message.
            if (initDone && !handler.hasMessages(1)) {
                handler.obtainMessage(1).sendToTarget();
            }
        }
        // Looked up after the new root is installed, because getPreferenceScreen reads the
        // manager's current screen.
        this.playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The listener fires only on later changes, so the summary for the current value is set
        // here first.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = this.findPreference(key);
        // Only list preferences get a summary. A change to a key with no preference on this screen
        // makes findPreference return null and is ignored.
        if (preference != null && preference instanceof ListPreference) {
            preference.setSummary(((ListPreference)preference).getEntry());
        }
    }
}
