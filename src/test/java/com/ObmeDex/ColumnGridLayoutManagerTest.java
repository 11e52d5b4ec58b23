/*
 * Checks how ColumnGridLayoutManager picks its span count once attached. With column fitting on by
 * default, a 3-column grid in a view twice the display width gets 6 spans, keeping each column as
 * wide as on the display. With fitting turned off, it keeps the 3 it was given.
 */
package com.ObmeDex;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** The span count of a grid of 3 columns attached in a view twice as wide as the display. */
    private int spanCountInADoubleWidthView() {
        RecyclerView view = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 3);
        view.setLayoutManager(manager);
        // Laying the view out at twice the display width gives the manager a width to fit columns
        // into.
        view.layout(0, 0, 2 * DisplayUtils.getDisplayWidth(context), 100);
        // The span count is computed on attach.
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }

    @Test
    public void fittingKeepsTheDisplaysColumnWidth() {
        // 3 columns per display width, times 2 display widths, gives 6.
        assertEquals(6, spanCountInADoubleWidthView());
    }

    @Test
    public void withoutFittingTheCountIsKept() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(DisplayUtils.COLUMN_FITTING, false).commit();
        assertEquals(3, spanCountInADoubleWidthView());
    }
}
