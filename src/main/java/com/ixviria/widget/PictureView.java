/*
 * A view that draws one drawable scaled to fill its area without distortion, cropping whichever
 * side overflows around the center. onMeasure takes the offered width and derives the height from
 * the image's aspect ratio, onLayout computes the drawable's bounds, and onDraw clips to the
 * padded area before drawing.
 */
package com.ixviria.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class PictureView extends View {

	private Drawable image;

	public PictureView(Context context, Bitmap bitmap) {
		super(context);
		image = new BitmapDrawable(bitmap);
	}

	public PictureView(Context context, int imageId) {
		super(context);
		image = getResources().getDrawable(imageId);
	}

	public void setPicture(Bitmap bitmap) {
		image = new BitmapDrawable(bitmap);
		// The new drawable has no bounds until onLayout runs, and its ratio may change the
		// measured height.
		requestLayout();
		invalidate();
	}

	protected void onMeasure(int wSpec, int hSpec) {
		int w = MeasureSpec.getSize(wSpec);
		int h;
		if (image.getMinimumWidth() > 0)
			h = w * image.getMinimumHeight() / image.getMinimumWidth();
		else
			h = 0;
		setMeasuredDimension(w, h);
	}

	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		int x = getPaddingLeft();
		int y = getPaddingTop();
		int w = right - left - x - getPaddingRight();
		int h = bottom - top - y - getPaddingBottom();

		int iW = image.getMinimumWidth();
		int iH = image.getMinimumHeight();

		// Заполняем область с сохранением пропорций, центрируя обрезаемую сторону
		if (iW * h > iH * w) {
			if (iH > 0)
				iW = h * iW / iH;
			else
				iW = 0;
			iH = h;
			x -= (iW - w) / 2;
		} else {
			if (iW > 0)
				iH = w * iH / iW;
			else
				iH = 0;
			iW = w;
			y -= (iH - h) / 2;
		}

		image.setBounds(x, y, x + iW, y + iH);
	}

	protected void onDraw(Canvas canvas) {
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
				- getPaddingBottom());
		image.draw(canvas);
	}

}
