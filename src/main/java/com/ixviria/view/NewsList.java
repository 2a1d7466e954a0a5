/*
 * Shows two tabs of downloaded items, news and articles, each in its own NewsListWidget with its
 * own loading and empty texts. The news list is built at once, and the article list is built and
 * added on the first tap of its button. selectTab then shows one list, hides the other and
 * disables the active tab's button, so the disabled button always marks the visible tab.
 */
package com.ixviria.view;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixviria.R;
import com.ixviria.model.News;
import com.ixviria.widget.AbstractPage;
import com.ixviria.widget.ListWidget;

import java.util.ArrayList;
import java.util.List;

public class NewsList extends AbstractPage implements View.OnClickListener {
	private Button newsButton;
	private Button articleButton;
	private NewsListWidget newsList;
	private NewsListWidget articleList;
	
	public NewsList(Context context) {
		super(context);
		addView(createToolbar(getText("page-title-news")));
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		row.setBackgroundResource(R.drawable.news_bg);
		newsButton = createButton(getText("page-title-news"), R.drawable.news_left);
		row.addView(newsButton);
		// News is the first tab, so its button starts disabled; a disabled button gets no clicks,
		// so selectTab(true) can only run after articleList exists.
		newsButton.setEnabled(false);
		articleButton = createButton(getText("page-title-article"), R.drawable.news_right);
		row.addView(articleButton);
		addView(row);
		newsList = new NewsListWidget(context, getText("news-text-loading-news"), getText("news-text-nonews"), true);
		addView(newsList);
	}
	
	private Button createButton(String text, int bgId) {
		Button button = new Button(getContext());
		button.setBackgroundResource(bgId);
		setFont(button);
		button.setTextColor(getResources().getColor(R.color.toolbar));
		button.setText(text);
		button.setOnClickListener(this);
		return button;
	}

	@Override public void onClick(View view) {
		if (view==newsButton) {
			selectTab(true);
		} else if (view==articleButton) {
			if (articleList==null) {
				// Built on first use, so articles are downloaded only once the user asks for them;
				// later taps reuse this widget.
				addView(articleList = new NewsListWidget(getContext(), getText("news-text-loading-article"), getText("news-text-noarticle"), false));
			}
			selectTab(false);
		}
	}
	
	private void selectTab(boolean news) {
		newsButton.setEnabled(!news);
		articleButton.setEnabled(news);
		newsList.setVisibility(news ? VISIBLE : GONE);
		articleList.setVisibility(!news ? VISIBLE : GONE);
	}
	
	private class NewsListWidget extends ListWidget<News> {
		/**
		 * True for the news feed and false for articles; passed to News.download to choose which
		 * one to fetch.
		 */
		private boolean news;

		public NewsListWidget(Context context, String downloading, String empty, boolean news) {
			// The widget fetches its items through downloading() once reload is called, after news
			// is set: a load started by the super constructor could read news before it is set.
			super(context, new ArrayList<News>(), downloading, empty);
			this.news = news;
			reload();
		}
		@Override protected List<News> downloading() throws Exception {
			return News.download(getApp().getServerUrl(),getClientId(),getLanguage(),news);
		}
		/**
		 * Rows are reused: only a null view builds a new row, with a thumbnail beside a column of
		 * title and text, and every call then sets the thumbnail and both texts by child index.
		 */
		@Override protected View getItemView(View view, News item) {
			if (view==null) {
				LinearLayout contentView = createRow();
				ImageView imageView = new ImageView(getContext());
				contentView.addView(imageView);
				LinearLayout textsView = createColumn();
				textsView.addView(createTitleView());
				textsView.addView(createTextView());
				contentView.addView(textsView,createFillParam());
				view = contentView;
			}
			LinearLayout contentView = (LinearLayout)view;
			LinearLayout textsView = (LinearLayout)contentView.getChildAt(1);
			((ImageView)contentView.getChildAt(0)).setImageBitmap(item.getThumbnail());
			((TextView)textsView.getChildAt(0)).setText(convert(item.getTitle()));
			((TextView)textsView.getChildAt(1)).setText(convert(item.getText()));
			return view;
		}
		@Override protected void onItemClick(News item) {
			setPage(new NewsPage(getContext(),item));
		}
	}
	
	/**
	 * Detail page with the item's title in the toolbar and its text, rendered from HTML, in a
	 * scroll view.
	 */
	private class NewsPage extends AbstractPage {
		public NewsPage(Context context, News item) {
			super(context);
			addView(createToolbar(item.getTitle()));
			ScrollView scrollView = new ScrollView(getContext());
			TextView textView = new TextView(getContext());
			textView.setTextColor(getResources().getColor(R.color.detailstext));
			textView.setTextSize(16);
			int padding = scale(12);
			textView.setPadding(padding,padding,padding,padding);
			textView.setText(Html.fromHtml(item.getText()));
			scrollView.addView(textView);
			addView(scrollView);
		}
	}
}
