/*
 * Prints the app's start screen rather than checking it. It launches the launcher activity and
 * prints its title and every start-list entry with its index. When the open system property is
 * set, it clicks that entry. An intent without a component, such as a store link, is printed as
 * its data; otherwise the next activity is started, and its title and track texts are printed.
 */
package com.dalravik.djmatamematameoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher would and prints its start screen; with -Dopen=N it taps entry N
 * and prints what opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = StartScreenTest.launch();
        ListView list = activity.findViewById(android.R.id.list);
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + i + ": " + list.getAdapter().getItem(i));
        }
        String open = System.getProperty("open");
        if (open != null) {
            // A non-numeric -Dopen value makes Integer.parseInt throw NumberFormatException, which
            // fails the run.
            shadowOf(list).performItemClick(Integer.parseInt(open));
            Intent started = shadowOf(activity).peekNextStartedActivity();
            if (started.getComponent() == null) {
                System.out.println("opened: " + started.getDataString());
            } else {
                Activity screen = Host.startNext(activity);
                System.out.println("opened: " + screen.getTitle());
                for (TextView track : Host.tracks(screen)) {
                    System.out.println("  " + track.getText());
                }
            }
        }
    }
}
