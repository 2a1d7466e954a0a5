/*
 * Shows a list that is either handed in or loaded in the background, with a progress label while
 * loading, a message when the list is empty and the error text when loading throws. run does
 * double duty: on a worker thread it calls downloading, then posts itself so the second pass, on
 * the main thread, replaces the progress views with the list or the error. Subclasses supply
 * downloading, getItemView and onItemClick, and can build rows with the createRow, createColumn
 * and createTextView helpers, which share padding and colours.
 */
package com.ixviria.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixviria.AudioGuideApp;
import com.ixviria.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ListWidget<E> extends FrameLayout implements Runnable, AdapterView.OnItemClickListener {

	private String downloading;
	private String empty;
	private List<E> items;
	private Throwable exc;
	private ListView listView;

	/**
	 * A non-null items list is shown at once; null starts the background load.
	 */
	public ListWidget(Context context, List<E> items, String downloading, String empty) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.downloading = downloading;
		this.empty = empty;
		if (items != null) {
			this.items = items;
			showList();
		} else {
			showProgress();
			new Thread(this).start();
		}
	}

	/**
	 * Fields are reset before the thread starts because run chooses its branch from them; leftover
	 * items or exc would send the new thread straight to the display branches instead of
	 * downloading.
	 */
	public void reload() {
		// Удаляем список если есть
		removeAllViews();
		// Обнуляем данные
		items = null;
		exc = null;
		// Отображаем прогресс-бар
		showProgress();
		// Запускаем загрузку
		new Thread(this).start();
	}

	public void clear() {
		removeAllViews();
	}

	private void showProgress() {
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);

		FrameLayout progressPane = new FrameLayout(getContext());
		ProgressBar progressBar = new ProgressBar(getContext());
		progressPane.addView(progressBar, createParams());
		content.addView(progressPane);

		content.addView(createLabel(downloading));

		addView(content, createParams());
	}

	/** В рабочем потоке загружает список, в основном потоке отображает результат. */
	public void run() {
		// A load failure shows the error in place of the list and logs the trace.
		if (exc != null) {
			removeAllViews();
			addView(createLabel(exc.toString()), createParams());
			exc.printStackTrace();
		} else if (items != null) {
			removeAllViews();
			showList();
			downloaded();
		} else {
			// Рабочий поток заносит список, исключение или none
			try {
				// Runs on the worker thread; any Throwable, errors included, is stored in exc
				// instead of ending the thread, so the posted pass can show it.
				items = downloading();
				// nothing loaded is shown as an empty list
				if (items == null)
					items = new ArrayList<E>();
			} catch (Throwable exc) {
				this.exc = exc;
			}
			// posted to the main thread, once the widget is attached if it is not yet
			post(this);
		}
	}

	private void showList() {
		// An empty list gets only the empty label, so listView is not created here and keeps
		// whatever value it had before.
		if (items.isEmpty()) {
			addView(createLabel(empty), createParams());
		} else {
			listView = new ListView(getContext());
			listView.setDividerHeight(0);
			listView.setScrollingCacheEnabled(false);
			listView.setCacheColorHint(0xFF808080);
			listView.setOnItemClickListener(this);
			listView.setAdapter(new ContentAdapter());
			addView(listView);
		}
	}

	private TextView createLabel(String text) {
		TextView textView = new TextView(getContext());
		textView.setText(text);
		textView.setTextColor(getResources().getColor(R.color.detailstext));
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		return textView;
	}

	private FrameLayout.LayoutParams createParams() {
		return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
	}

	/** Загружает элементы списка в рабочем потоке. */
	protected List<E> downloading() throws Exception {
		return null;
	}

	protected void downloaded() {
	}

	/**
	 * view is the recycled row from the adapter and must be a TextView built by this method; a
	 * fresh one gets title styling, the row background and 12 dp padding.
	 */
	protected View createRow(View view, String text) {
		if (view == null) {
			TextView textView = createTitleView();
			textView.setBackgroundResource(R.drawable.row_bg);
			int p = scale(12);
			textView.setPadding(p, p, p, p);
			view = textView;
		}
		((TextView) view).setText(convert(text));
		return view;
	}

	protected LinearLayout createRow() {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setBackgroundResource(R.drawable.row_bg);
		int p = scale(12);
		row.setPadding(p, p, p, p);
		return row;
	}

	protected LinearLayout createColumn() {
		LinearLayout column = new LinearLayout(getContext());
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPadding(scale(8), 0, 0, 0);
		return column;
	}

	/**
	 * Width weight 1 lets the view take the space left in a horizontal row after its fixed-size
	 * siblings.
	 */
	protected LinearLayout.LayoutParams createFillParam() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		return params;
	}

	protected TextView createTitleView() {
		return createTextView(1, 18, true, R.color.rowtitle);
	}

	protected TextView createTextView() {
		return createTextView(2, 14, false, R.color.rowtext);
	}

	private TextView createTextView(int lines, float sp, boolean bold, int color) {
		TextView textView = new TextView(getContext());
		textView.setMaxLines(lines);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setTextSize(sp);
		if (bold)
			textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setTextColor(getResources().getColor(color));
		return textView;
	}

	/**
	 * HTML is reduced to plain text on one line: block tags add line breaks, which become spaces
	 * along with tabs, and trim drops those at the ends.
	 */
	protected String convert(String text) {
		return Html.fromHtml(text).toString().replace('\n', ' ').replace('\t', ' ').trim();
	}

	protected abstract View getItemView(View view, E item);

	protected abstract void onItemClick(E item);

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The ListView position indexes items directly, since adapter rows map one to one onto the
		// list.
		onItemClick(items.get(position));
	}

	/**
	 * Needs a list view: call only after a non-empty list has been shown, since listView stays
	 * null until then.
	 */
	public void notifyDataSetChanged() {
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	private final int scale(int i) {
		return i * getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
	}

	private class ContentAdapter extends BaseAdapter {

		/**
		 * Returns null; rows reach their data through items and position instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public int getCount() {
			return items.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getItemView(convertView, items.get(position));
			((AudioGuideApp) getContext()).setFont(view);
			return view;
		}

	}

}
