/*
 * Checkbox preference whose title may wrap over several lines: after the standard binding it turns
 * off single-line mode on the title view, if the bound layout has one. The four constructors only
 * pass their arguments on to CheckBoxPreference.
 */
package com.ixlerel.dev422322.app734758;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	/**
	 * Fix of missing android:singleLine="false" behavior for text labels 
	 * of {@link CheckBoxPreference}s in the settings.
	 */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        // Layouts without a title view are left as they are.
        if (titleView != null) {
        	titleView.setSingleLine(false);
        }
    }
}
