package com.ixviria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixviria.model.Database;
import com.ixviria.view.LanguagePage;
import com.ixviria.view.MenuPage;
import com.ixviria.view.SearchPage;
import com.ixviria.widget.AbstractPage;

import java.util.Locale;

/**
 * The client app's activity: shows the splash, then keeps the pages as a stack in one frame, the
 * top one visible. A client app gives its splash, client id and server.
 */
public abstract class AudioGuideApp extends Activity implements Runnable {

	private static final int MENU_SEARCH = 1;
	private static final int MENU_LANGUAGES = 2;

	private FrameLayout content;
	private Database database;

	protected abstract View createSplashView();

	public abstract int getClientId();

	public abstract String getServerUrl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(createSplashView());
		// the first page follows once the splash has been shown
		new Handler().postDelayed(this, 1500);
	}

	public void run() {
		content = new FrameLayout(this);
		setContentView(content);
		database = Database.open(this);
		// without an installed guide or a selected language only the languages can be offered
		if (database == null || getLanguage() == -1)
			setPage(new LanguagePage(this));
		else
			setPage(new MenuPage(this));
	}

	public FrameLayout getContent() {
		return content;
	}

	public Database getDatabase() {
		return database;
	}

	public int getLanguage() {
		return getPreferences(MODE_PRIVATE).getInt("language", -1);
	}

	public String getText(String key) {
		return database != null ? database.getText(getLanguage(), key) : null;
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public boolean downloadAudio() {
		return true;
	}

	/**
	 * Gives the view and every TextView inside it the app's typeface, keeping each one's style.
	 */
	public void setFont(View view) {
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			Typeface typeface = textView.getTypeface();
			textView.setTypeface(Typeface.SANS_SERIF, typeface != null ? typeface.getStyle() : Typeface.NORMAL);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				setFont(group.getChildAt(i));
		}
	}

	public void selectLanguage(int id) {
		getPreferences(MODE_PRIVATE).edit().putInt("language", id).commit();
		database = Database.open(this);
		removePages();
		setPage(new MenuPage(this));
		invalidateOptionsMenu();
	}

	public void setPage(AbstractPage page) {
		AbstractPage top = getTopPage();
		if (top != null) {
			top.onDetached(false);
			top.setVisibility(View.GONE);
		}
		content.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		page.onAttached(true);
	}

	private AbstractPage getTopPage() {
		int n = content.getChildCount();
		return n > 0 ? (AbstractPage) content.getChildAt(n - 1) : null;
	}

	private void removePages() {
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			((AbstractPage) content.getChildAt(i)).onDetached(true);
			content.removeViewAt(i);
		}
	}

	@Override
	public void onBackPressed() {
		// back on the last page closes the app
		if (content == null || content.getChildCount() < 2) {
			if (content != null)
				removePages();
			finish();
			return;
		}
		AbstractPage top = getTopPage();
		top.onDetached(true);
		content.removeView(top);
		top = getTopPage();
		top.setVisibility(View.VISIBLE);
		top.onAttached(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AbstractPage top = content != null ? getTopPage() : null;
		if (top != null)
			top.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Search and the languages are offered once a guide is installed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (database == null)
			return false;
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.search);
		menu.add(Menu.NONE, MENU_LANGUAGES, Menu.NONE, getText("page-title-languages"))
				.setIcon(R.drawable.menu_language).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SEARCH)
			setPage(new SearchPage(this));
		else if (item.getItemId() == MENU_LANGUAGES)
			setPage(new LanguagePage(this));
		else
			return super.onOptionsItemSelected(item);
		return true;
	}
}
