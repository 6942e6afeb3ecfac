package com.lordezo.nabulsi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A GridLayoutManager which computes the number of columns
     * based on the parent view width and a preferred
     * (device-dependent) column width.
     */

    protected WeakReference<RecyclerView> recyclerRef;
    /**
     * Mirrors the span last passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The columns asked for; each recompute starts from them, so a reattach does not multiply the
     * span it computed before.
     */
    protected final int desiredSpanCount;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        recyclerRef = new WeakReference<RecyclerView>(null);
        desiredSpanCount = columns;
    }

    protected final int computeSpanCount(final int desiredColumnCount) {
        final int span;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            span = desiredColumnCount;
        } else {
            final int recyclerWidth = recyclerView.getWidth();
            // Zero width means no layout has happened yet. The listener recomputes once after
            // layout and then removes itself.
            if (recyclerWidth == 0) {
                // call after initial layout is created
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ColumnLayoutListener(recyclerView));
                span = desiredColumnCount;
            } else {
                // here we know that we have a valid parent view width
                Context context = recyclerView.getContext();
                // if enabled for this device, compute the column count
                // that best fits the preferred column width;
                // otherwise keep the desired column count
                if (ThemeUtils.isLargeScreen(context)) {
                    // preferred column width, spread over the desired columns
                    final int desiredColumnWidth = ThemeUtils.getColumnWidth(context) / desiredColumnCount;
                    int iterationColumnWidth;
                    // Tries desiredColumnCount through desiredColumnCount + 8, so the span never
                    // falls below the desired count.
                    int stepsIteration = 9;
                    int bestFittingColumnCount = desiredColumnCount;
                    int lowestDifference = Integer.MAX_VALUE;
                    int lastIterationDifference = Integer.MAX_VALUE;
                    // With width 1200 and target 300, counts 2, 3, 4 and 5 give differences 300,
                    // 100, 0 and 60. The rise at 5 stops the loop, so the span is 4.
                    for (int i = 0; i < stepsIteration; i++) {
                        int iterationColumnCount = desiredColumnCount + i;
                        iterationColumnWidth = recyclerWidth / iterationColumnCount;
                        int difference = Math.abs(iterationColumnWidth - desiredColumnWidth);
                        if (difference < lowestDifference) {
                            bestFittingColumnCount = iterationColumnCount;
                            lowestDifference = difference;
                        } else {
                            if (difference > lastIterationDifference) {
                                break;
                            }
                        }
                        lastIterationDifference = difference;
                    }
                    span = bestFittingColumnCount;
                }
                else {
                    span = desiredColumnCount;
                }
            }
        }
        return span;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // A weak reference, so the manager does not keep the view alive. It is cleared on detach,
        // and computeSpanCount then returns the desired count.
        recyclerRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(desiredSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // this is deprecated starting from API 16,
            // but the new method, which replaces it,
            // is only available from API 16...
            // (so there's this ugly fork to handle both cases)
            View view = this.recyclerView;
            // removeOnGlobalLayoutListener only exists from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the view still holds a GridLayoutManager when layout completes.
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanCount(computeSpanCount(desiredSpanCount));
        }
    }
}
