/*
 * Reports a clicked item by its position in the list.
 */
package com.ixlerel.dev422322.app734758;

public interface ItemClickListener {

    void onItemClick(int position);
}
