package com.ixviria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixviria.io.LanguageDownloader;
import com.ixviria.majk.MajkApp;
import com.ixviria.model.Database;
import com.ixviria.widget.AbstractPage;
import com.ixviria.widget.CarouselWidget;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the tour server stand-in in stubs/ once, points the app's fixed server at it through the
 * JVM's proxy settings, and drives MajkApp as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GuideTestCase {

	private static Process server;

	protected MajkApp app;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = new ProcessBuilder("python3", "stubs/tour_server.py", "0").redirectErrorStream(true).start();
			String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
		}
	}

	@Before
	public void giveMediaInfo() {
		// the device's decoder: every track that is there lasts 5 s
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) ->
				isInstalled(source, Database.getFile(RuntimeEnvironment.getApplication(), "")) ? new ShadowMediaPlayer.MediaInfo(5000, 0) : null);
	}

	private static boolean isInstalled(DataSource source, File file) {
		if (file.isDirectory())
			for (File child : file.listFiles())
				if (isInstalled(source, child))
					return true;
		return file.isFile() && DataSource.toDataSource(file.getPath()).equals(source);
	}

	/** Starts the app and waits through the splash to its first page. */
	protected void start() {
		app = Robolectric.buildActivity(MajkApp.class).setup().get();
		waitFor(() -> app.getContent() != null);
	}

	/** Starts the app and installs a language from the language page; returns on its main menu. */
	protected void startInstalled(String language) {
		start();
		download(language);
		waitFor(() -> top().getClass().getSimpleName().equals("MenuPage"));
	}

	/** Taps a language row and runs the downloader the tap started, as Android would. */
	protected void download(String language) {
		click(waitForText(language));
		Intent intent = shadowOf(app).getNextStartedService();
		assertTrue(intent.getComponent().getClassName().equals(LanguageDownloader.class.getName()));
		Robolectric.buildService(LanguageDownloader.class, intent).create().startCommand(0, 1);
	}

	protected AbstractPage top() {
		return (AbstractPage) app.getContent().getChildAt(app.getContent().getChildCount() - 1);
	}

	/** Runs the main looper (and its clock) until the condition holds. */
	protected void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out on " + (app.getContent() != null ? texts(top()) : ""));
				Thread.sleep(10);
				idle(50);
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected View waitForText(String text) {
		waitFor(() -> findText(top(), text) != null);
		return findText(top(), text);
	}

	/** Taps the middle of the view on the screen, as a finger would. */
	protected void click(View view) {
		// scrolled into sight first, as the user would
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		idle(50);
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		assertTrue("not laid out", view.getWidth() > 0 && view.getHeight() > 0);
		touch(xy[0] + view.getWidth() / 2, xy[1] + view.getHeight() / 2, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
	}

	/** Drags a finger across the view from its middle. */
	protected void swipe(View view, int dx, int dy) {
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		float x = xy[0] + view.getWidth() / 2, y = xy[1] + view.getHeight() / 2;
		touch(x, y, MotionEvent.ACTION_DOWN);
		touch(x + dx / 2, y + dy / 2, MotionEvent.ACTION_MOVE);
		touch(x + dx, y + dy, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
	}

	/** Sends one gesture to the window: the actions in turn at the same time and place. */
	protected void touch(float x, float y, int... actions) {
		long time = SystemClock.uptimeMillis();
		for (int action : actions) {
			MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
			app.getWindow().getDecorView().dispatchTouchEvent(event);
			event.recycle();
		}
		idle(150);
	}

	/** The first shown view of the page holding exactly this text. */
	protected static View findText(View root, String text) {
		for (View view : views(root, View.class))
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))
				return view;
		return null;
	}

	private static String texts(View root) {
		StringBuilder texts = new StringBuilder();
		for (TextView view : views(root, TextView.class))
			texts.append('|').append(view.getText());
		return texts.toString();
	}

	/** The shown views of a type under root, in layout order. */
	protected static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> list = new ArrayList<T>();
		if (root.getVisibility() != View.VISIBLE)
			return list;
		if (type.isInstance(root))
			list.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				list.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return list;
	}

	/** Taps a list row. */
	protected void clickRow(int position) {
		click(views(top(), ListView.class).get(0).getChildAt(position));
		idle(100);
	}

	/** The drawable resource an image view shows. */
	protected static int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Opens a menu button, swiping the menu's carousel to the grid that holds it. */
	protected void openMenu(String title) {
		if (findText(top(), title) == null)
			swipe(views(top(), CarouselWidget.class).get(0), -200, 0);
		click(findText(top(), title));
	}
}
