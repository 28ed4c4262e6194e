/*
 * Grid layout manager that chooses its span count from the width of the RecyclerView it is
 * attached to. If auto column count is on, it starts at the constructor's count, tries up to eight
 * larger counts, and keeps the one whose column width comes closest to a target derived from a
 * LayoutUtils reference width. If the view has no width yet, it keeps the default and registers a
 * one-shot global layout listener that recomputes after layout. The view is held weakly, set on
 * attach and cleared on detach.
 */
package com.ixlerel.dev422322.app734758;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; it holds null until attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /** The span count given at construction, the starting point of every computation. */
    protected final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;

        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns the default when no view is attached or auto column count is off.
     */
    protected final int computeSpanCount(int defaultSpanCount) {

        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return defaultSpanCount;
        }
        // A width of 0 means layout has not run yet; the listener recomputes once it has.
        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                new GlobalLayoutListener(rv)
            );
            return defaultSpanCount;
        }

        Context context  = rv.getContext();

        int colSpanBest;
        if (LayoutUtils.isAutoColumnCount(context)) {

            int pageWidth  = rv.getWidth();
            int colWidthMin = LayoutUtils.getReferenceWidth(context);

            colSpanBest = defaultSpanCount;
            // Target width, e.g. reference 600 and default 2 give 300; on a 1080 page, spans 2, 3,
            // 4 and 5 give errors 240, 60, 30 and 84, and the rise at 5 ends the loop with 4.
            int colWidthBest = colWidthMin / defaultSpanCount;
            int error_min = Integer.MAX_VALUE;
            int error_last = Integer.MAX_VALUE;

            // pick the span count whose column width comes closest to colWidthBest,
            // stopping as soon as the difference starts growing again
            final int MAX_SPANS = 9;
            // Tries counts from the default up to the default plus 8.
            for (int colSpan = defaultSpanCount;
                 colSpan < defaultSpanCount + MAX_SPANS;
                 ++colSpan ) {
                int colWidth = (pageWidth / colSpan);
                int error = Math.abs(colWidth - colWidthBest);
                if (error < error_min) {
                    error_min = error;
                    colSpanBest = colSpan;
                }
                else {
                    // Stops only when the error rose against the previous count; an equal error
                    // keeps searching.
                    if (error > error_last) {
                        break;
                    }
                }
                error_last = error;
            }

        } else {
            colSpanBest = defaultSpanCount;
        }

        return colSpanBest;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerViewRef = new WeakReference<RecyclerView>(view);

        setSpanCount(computeSpanCount(this.defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final class GlobalLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            View rv = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs only once; before Jelly Bean the
                // method has its older, deprecated name.
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager lm =
                (GridLayoutManager)recyclerView.getLayoutManager();
            // Applies the count to whatever grid manager the view holds when layout happens.
            lm.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
