/*
 * Builds a dashboard screen in onCreate from its subclass's answers. The abstract getters choose
 * the window background, the grid's column count, the item spacing and whether a banner ad loads,
 * and createAdapter supplies the items. The layout must hold a DetachingRecyclerView with id
 * recycler. It must also hold a LinearLayout with id contentAdLayout when ads are shown.
 */
package com.ixlerel.dev422322.app734758;

import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * A screen that shows the items of its {@link DashboardAdapter} in a grid whose column count
 * follows the width (see {@link LayoutUtils}).
 */
public abstract class DashboardActivity extends AndromoActivity implements ItemBindingProvider {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getBackgroundImageEnabled()) {
            getWindow().setBackgroundDrawableResource(getBackgroundImageDrawableId());
        }
        DetachingRecyclerView recyclerView = (DetachingRecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
        // A decoration type of 0 adds no spacing; any other value spaces items by
        // getDecorationSize.
        if (getDecorationType() != 0) {
            recyclerView.addItemDecoration(new SpacingItemDecoration(this, getDecorationSize()));
        }
        recyclerView.setAdapter(createAdapter());
        if (getShowAdsOnDashboard()) {
            AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    protected abstract DashboardAdapter createAdapter();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getBackgroundImageDrawableId();

    /**
     * LayoutUtils multiplies this by getLayoutColumns and the screen density to get the reference
     * width in pixels.
     */
    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutStyle();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isRootDashboard();
}
