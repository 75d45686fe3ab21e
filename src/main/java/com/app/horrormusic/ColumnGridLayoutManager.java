package com.app.horrormusic;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, when dynamic columns are on, raises the column count so each column
 * stays near the reference column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    private static final int MAX_DYNAMIC_SPAN_COUNT = 9;

    /**
     * Weak so the manager does not keep a detached view alive. Once it is cleared on detach,
     * computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Picks the column count whose column width comes closest to the reference
     * width divided by the given span count.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        Context context;
        int availableWidth;
        int desiredColumnWidth;
        // The result is never below spanCount, because the search only tries spanCount up to
        // spanCount + 8.
        int bestNumColumns = spanCount;
        int bestWidthDiff = Integer.MAX_VALUE;
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                // not laid out yet, so compute again after layout
                // Until layout, the input is returned unchanged, and the listener applies the
                // computed value afterwards.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GridSpanListener(recyclerView));
            } else {
                context = recyclerView.getContext();
                if (DisplayUtils.useDynamicColumns(context)) {
                    availableWidth = recyclerView.getWidth();
                    // Example: a reference width of 720 with spanCount 2 gives 360. On a 1080-wide
                    // view, 3 columns give 360 (diff 0) and 4 give 270 (diff 90), so the loop
                    // stops at 3.
                    desiredColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
                    int prevDiff = Integer.MAX_VALUE;
                    for (int columns = spanCount; columns < spanCount + MAX_DYNAMIC_SPAN_COUNT; columns++) {
                        int curDiff = Math.abs(availableWidth / columns - desiredColumnWidth);
                        if (curDiff < bestWidthDiff) {
                            bestWidthDiff = curDiff;
                            bestNumColumns = columns;
                        } else if (curDiff > prevDiff) {
                            // this iteration has returned a worse result than its predecessor so
                            // the best has already been found
                            break;
                        }
                        prevDiff = curDiff;
                    }
                } else {
                    return spanCount;
                }
            }
        } else {
            return spanCount;
        }
        return bestNumColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // spanCount holds the count given to the constructor or setSpanCount. The computed count
        // goes to super only, so each attach starts from that base, not the previous result.
        super.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // remember the span count as the base for the next computation
        this.spanCount = spanCount;
    }

    protected final class GridSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GridSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // remove this listener
            // removeOnGlobalLayoutListener exists only from API 16; older releases need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // set the span count to the adjusted value, keeping spanCount as the base
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
