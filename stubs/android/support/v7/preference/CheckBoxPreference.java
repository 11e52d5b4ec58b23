/*
 * Stand-in for the support library's preference CheckBoxPreference, which no package registry
 * serves. It hands on to the platform's android.preference.CheckBoxPreference and binds its view
 * through onBindViewHolder, as the support library does.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends the platform preference, unlike the support library's class, which does not.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected final void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /** Called once the platform has bound the preference's views. */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
