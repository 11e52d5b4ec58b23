package com.ObmeDex;

import android.content.Context;
import android.preference.PreferenceManager;

final class DisplayUtils {
    /** The key of the setting in res/xml/settings.xml. */
    static final String COLUMN_FITTING = "column_fitting";

    private DisplayUtils() {
    }

    /**
     * Returns whether the column count of a grid is fitted to the display (the default).
     */
    static boolean isColumnFittingEnabled(Context context) {
        // A setting that was never written counts as enabled.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(COLUMN_FITTING, true);
    }

    /**
     * Returns the width of the display in pixels.
     */
    static int getDisplayWidth(Context context) {
        // The width in the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
