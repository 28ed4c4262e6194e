/*
 * Holds the inflated binding so the adapter can bind it. The holder registers itself as its root
 * view's click listener.
 */
package com.ixlerel.dev422322.app734758;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * One dashboard item; a tap goes to the {@link ItemClickHandler}.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final ViewDataBinding binding;
    private final ItemClickHandler clickHandler;

    public ItemViewHolder(ViewDataBinding binding, ItemClickHandler clickHandler) {
        super(binding.getRoot());
        this.binding = binding;
        this.clickHandler = clickHandler;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Passes this holder along, so the handler can read the item's adapter position from it.
        clickHandler.onItemClick(v, this);
    }
}
