package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for preference-v7's CheckBoxPreference (the library is not served), built on the
 * framework's: a framework preference screen shows it, and binding its row calls
 * {@link #onBindViewHolder(PreferenceViewHolder)}.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /**
     * Empty in this stub, unlike preference-v7, where this method binds the checkbox.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
