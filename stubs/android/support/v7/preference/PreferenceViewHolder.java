package android.support.v7.preference;

import android.view.View;

/**
 * Stand-in for preference-v7's holder of a preference row (the library is not served): it finds
 * the row's views.
 */
public class PreferenceViewHolder {

    private final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    /**
     * Searches on every call, whereas preference-v7's holder caches found views.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
