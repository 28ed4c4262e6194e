/*
 * Gives every item of a RecyclerView the same offset on all four sides, converted from dp to
 * pixels once.
 */
package com.ixlerel.dev422322.app734758;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the given spacing (in dp) around every item of a grid.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingItemDecoration(Context context, float dp) {
        // For example, 8 dp at density 2.0 gives 16 px.
        spacing = Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbouring items each add their own offset, so the gap between two items is twice the
        // spacing.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
