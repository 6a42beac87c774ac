package com.ixrovel.cutpaper.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose SwipeItemView rows slide: the row a gesture starts on is mFocusedItemView and
 * gets every touch event of the gesture, so it can slide open its delete button.
 */
public class CustomSwipeListView extends ListView {

	public static SwipeItemView mFocusedItemView;

	public CustomSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			// SeriesDownloadListFragment fills this list with plain rows, which do not slide.
			View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			mFocusedItemView = row instanceof SwipeItemView ? (SwipeItemView) row : null;
		}
		if (mFocusedItemView != null) {
			mFocusedItemView.onRequireTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
}
