/*
 * A RecyclerView that removes its adapter each time it is detached from the window, so the adapter
 * and the views it holds are let go; the three constructors only pass their arguments on to
 * RecyclerView.
 */
package com.dalravik.djmatamematameoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Force the adapter to be destroyed
        swapAdapter(null, true);
    }
}
