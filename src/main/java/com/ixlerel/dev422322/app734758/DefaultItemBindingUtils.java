package com.ixlerel.dev422322.app734758;

import android.databinding.ViewDataBinding;

import com.bumptech.glide.Glide;
import com.ixlerel.dev422322.app734758.databinding.ItemLayoutBinding;

/**
 * Binds an {@link ItemLayoutBinding}: the title as text, the image loaded through Glide.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bindItem(ViewDataBinding binding, String title, int imageResId) {
        // Only ItemLayoutBinding is accepted; any other binding makes this cast throw.
        ItemLayoutBinding item = (ItemLayoutBinding) binding;
        item.itemTitle.setText(title);
        // Cropping to the centre fills the fixed image height even when the image's ratio differs.
        Glide.with(item.itemImage.getContext()).load(imageResId).centerCrop().into(item.itemImage);
    }
}
