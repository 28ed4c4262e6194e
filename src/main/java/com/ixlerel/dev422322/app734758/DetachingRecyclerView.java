/*
 * RecyclerView that lets go of its adapter whenever it is taken off the window.
 */
package com.ixlerel.dev422322.app734758;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    /**
     * The three constructors match RecyclerView's, so the view can be created in code or inflated
     * from XML with attributes and a style.
     */
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Swaps out the adapter when detached, so its callbacks get removed with it.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the views already on screen.
        swapAdapter(null, /* removeAndRecycleExistingViews */ true);
    }
}
