/*
 * Builds a horizontal row with two children: a content area that fills the width, and a red holder
 * of fixed width with the 删除 label, which sits off screen to the right until the row scrolls.
 * Touch events move the view's own scrollX between 0 and the holder width. On release,
 * smoothScrollTo animates to the chosen end through mScroller, and computeScroll applies each step
 * as the view redraws.
 */
package com.ixrovel.cutpaper.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.ixrovel.cutpaper.R;

/**
 * A list row that slides left to show its delete button, the view with id holder. The row's own
 * view goes in through setContentView. CustomSwipeListView hands it the touch events.
 */
public class SwipeItemView extends LinearLayout {

	/**
	 * These are the values OnSlideListener.onSlide receives: START_SCROLL on each touch-down, and
	 * OFF or ON once a release picks its end.
	 */
	public static final int SLIDE_STATUS_OFF = 0;
	public static final int SLIDE_STATUS_START_SCROLL = 1;
	// 状态2：删除按钮已滑出
	public static final int SLIDE_STATUS_ON = 2;

	private LinearLayout mViewContent;
	private Scroller mScroller;
	private OnSlideListener mOnSlideListener;
	/**
	 * Width of the holder in pixels, and also the largest scrollX allowed: 80dp, which is 160px at
	 * density 2.
	 */
	private int mHolderWidth;
	/**
	 * Saved at the end of every event, so each ACTION_MOVE measures its step from the previous
	 * point.
	 */
	private int mLastX = 0;
	private int mLastY = 0;

	public interface OnSlideListener {
		void onSlide(View view, int status);
	}

	public SwipeItemView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		mScroller = new Scroller(context);
		mHolderWidth = Math.round(80 * getResources().getDisplayMetrics().density);
		mViewContent = new LinearLayout(context);
		addView(mViewContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// 删除按钮
		LinearLayout holder = new LinearLayout(context);
		holder.setId(R.id.holder);
		holder.setGravity(Gravity.CENTER);
		holder.setBackgroundColor(Color.RED);
		TextView delete = new TextView(context);
		delete.setText("删除");
		delete.setTextColor(Color.WHITE);
		holder.addView(delete);
		addView(holder, new LayoutParams(mHolderWidth, LayoutParams.MATCH_PARENT));
	}

	public void setContentView(View view) {
		mViewContent.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		mOnSlideListener = onSlideListener;
	}

	public void shrink() {
		if (getScrollX() != 0) {
			smoothScrollTo(0);
		}
	}

	/**
	 * Follows a horizontal drag; on release it opens fully when dragged past half the button,
	 * otherwise closes.
	 */
	public void onRequireTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int scrollX = getScrollX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			if (mOnSlideListener != null) {
				mOnSlideListener.onSlide(this, SLIDE_STATUS_START_SCROLL);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = x - mLastX;
			// A step that moves more vertically than horizontally leaves the row in place, so the
			// list can still scroll.
			if (Math.abs(deltaX) < Math.abs(y - mLastY)) {
				break;
			}
			// Dragging left gives a negative deltaX and opens the row. With width 160, scrollX 150
			// and deltaX -30, the value clamps to 160.
			int newScrollX = Math.max(0, Math.min(scrollX - deltaX, mHolderWidth));
			scrollTo(newScrollX, 0);
			break;
		case MotionEvent.ACTION_UP:
			// With width 160, a release at scrollX 81 opens the row to 160, and a release at 80
			// closes it to 0.
			int endScrollX = scrollX > mHolderWidth / 2 ? mHolderWidth : 0;
			smoothScrollTo(endScrollX);
			if (mOnSlideListener != null) {
				mOnSlideListener.onSlide(this, endScrollX == 0 ? SLIDE_STATUS_OFF : SLIDE_STATUS_ON);
			}
			break;
		}
		mLastX = x;
		mLastY = y;
	}

	private void smoothScrollTo(int destX) {
		int scrollX = getScrollX();
		// The duration is 3 ms per pixel, so closing from 160 takes 480 ms. invalidate starts the
		// redraw loop that runs computeScroll.
		mScroller.startScroll(scrollX, 0, destX - scrollX, 0, Math.abs(destX - scrollX) * 3);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Each frame moves the view to the scroller's current position and asks for another frame,
		// until computeScrollOffset returns false.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
