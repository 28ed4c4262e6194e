package com.ixlerel.dev422322.app734758;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of every screen: the subclass sets its content in {@link #setContentView()}, then the app
 * bar layout that the theme names is put on top of it and becomes the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a named feature of the framework can be used on this device.
     */
    public static class ActivityFeatureChecker {

        public boolean isFeatureEnabled(Context context, String feature) {
            // "material": the Material Design framework features (transitions, app bar), API 21+.
            return "material".equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    protected boolean materialTransitions;
    protected View appBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView() so the subclass can read it while building its layout.
        materialTransitions = new ActivityFeatureChecker().isFeatureEnabled(this, "material");
        setContentView();
        if (isToolbarEnabled()) {
            // The first child of the content frame is the root that setContentView() gave; it must
            // be a ViewGroup, or this cast throws.
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            ViewGroup root = (ViewGroup) content.getChildAt(0);
            // Inflated against the root without attaching, so the root's layout params apply; it
            // is attached at index 0 next.
            appBar = getLayoutInflater().inflate(ThemeHelper.resolveThemeAttr(this, R.attr.app_bar_layout), root, false);
            // Index 0 puts the app bar before the subclass's own views.
            root.addView(appBar, 0);
            // The theme's app bar layout must contain R.id.toolbar.
            setSupportActionBar((Toolbar) appBar.findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            // -1 for both: the theme decides the colours.
            onToolbarSwatchReady(-1, -1);
        }
    }

    protected void setToolbarTitle(int stringRes) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(stringRes);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up always opens the dashboard and finishes this screen, whatever the parent is.
        if (item.getItemId() == android.R.id.home) {
            startActivity(Dashboard_000.createIntent(this));
            finish();
            return true;
        }
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // getAppName ignores the theme id; the text is the app label plus the store page of
            // this package.
            share.putExtra(Intent.EXTRA_TEXT, AppHelper.getAppName(this, AppHelper.getDefaultThemeId(this))
                    + " http://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(share, getString(R.string.share_using)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }

    /**
     * Completes a subclass's options menu with the settings item, and with the share action of
     * the app's store page when showShareAction is set; a subclass that places its own share item
     * passes false.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShareAction) {
        if (showShareAction) {
            menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share).setIcon(R.drawable.ic_share_black_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // CATEGORY_SECONDARY orders settings after the items of the default category.
        menu.add(Menu.NONE, R.id.settings, Menu.CATEGORY_SECONDARY, R.string.settings);
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected boolean isHiddenActivity() {
        return false;
    }

    protected boolean isShareActionEnabled() {
        return false;
    }

    /** Called once the app bar is in place; -1 stands for a colour the theme decides. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }
}
