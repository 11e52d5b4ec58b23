/*
 * A check box preference whose title can wrap onto several lines: after the support library binds
 * the row, it finds the standard title view and turns off single-line mode. The four constructors
 * pass their arguments straight to the matching superclass constructors, for creation from code or
 * from XML.
 */
package com.ObmeDex;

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

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // A custom row layout may have no view with the standard title id; in that case the
        // binding is left as the superclass made it.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
