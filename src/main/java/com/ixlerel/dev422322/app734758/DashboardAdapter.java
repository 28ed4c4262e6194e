/*
 * Turns the activity's resource arrays into grid cells. The constructor reads the titles, image
 * ids and class names once, and onCreateViewHolder sizes each image from the grid's cell width.
 * onBindViewHolder hands the title and image to the activity's ItemBindingUtils. The item count
 * follows the titles, so the image and class-name arrays must be at least as long.
 */
package com.ixlerel.dev422322.app734758;

import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixlerel.dev422322.app734758.databinding.ItemLayoutBinding;

/**
 * The dashboard's items: the titles of R.array.activity_000_titles with the images of
 * R.array.activity_000_images, each image as high as the aspect ratio ("w:h") gives for its width.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final DashboardActivity activity;
    private final ItemClickHandler clickHandler;
    private final float aspectRatio;
    private final String[] titles;
    private final String[] classNames;
    private final int[] images;

    public DashboardAdapter(DashboardActivity activity, ItemClickHandler clickHandler, String aspectRatio) {
        this.activity = activity;
        this.clickHandler = clickHandler;
        String[] sides = aspectRatio.split(":");
        // "16:9" gives 16 / 9 ≈ 1.78. A string without a colon throws on sides[1].
        this.aspectRatio = Float.parseFloat(sides[0]) / Float.parseFloat(sides[1]);
        titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        classNames = activity.getClassNamesArray(activity);
        TypedArray imageArray = activity.getResources().obtainTypedArray(R.array.activity_000_images);
        images = new int[imageArray.length()];
        for (int i = 0; i < images.length; i++) {
            images[i] = imageArray.getResourceId(i, 0);
        }
        imageArray.recycle();
        // The stable ids come from getItemId, the hash of each item's class name.
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemLayoutBinding binding = ItemLayoutBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        int spans = ((GridLayoutManager) ((RecyclerView) parent).getLayoutManager()).getSpanCount();
        // With 3 spans over a 900 px parent, each cell is 300 px wide, and a ratio of 1.5 gives an
        // image height of 200 px. A parent that is not laid out yet has width 0, so the layout's
        // own image height is kept.
        int width = parent.getWidth() / spans;
        if (width > 0) {
            binding.itemImage.getLayoutParams().height = Math.round(width / aspectRatio);
        }
        return new ItemViewHolder(binding, clickHandler);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        activity.getItemBindingUtils().bindItem(holder.binding, titles[position], images[position]);
    }

    @Override
    public long getItemId(int position) {
        return classNames[position].hashCode();
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
