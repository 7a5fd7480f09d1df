package com.belnono;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the station screens by their titles and opens the one picked. It is the
 * parent that every station screen names through R.array.activity_000_classes.
 */
public class StationListActivity extends ListActivity {
    private String[] screenClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This array and the titles array run in parallel: a list position picks the class at the
        // same index, so it needs at least as many entries as there are titles.
        screenClasses = getResources().getStringArray(R.array.station_screen_classes);
        TypedArray titleIds = getResources().obtainTypedArray(R.array.station_screen_titles);
        String[] titles = new String[titleIds.length()];
        for (int i = 0; i < titles.length; i++) {
            // An entry that is not a resource reference gives id 0, and getString then throws
            // Resources.NotFoundException.
            titles[i] = getString(titleIds.getResourceId(i, 0));
        }
        titleIds.recycle();
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The class name is resolved in this app's package, so it has to be an activity the
        // manifest declares.
        startActivity(new Intent().setClassName(this, screenClasses[position]));
    }
}
