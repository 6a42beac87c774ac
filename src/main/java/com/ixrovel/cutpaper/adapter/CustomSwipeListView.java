package com.ixrovel.cutpaper.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose rows are SwipeItemViews: the row touched last is mFocusedItemView and gets
 * every touch event of the gesture, so it can slide open its delete button.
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
			if (position != INVALID_POSITION) {
				mFocusedItemView = (SwipeItemView) getChildAt(position - getFirstVisiblePosition());
			}
		}
		if (mFocusedItemView != null) {
			mFocusedItemView.onRequireTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
}
