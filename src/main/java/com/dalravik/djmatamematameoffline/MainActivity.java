/*
 * Launcher list built from SCREEN_TITLES plus one trailing entry, where a click maps the list
 * position straight onto SCREENS. The two arrays must keep the same length and order, or a title
 * would open another screen or a position would miss its class.
 */
package com.dalravik.djmatamematameoffline;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The start screen: the player screens, then the store link.
 */
public class MainActivity extends ListActivity {

    /**
     * The player screens in list order, each with its title.
     */
    static final Class<?>[] SCREENS = {
            Audioplayer_1597301585_ebcd1cc06f.class,
            Audioplayer_1597302560_9ea4d2a0f4.class,
            Audioplayer_1597303438_dd082cb6a7.class,
            Audioplayer_1597304338_053667db79.class,
            Audioplayer_1597304984_dff20d67ae.class};
    /**
     * Entry i here is the title shown for SCREENS[i].
     */
    static final int[] SCREEN_TITLES = {
            R.string.Audioplayer_1597301585_ebcd1cc06f_title,
            R.string.Audioplayer_1597302560_9ea4d2a0f4_title,
            R.string.Audioplayer_1597303438_dd082cb6a7_title,
            R.string.Audioplayer_1597304338_053667db79_title,
            R.string.Audioplayer_1597304984_dff20d67ae_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> entries = new ArrayList<>();
        for (int title : SCREEN_TITLES) {
            entries.add(getString(title));
        }
        // Appended last, so its position equals SCREENS.length.
        entries.add(getString(R.string.Googleplay_1597761666_ee0fcceb02_title));
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // With five screens, positions 0 to 4 start a screen, and position 5 runs runIntent on a
        // new Googleplay_1597761666_ee0fcceb02.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Googleplay_1597761666_ee0fcceb02().runIntent(this);
        }
    }
}
