package com.welsaria.bangezi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager whose column count follows the RecyclerView's actual width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	/**
	 * A weak reference, so this manager does not keep a detached RecyclerView alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;
	
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	
	/**
	 * Helper method to adjust the span count to the width of the RecyclerView, so that the column
	 * width stays as close as possible to the screen width divided by the given span count.
	 * If the RecyclerView has not been laid out yet, the span count is recomputed after layout.
	 * @param spanCount the base span count
	 * @return the adjusted span count
	 */
	protected final int computeSpanCount(int spanCount) {
		// Without a RecyclerView the base count is used unchanged.
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return spanCount;
		}
		
		// Before layout the width is 0. The base count is returned now, and the listener
		// recomputes it once a width is known.
		if (recyclerView.getWidth() == 0) {
			ViewTreeObserver vto = recyclerView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(
					new SpanUpdateListener(recyclerView));
		}
		else {
			Context context = recyclerView.getContext();

			if (DisplayUtils.hasSmallestWidthDps(context)) {
				// Check width of RecyclerView instead of the screen. This will account for multi-pane / split screen mode.
				// The closer the cell width is to the target cell width, the better.
				int widthPixels = recyclerView.getWidth();
				// The span count must be positive, or this division fails. Example: a screen 1080
				// px wide with a span count of 3 gives a target of 360. A 1440 px view then gives
				// 480 for 3 columns and 360 for 4. At 5 columns the width is 288 and the
				// difference is 72, so the loop stops and returns 4.
				int targetCellWidth = DisplayUtils.getScreenWidth(context) / spanCount, minDiff, previousDiff, computedSpanCount, columnWidth;

				minDiff = Integer.MAX_VALUE;
				previousDiff = Integer.MAX_VALUE;
				computedSpanCount = spanCount;
				// At most 9 counts are tried, from spanCount up to spanCount + 8.
				for (int i = 0; i < 9; i++) {
					int numColumns = spanCount + i;
					columnWidth = widthPixels / numColumns;
					int diff = Math.abs(columnWidth - targetCellWidth);
					if (diff < minDiff) {
						minDiff = diff;
						computedSpanCount = numColumns;
					}
					else if (diff > previousDiff) {
						// The cell width is moving away from the target; more columns won't help
						break;
					}
					previousDiff = diff;
				}
				spanCount = computedSpanCount;
			}
		}
		return spanCount;
	}


	@Override
	public void onAttachedToWindow(final RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		
		this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		
		// This starts from the last count passed to setSpanCount. The adjusted count is set on
		// the superclass, so it does not become the base.
		super.setSpanCount(this.computeSpanCount(this.spanCount));
	}


	@Override
	public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		
		// Release the view reference when this view is no longer active
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}


	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		
		// Remember the span count so that it can be recomputed later
		this.spanCount = spanCount;
	}

	/**
	 * One-shot listener that holds a strong reference to the view until it removes itself.
	 */
	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanUpdateListener(final RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener() is only available from API 16 on
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// The listener is removed first so it fires once. If the width is still 0,
				// computeSpanCount registers a new listener.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(
					computeSpanCount(spanCount));				
		}
	}
}
