/*
 * Dismisses a row on ACTION_UP after a mostly horizontal swipe over half its width; unlike the
 * listener it imitates, it never animates and never dismisses on a fast short fling.
 */
package com.android.swipedismiss;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Stand-in for the swipe-to-dismiss touch listener of a ListView (outside code, not served): a
 * mostly horizontal swipe across more than half of a row's width calls onDismiss for that row;
 * while the list scrolls, swipes are ignored.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView iListView;
	private final DismissCallbacks iCallbacks;
	private boolean iPaused = false;
	private int iDownPosition = ListView.INVALID_POSITION;
	private float iDownX;
	private float iDownY;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		iListView = listView;
		iCallbacks = callbacks;
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { iPaused = (scrollState == SCROLL_STATE_TOUCH_SCROLL); }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				iDownX = event.getX();
				iDownY = event.getY();
				iDownPosition = iPaused ? ListView.INVALID_POSITION : iListView.pointToPosition((int) iDownX, (int) iDownY);
				break;
			case MotionEvent.ACTION_UP:
				float deltaX = Math.abs(event.getX() - iDownX), deltaY = Math.abs(event.getY() - iDownY);
				int position = iDownPosition;
				iDownPosition = ListView.INVALID_POSITION;
				if ((position != ListView.INVALID_POSITION) && !iPaused && (deltaX > iListView.getWidth() / 2) && (deltaX > 2 * deltaY) && iCallbacks.canDismiss(position)) {
					iCallbacks.onDismiss(iListView, new int[] { position });
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				iDownPosition = ListView.INVALID_POSITION;
				break;
		}
		return false;
	}
}
