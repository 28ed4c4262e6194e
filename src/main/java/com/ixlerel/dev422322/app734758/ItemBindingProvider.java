package com.ixlerel.dev422322.app734758;

import android.content.Context;

/**
 * Gives a dashboard's items: the class each one opens and how a row is bound.
 */
public interface ItemBindingProvider {

    ItemBindingUtils getItemBindingUtils();

    /**
     * One class name per dashboard item, in the order of the titles.
     */
    String[] getClassNamesArray(Context context);
}
