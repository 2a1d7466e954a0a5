/*
 * A ViewAnimator that switches children on a horizontal swipe and draws a row of page dots along
 * its bottom edge. dispatchTouchEvent measures the swipe between down and up, fling moves index
 * and shows the neighbouring child with slide animations, and onDraw highlights the dot at index.
 * index wraps the same way showNext and showPrevious do, which keeps the highlighted dot in step
 * with the displayed child.
 */
package com.ixviria.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

public class CarouselWidget extends ViewAnimator {

	private Drawable dotIcon;
	private Drawable selIcon;

	private transient long time;
	private transient float mx;
	private int index;

	public CarouselWidget(Context context, int dot, int sel) {
		super(context);
		// ViewGroups skip onDraw by default; without this the dots would not appear.
		setWillNotDraw(false);
		dotIcon = getResources().getDrawable(dot);
		selIcon = getResources().getDrawable(sel);
		int iw = dotIcon.getMinimumWidth();
		int ih = dotIcon.getMinimumHeight();
		dotIcon.setBounds(0, 0, iw, ih);
		selIcon.setBounds(0, 0, iw, ih);
		// Bottom padding of one icon height reserves the strip where onDraw paints the dots.
		setPadding(0, 0, 0, ih);
	}

	public boolean dispatchTouchEvent(MotionEvent me) {
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			time = System.currentTimeMillis();
			mx = me.getX();
		} else if (me.getAction() == MotionEvent.ACTION_UP) {
			float dx = me.getX() - mx;
			float adx = Math.abs(dx);
			// A swipe counts when it travels more than 80 dp and faster than 0.5 px per ms, e.g.
			// 200 px in 300 ms gives 0.67 and flings; leftward movement (dx < 0) goes to the next
			// child.
			if (adx > scale(80) && adx / (System.currentTimeMillis() - time) > .5F) {
				fling(dx < 0);
				// Разрушаем событие, чтобы не сработал визуальный скроллинг
				me.setAction(MotionEvent.ACTION_CANCEL);
			}
		}
		return super.dispatchTouchEvent(me);
	}

	private void fling(boolean next) {
		int w = getWidth();
		int n = getChildCount();
		// Устанавливаем анимацию
		index = next ? (index < n - 1) ? (index + 1) : 0
				: (index > 0) ? (index - 1) : (n - 1);
		TranslateAnimation in = new TranslateAnimation(
				next ? w : -w, 0, 0, 0);
		in.setDuration(400);
		setInAnimation(in);
		TranslateAnimation out = new TranslateAnimation(
				0, next ? -w : w, 0, 0);
		out.setDuration(400);
		setOutAnimation(out);
		// Переворачиваем
		if (next)
			showNext();
		else
			showPrevious();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int iw = dotIcon.getMinimumWidth();
		int ih = dotIcon.getMinimumHeight();
		int n = getChildCount();
		canvas.save();
		// Dots are centered: 4 icons 10 px wide in a 200 px view start at x = (200 - 40) / 2 = 80.
		canvas.translate((getWidth() - n * iw) / 2, getHeight() - ih);
		for (int i = 0; i < n; i++) {
			if (i == index)
				selIcon.draw(canvas);
			else
				dotIcon.draw(canvas);
			canvas.translate(iw, 0);
		}
		canvas.restore();
	}

	private final int scale(int i) {
		return i * getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
	}

}
