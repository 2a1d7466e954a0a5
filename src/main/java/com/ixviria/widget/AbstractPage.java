/*
 * Base for full-screen pages: a vertical LinearLayout with a shared background, plus helpers that
 * build toolbars, images and layout params. Every app-level call goes through getApp, which casts
 * the page's Context to AudioGuideApp, so a page must be built with that application object as its
 * context. Downloaded files are looked up by extensionless name inside the cache directory, and
 * getBitmap decodes them from there. The three empty callbacks are hooks that subclasses override.
 */
package com.ixviria.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixviria.AudioGuideApp;
import com.ixviria.R;
import com.ixviria.model.Database;

import java.io.File;
import java.util.Locale;

public abstract class AbstractPage extends LinearLayout {

	public AbstractPage(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.common_bg);
	}

	protected View createToolbar(String text) {
		TextView toolBar = new TextView(getContext());
		toolBar.setText(text);
		toolBar.setTextColor(getResources().getColor(R.color.toolbar));
		toolBar.setTextSize(20);
		toolBar.setTypeface(Typeface.DEFAULT_BOLD);
		toolBar.setGravity(Gravity.CENTER);
		toolBar.setBackgroundResource(R.drawable.common_title);
		setFont(toolBar);
		return toolBar;
	}

	protected ImageView createImageView(int imageId) {
		ImageView imageView = new ImageView(getContext());
		imageView.setImageResource(imageId);
		return imageView;
	}

	/**
	 * Rules come in pairs of verb then anchor id and are read two at a time; an odd count makes
	 * the last rules[i + 1] read past the array and throw.
	 */
	protected static RelativeLayout.LayoutParams createRelativeParams(
			int... rules) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < rules.length; i += 2)
			params.addRule(rules[i], rules[i + 1]);
		return params;
	}

	protected static ViewGroup.LayoutParams createFillParams() {
		return new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	protected static ViewGroup.LayoutParams createWrapParams() {
		return new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	protected void setPage(AbstractPage page) {
		getApp().setPage(page);
	}

	protected String getText(String id) {
		return getApp().getText(id);
	}

	protected int getLanguage() {
		return getApp().getLanguage();
	}

	protected Locale getLocale() {
		return getApp().getLocale();
	}
	
	protected Database getDatabase() {
		return getApp().getDatabase();
	}
	
	protected int getClientId() {
		return getApp().getClientId();
	}
	
	protected void setFont(View view) {
		getApp().setFont(view);
	}

	/**
	 * Throws ClassCastException if the context is not an AudioGuideApp.
	 */
	protected AudioGuideApp getApp() {
		return (AudioGuideApp) getContext();
	}

	/**
	 * Returns null when decoding fails: BitmapFactory yields null for a missing or unreadable
	 * file, and any exception is swallowed here.
	 */
	protected Bitmap getBitmap(String path) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(getResource(path));
		} catch (Exception ex) {
		}
		return bitmap;
	}

	/**
	 * The extension is stripped, so "tour/intro.jpg" maps to cacheDir + "/tour/intro", and any
	 * extension of the same name resolves to the same local file.
	 */
	protected String getResource(String file) {
		int j = file.lastIndexOf('.');
		// удаляем расширение файла, чтобы сделать универсальный локальный
		// путь
		if (j != -1)
			file = file.substring(0, j);
		// получаем путь к локальной папке cacheDir
		File cacheDir;
		// getExternalCacheDir is called by reflection so the code still runs on platforms without
		// that method; that failure, or a null result when external storage is unavailable, falls
		// back to the internal cache.
		try {
			cacheDir = (File) Context.class.getMethod("getExternalCacheDir") // external
					.invoke(getContext());
		} catch (Throwable t) {
			cacheDir = null;
		}
		if (cacheDir == null)
			cacheDir = getContext().getCacheDir(); // internal
		// формируем полный путь к файлу
		return cacheDir.getPath() + '/' + file;
	}

	public void onAttached(boolean added) {
	}

	public void onDetached(boolean removed) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Converts density-independent units to pixels: at 240 dpi, 80 becomes 80 * 240 / 160 = 120;
	 * integer division truncates any fraction.
	 */
	protected final int scale(int i) {
		return i * getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
	}

}
