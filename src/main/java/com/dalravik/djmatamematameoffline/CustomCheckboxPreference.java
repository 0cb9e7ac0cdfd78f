/*
 * Checkbox preference that, after the standard binding, turns off single-line mode on the title
 * view so long titles wrap; every constructor only forwards to the superclass.
 */
package com.dalravik.djmatamematameoffline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    // Allows the title to wrap over several lines.
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title is looked up by the platform id android.R.id.title; a layout without that view
        // is left untouched.
        final TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
          titleView.setSingleLine(false);
        }
    }
    
}
