/*
 * Receives a tapped item's view and its holder from ItemViewHolder.
 */
package com.ixlerel.dev422322.app734758;

import android.view.View;

public interface ItemClickHandler {

    void onItemClick(View v, ItemViewHolder viewHolder);
}
