/*
 * Hosts the settings screen. onCreate puts a PodcastPreferencesFragment into the
 * podcast_pref_content container and makes the layout's toolbar the action bar, with an up arrow
 * that closes the activity. The static getPlayMode lets other code read the DEFAULT_PLAY_MODE
 * choice that the fragment edits, straight from the default shared preferences and without
 * starting this activity.
 */
package com.belnono;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences
extends AppCompatActivity {
    
    /**
     * Falls back to STREAM when preferences are unavailable or the key is unset. A stored string
     * that is not a PlayerMode name makes valueOf throw IllegalArgumentException.
     */
    public static PlayerMode getPlayMode(Context context) {
        PlayerMode value = PlayerMode.STREAM;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            // The key matches the ListPreference that the fragment looks up, so the stored list
            // value must be the exact name of a PlayerMode constant, for example "STREAM".
            value = PlayerMode.valueOf(sp.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name()));
        }
        return value;
    }
    
    protected Toolbar toolbar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // When the layout has no toolbar view, getSupportActionBar may still return null,
            // which the next block checks for.
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.isShowing();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onStop(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // finish() closes the screen, but the item is still passed to super, and its result is
            // returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
