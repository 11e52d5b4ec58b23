package com.ObmeDex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Keeps the requested span count, because the superclass value is overwritten with the
     * computed one.
     */
    protected int spanCount;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the span count that works best for the specified one.
     *
     * @param spanCount A {@link RecyclerView}'s current span count setting.
     * @return The span count that works best given the current display metrics, widget sizing rules
     *     and the specified span count parameter.
     */
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // Before layout the width is zero, so the count is recomputed once a global layout has
        // happened.
        if (recyclerView.getWidth() == 0) {
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        if (!DisplayUtils.isColumnFittingEnabled(context)) {
            return spanCount;
        }
        final int recyclerViewWidth = recyclerView.getWidth();
        final int displayWidth = DisplayUtils.getDisplayWidth(context);
        // Target column width is the display width split into spanCount columns; a narrower
        // RecyclerView then gets fewer-than-expected pixels per column.
        final int minColumnWidth = displayWidth / spanCount;
        int suggestedSpanCount = spanCount;
        int diff = Integer.MAX_VALUE;
        int lastDiff = Integer.MAX_VALUE;
        // Tries up to nine counts upward and stops when the gap to the target widens. Example:
        // display 1080, spanCount 3, view 1080: the target is 360, count 3 gives a gap of 0, count
        // 4 gives 90, so the result is 3.
        for (int count=spanCount; count<spanCount+9; count++) {
            final int columnWidth = recyclerViewWidth / count;
            lastDiff = diff;
            diff = Math.abs(columnWidth - minColumnWidth);
            if (diff < lastDiff) {
                suggestedSpanCount = count;
            } else if (diff > lastDiff) {
                break;
            }
        }
        return suggestedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler ignored) {
        super.onDetachedFromWindow(recyclerView, ignored);
        // Dropping the reference makes computeSpanCount return the requested count unchanged while
        // detached.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Note that computeSpanCount passes through here, so later computations start from the
        // computed count.
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        /**
         * Creates a new listener to respond to a {@link RecyclerView} being laid out.
         *
         * @param recyclerView The {@link RecyclerView} that is being laid out.
         */
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Responds to the layout of this {@link RecyclerView} by setting its {@link
         * RecyclerView#getLayoutManager() layout manager}'s {@link android.support.v7.widget.GridLayoutManager#setSpanCount(int)
         * span count} to the result from calling {@link ColumnGridLayoutManager#computeSpanCount(int)}
         * with its current span count setting.
         */
        @Override
        public final void onGlobalLayout() {
            final View view = recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                // The listener removes itself so it runs only once; the removal method was renamed
                // at API 16.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the RecyclerView still uses a GridLayoutManager; any other layout manager
            // fails the cast.
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            ((GridLayoutManager) layoutManager).setSpanCount(
                    computeSpanCount(spanCount));
        }
    }
}
