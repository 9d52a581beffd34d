/*
 * Picks a grid column count from the width of the attached RecyclerView. When the view attaches,
 * and again after its first layout if its width was still zero, it computes a span count from the
 * requested count and applies it through the superclass. That keeps the requested count in columns
 * for the next recomputation, while the public setSpanCount records a new request.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Wrapper for {@code GridLayoutManager} which adjusts the number of columns to the
 * width of the attached {@code RecyclerView}, so that the column width stays close to
 * a reference width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Reset to an empty reference on detach, so computeSpanCount then returns the requested count
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef;
    /**
     * The requested column count, written only by the public setSpanCount; computed counts never
     * replace it.
     */
    protected int columns;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        // The span count is recomputed from the requested column count once the view is known.
        // super keeps the result from replacing that count.
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(final int defaultSpanCount) {
        RecyclerView rv = recyclerRef.get();
        int spanCount = defaultSpanCount;

        if(rv == null) {
            return spanCount;
        }

        // A zero width means the view is not laid out yet, so the requested count is returned now
        // and a listener recomputes after layout.
        if(rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnSpanUpdater(rv));
        }
        else {

            Context context = rv.getContext();

            if(DisplayUtils.useAdaptiveColumns(context)) {

                // Example: requested 2 and reference width 720 give a target of 360. On a 1080
                // wide view, 2 columns give 540 (diff 180), 3 give 360 (diff 0) and 4 give 270
                // (diff 90). The diff grew, so the loop stops and 3 is chosen.
                int targetColumnWidth = DisplayUtils.getReferenceWidth(context) / defaultSpanCount;
                int currentMinDiff = Integer.MAX_VALUE;
                int previousDiff = Integer.MAX_VALUE;

                // At most nine counts are tried, from the requested count up to eight more.
                for (int attemptedSpanCount = defaultSpanCount; attemptedSpanCount < defaultSpanCount + 9; attemptedSpanCount++) {
                    final int columnWidth = rv.getWidth() / attemptedSpanCount;
                    int targetDiff = Math.abs(columnWidth - targetColumnWidth);

                    if (targetDiff < currentMinDiff) {
                        currentMinDiff = targetDiff;
                        spanCount = attemptedSpanCount;
                    } else if (targetDiff > previousDiff) {
                        break; // columnWidth is not the min and diff increased, iteration can stop
                    }

                    previousDiff = targetDiff;
                }
            }
        }

        return spanCount;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columns = spanCount;
    }

    protected final class ColumnSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView currentRv = this.recyclerView;
            // The listener removes itself before recomputing, so each one runs once; older
            // platforms only offer the deprecated removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                currentRv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                currentRv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Applied through super so the computed count does not overwrite columns.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }

    }
}
