/*
 * Shows a dashboard grid of items and launches the activity behind whichever item is tapped. The
 * base dashboard activity reads this class's layout, decoration, ads and toolbar settings through
 * the overridden getters. A tap goes from the view holder to onItemClick, which looks the position
 * up in the activity_000_classes string array and starts that class through IntentLauncher. When
 * material transitions are on, it first reads the target theme's app bar layout and gives the
 * tapped card, image and title transition names. Every valid launch resets the shared
 * NavigationState.
 */
package com.ixlerel.dev422322.app734758;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlerel.dev422322.app734758.databinding.ItemLayoutBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickHandler, ItemBindingProvider {

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if this dashboard is already in the task, the activities
     * above it are finished and it is brought to the front instead of stacking a second copy.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
    }

	// Releases drawable callbacks and child views of the given view tree to free memory
	private void unbindDrawables(View view) {
        if (view == null)
            return;

		if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
		if (view instanceof ViewGroup) {
			// Children are handled before removeAllViews so that every nested background has its
			// callback cleared before the view leaves the tree.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Being true, this makes isParentReachable return false without ever asking featureChecker.
	 */
	private static final boolean rootDashboard = true;
	/**
	 * Static, so one instance is created by getItemBindingUtils on first use and then shared by
	 * every Dashboard_000 instance.
	 */
	private static DefaultItemBindingUtils itemBindingUtils;
    private static AndromoActivity.ActivityFeatureChecker featureChecker = new AndromoActivity.ActivityFeatureChecker();

	private boolean shareEnabled = true;
	private boolean adsEnabled = true;

    @Override
    protected DashboardAdapter createAdapter() {
        // This activity is passed twice because it is both the click handler and the item binding
        // provider; the "16:9" string is passed to the adapter as given.
        return new DashboardAdapter(this, this, "16:9");
    }

	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	}

	@Override
	protected int getBackgroundImageDrawableId() {
		return 0;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Dashboard_000_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

    /**
     * classNames decide the target; a negative position, or one at or past its length, does nothing
     * and leaves the navigation state unchanged.
     */
    public void onItemClick(View v, int position, long itemId, ViewDataBinding dataBinding) {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		if (position >= 0 && position < classNames.length) {
            String clazz = classNames[position];
			if (materialTransitions) {
				// Reads the app_bar_layout attribute from the target class's theme, so the
				// transitions match the app bar that the target activity will show.
				int id = ThemeHelper.resolveThemeAttr(ThemeHelper.getActivityTheme(this, clazz), R.attr.app_bar_layout);

				boolean hasCollapsingToolbar, hasImage;
				// Any layout not listed falls to the default, a plain toolbar with an image; for
				// example, collapsing_app_bar_no_image gives collapsing true and image false.
				switch (id) {
					case R.layout.standard_app_bar_no_image:
						hasCollapsingToolbar = false;
						hasImage = false;
						break;

					case R.layout.collapsing_app_bar_with_image:
						hasCollapsingToolbar = true;
						hasImage = true;
						break;

					case R.layout.collapsing_app_bar_no_image:
						hasCollapsingToolbar = true;
						hasImage = false;
						break;

					default:
						hasCollapsingToolbar = false;
						hasImage = true;
						break;
				}
				ItemLayoutBinding binding = (ItemLayoutBinding) dataBinding;

				CardView cardView = binding.itemRoot;
				if (cardView != null) {
					// Putting itemId in the name keeps each card distinct, so item 7 becomes
					// "item_root_7".
					ViewCompat.setTransitionName(cardView, "item_root_" + itemId);
				}

				ImageView imageView = binding.itemImage;
				if (imageView != null) {
					ViewCompat.setTransitionName(imageView, "item_image_" + itemId);
				}

				// may be null when the window has no such background views
				View statusBar = findViewById(android.R.id.statusBarBackground);
				View navigationBar = findViewById(android.R.id.navigationBarBackground);

				List<Pair<View, String>> pairs = new ArrayList<>(8);
				if (imageView != null) {
					// get this ImageView from the ViewHolder that was just clicked
					boolean missing = imageView.getDrawable() instanceof ColorDrawable;
					// An image pairs with "activity_image" only when its drawable is not a
					// ColorDrawable and the target has an image. Otherwise it maps onto the
					// target's "app_bar_layout".
					boolean collapsing = !missing && hasImage;
					pairs.add(Pair.create(imageView, collapsing ? "activity_image" : "app_bar_layout"));
				}

				TextView titleView = binding.itemTitle;
				if (titleView != null) {
					ViewCompat.setTransitionName(titleView, "item_title_" + itemId);

					// The title goes to "collapsing_toolbar" or "toolbar" according to the
					// target's app bar type.
					pairs.add(Pair.create(titleView, hasCollapsingToolbar ? "collapsing_toolbar" : "toolbar"));
				}

				pairs.add(Pair.create(statusBar, "android:status:background"));
				pairs.add(Pair.create(navigationBar, "android:navigation:background"));
				pairs.add(Pair.create(appBar, "toolbar"));

				pairs.toArray(new Pair[pairs.size()]);
				IntentLauncher.launch(this, classNames[position]);
			}
			else {
				IntentLauncher.launch(this, classNames[position]);
			}
			// Both branches reach this point, so the navigation selection is cleared after every
			// launch from a valid position.
			NavigationState.selected = false;
			NavigationState.selectedPosition = 0;
		}
    }

	public Class<ItemLayoutBinding> getItemBindingClass() {
		return ItemLayoutBinding.class;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if (itemBindingUtils == null) {
			itemBindingUtils = new DefaultItemBindingUtils();
		}
		return itemBindingUtils;
	}

	public ItemLayoutBinding getBinding(ViewDataBinding binding) {
		// Class.cast throws ClassCastException if the adapter hands over a binding of any other
		// type.
		return ItemLayoutBinding.class.cast(binding);
	}
	@Override
	public void onItemClick(View v, ItemViewHolder viewHolder) {
		// getAdapterPosition can be -1 once the holder is detached; the bounds check above skips it.
		onItemClick(v, viewHolder.getAdapterPosition(), viewHolder.getItemId(), viewHolder.binding);
	}

	@Override
	public String[] getClassNamesArray(Context context) {
		// Returns the same array as getParentClassNamesArray, but resolved through the caller's
		// context rather than this activity's.
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180.0F;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0.0F;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected int getLayoutColumns() {
		// These layout values go back to the base activity unchanged; portrait and landscape allow
		// up to 4 and 5 spans.
		return 4;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected float getDecorationSize() {
		return 4.0F;
	}

	@Override
	protected boolean getShowAdsOnDashboard() {
        return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isHiddenActivity() {
		return false;
	}

	@Override
	protected boolean isRootDashboard() {
		return rootDashboard;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
        // The && stops early, so on a root dashboard the "material" feature check is never run.
        return !isRootDashboard() && featureChecker.isFeatureEnabled(this, "material");
	}

	@Override
	protected boolean isShareActionEnabled() {
		return true;
	}
}
