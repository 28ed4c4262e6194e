package com.ixlerel.dev422322.app734758;

import android.databinding.ViewDataBinding;

/**
 * Puts one dashboard item's title and image into its binding.
 */
public interface ItemBindingUtils {

    /**
     * Called on every bind, so a reused row has each field set again.
     */
    void bindItem(ViewDataBinding binding, String title, int imageResId);
}
