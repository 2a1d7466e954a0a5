package com.ixviria.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one child at its full size and lets the user drag it both ways; a tap still goes to the
 * child.
 */
public class ScrollPane extends FrameLayout {

	private float mx;
	private float my;
	private boolean dragging;
	private int slop;

	public ScrollPane(Context context) {
		super(context);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void measureChildWithMargins(View child, int wSpec, int wUsed, int hSpec, int hUsed) {
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	/**
	 * Takes the gesture from the child once it moves further than a tap may.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent me) {
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			mx = me.getX();
			my = me.getY();
			dragging = false;
		} else if (me.getAction() == MotionEvent.ACTION_MOVE && !dragging) {
			dragging = Math.abs(me.getX() - mx) > slop || Math.abs(me.getY() - my) > slop;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (me.getAction() == MotionEvent.ACTION_MOVE && getChildCount() > 0) {
			View child = getChildAt(0);
			int x = getScrollX() + (int) (mx - me.getX());
			int y = getScrollY() + (int) (my - me.getY());
			scrollTo(Math.max(0, Math.min(x, child.getWidth() - getWidth())),
					Math.max(0, Math.min(y, child.getHeight() - getHeight())));
			mx = me.getX();
			my = me.getY();
		}
		return true;
	}

}
