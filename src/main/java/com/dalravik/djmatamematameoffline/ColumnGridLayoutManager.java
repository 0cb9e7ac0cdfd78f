/*
 * Grid layout manager that, when attached to a RecyclerView on a phone, replaces its span count
 * with the count, from the current one upward, whose item width comes closest to the screen width
 * divided by the current count. If the view has no width yet, a one-shot global layout listener
 * repeats the calculation once the view is laid out. The RecyclerView is held weakly and cleared
 * on detach, so a detached view is never measured.
 */
package com.dalravik.djmatamematameoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * When this holds no view, computeSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirror of the last span count applied through setSpanCount, used as the starting point for
     * each recalculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Below API 16 only the older removal method exists; removing the listener first keeps
            // it from firing on every later layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this); // for API < 16
            }
            else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this); // for API 16+
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    // Computes the ideal number of spans.
    protected final int computeSpanCount(int spanCount) {
        // Returned unchanged when there is no view, the width is still 0, or the device is not a
        // phone.
        int result = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // If the width is not yet set, we must go async as the state will contain stale data at this point (width==0) - no item is laid out.
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            }
            else {

                Context context = recyclerView.getContext();
                if (DisplayUtils.isPhone(context)) {
                    // Find the span count, starting at the given one, whose item width comes
                    // closest to the ideal item width.

                    int recyclerViewWidth = recyclerView.getWidth();
                    int screenWidth = DisplayUtils.getScreenWidth(context);
                    // Example: a 1080 px screen with 2 spans gives an ideal of 540; a 1000 px view
                    // gives 500 for 2 columns (delta 40) and 333 for 3 (delta 207), so the search
                    // stops and keeps 2.
                    int idealItemWidth = screenWidth / result;

                    int bestSpanCount = result;
                    int bestDelta = Integer.MAX_VALUE;
                    int prevDelta = Integer.MAX_VALUE;
                    // Counts from spanCount to spanCount + 8 are tried at most.
                    int maxTries = 9;

                    for (int i = 0; i < maxTries; i++) {
                        int count = spanCount + i;
                        // Integer division happens before the float conversion, so itemWidth is
                        // always a whole number.
                        float itemWidth = recyclerViewWidth / count;    //每项宽度
                        int delta = Math.abs((int) itemWidth - idealItemWidth);
                        // Ties keep the smaller count; a delta larger than the previous one ends
                        // the search.
                        if (delta >= bestDelta) {
                            if (delta > prevDelta) {
                                // We have a rising tide now, no point in continuing, give up already!
                                break;
                            }
                        }
                        else {
                            bestDelta = delta;
                            bestSpanCount = count;
                        }
                        prevDelta = delta;
                    }
                    result = bestSpanCount;
                }
            }
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Each attach recalculates, starting from the count left by the previous calculation.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeping the field in step lets both the attach path and the deferred listener start from
        // the count actually applied.
        this.spanCount = spanCount;
    }

}
