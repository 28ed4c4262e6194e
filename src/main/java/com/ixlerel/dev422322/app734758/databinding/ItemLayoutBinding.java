/*
 * Holds the card, image and title views of the item layout, looked up by id once when the binding
 * is built, so callers can reach them as fields. The layout has no variables, so the data-binding
 * hooks below do nothing and report no pending work.
 */
package com.ixlerel.dev422322.app734758.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlerel.dev422322.app734758.R;

/**
 * The binding that the Android build generates for res/layout/item_layout.xml, which has views
 * with ids and no variables.
 */
public class ItemLayoutBinding extends ViewDataBinding {

    public final CardView itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    public ItemLayoutBinding(DataBindingComponent bindingComponent, View root) {
        // The 0 is the count of locally observed fields; with none, no field change can arrive.
        super(bindingComponent, root, 0);
        itemRoot = (CardView) root.findViewById(R.id.item_root);
        itemImage = (ImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static ItemLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // With attachToRoot true, the inflater returns the parent rather than the item, and the
        // views are then found inside that parent.
        return new ItemLayoutBinding(null, inflater.inflate(R.layout.item_layout, root, attachToRoot));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
