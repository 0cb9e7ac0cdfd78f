/*
 * Covers three custom views. For ColumnGridLayoutManager, the span count is judged against the
 * recycler's laid-out width. DetachingRecyclerView is expected to drop its adapter when removed
 * from its parent, and CustomCheckboxPreference must let its title wrap. Views are hosted in a
 * plain Robolectric activity, and the main looper is idled so the pending layout runs before the
 * assertions.
 */
package com.dalravik.djmatamematameoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** A recycler view 640 pixels wide on a screen, laid out. */
    private static RecyclerView showRecyclerView(RecyclerView.LayoutManager before) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // A null argument leaves the recycler without a manager, so callers can attach theirs once
        // the width is already known.
        if (before != null) {
            recyclerView.setLayoutManager(before);
        }
        FrameLayout root = new FrameLayout(activity);
        // The fixed 640-by-100 size gives the width the span tests measure against.
        root.addView(recyclerView, new FrameLayout.LayoutParams(640, 100));
        activity.setContentView(root);
        // Idling the main looper runs the pending layout, so the recycler already has its
        // 640-pixel width when a manager is set.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    @Test
    public void aPhoneGetsTheSpanCountClosestToItsIdealItemWidth() {
        // The default screen is 320 pixels wide, so two spans want 160-pixel items: four fit 640.
        RecyclerView recyclerView = showRecyclerView(null);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recyclerView.getContext(), 2);
        recyclerView.setLayoutManager(manager);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void aTabletKeepsItsSpanCount() {
        RecyclerView recyclerView = showRecyclerView(null);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recyclerView.getContext(), 2);
        recyclerView.setLayoutManager(manager);
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void theSpanCountWaitsForTheFirstLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(manager);
        // onAttachedToWindow is called before any layout, while the width is still 0, so the count
        // stays at the requested 2.
        manager.onAttachedToWindow(recyclerView);
        assertEquals(2, manager.getSpanCount());

        recyclerView.layout(0, 0, 640, 100);
        // Laying out at 640 pixels and dispatching a global layout is what lets the count become
        // 4, as in the phone case.
        recyclerView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void theDetachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 1));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Three items give the recycler something to lay out; the bound views stay empty.
                return 3;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(recyclerView.getAdapter());

        // Removing the view from its parent detaches it from the window, and that is when the
        // adapter is expected to be gone.
        root.removeView(recyclerView);

        assertNull(recyclerView.getAdapter());
    }

    @Test
    public void theCheckboxPreferenceTitleMayWrap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // The title starts as single-line, so a max-lines value above 1 after binding shows that
        // the preference changed it.
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");

        // createInstanceForTests wraps the hand-built row, whose only child carries
        // android.R.id.title for the binding to find.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertTrue(title.getMaxLines() > 1);
        assertEquals(View.VISIBLE, title.getVisibility());
    }
}
