package com.ixviria.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A bar drawn over its background across value percent of the width; the height is the
 * background's.
 */
public class ProgressView extends View {

	private Drawable background;
	private Drawable bar;
	private int value;

	public ProgressView(Context context, int backgroundId, int barId) {
		super(context);
		background = getResources().getDrawable(backgroundId);
		bar = getResources().getDrawable(barId);
	}

	/**
	 * Takes 0 to 100.
	 */
	public void setValue(int percent) {
		value = percent;
		invalidate();
	}

	protected void onMeasure(int wSpec, int hSpec) {
		setMeasuredDimension(MeasureSpec.getSize(wSpec), background.getMinimumHeight());
	}

	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		background.setBounds(0, 0, w, h);
		background.draw(canvas);
		bar.setBounds(0, 0, w * value / 100, h);
		bar.draw(canvas);
	}

}
