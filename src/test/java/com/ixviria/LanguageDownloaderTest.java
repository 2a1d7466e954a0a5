/*
 * Robolectric tests that drive a language download from the language page through to the menu
 * page. Each test calls start(), picks a row with download(), and then polls with waitFor() until
 * the page it expects is on top. They check the row icons for download or open, the progress text,
 * the single page kept in the content view, a download offered again when the server file is
 * newer, and recovery from a failed connection.
 */
package com.ixviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixviria.model.Language;
import com.ixviria.view.LanguagePage;
import com.ixviria.view.MenuPage;
import com.ixviria.widget.ProgressView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class LanguageDownloaderTest extends GuideTestCase {

	@Test
	public void downloadsInstallsAndSelectsLanguages() {
		start();
		download("English");
		// the row follows the download, broadcast by broadcast
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		View row = (View) findText(top(), "English").getParent();
		// The main looper runs one task per poll, so the row is checked between broadcasts while
		// its progress view is still shown.
		waitFor(() -> {
			if (!looper.isIdle())
				looper.runOneTask();
			return views(row, ProgressView.class).size() == 1;
		});
		// The row's second TextView holds the byte count, such as "12 KB / 340 KB".
		assertTrue(views(row, TextView.class).get(1).getText().toString().matches("\\d+ KB / \\d+ KB"));
		waitFor(() -> top() instanceof MenuPage);
		assertNotNull(findText(top(), "Museum guide"));
		assertNotNull(findText(top(), "Audio guide"));

		openLanguages();
		assertEquals(R.drawable.lang_open, rowIcon("English"));
		assertEquals(R.drawable.lang_download, rowIcon("Deutsch"));
		download("Deutsch");
		waitFor(() -> top() instanceof MenuPage && findText(top(), "Museumsführer") != null);
		// Picking a second language replaces the page instead of stacking another one on top.
		assertEquals(1, app.getContent().getChildCount());

		// a newer build on the server offers the download again
		File data = new File("stubs/tour_data.json");
		long modified = data.lastModified();
		try {
			// Moving the stub file's modified time a minute ahead makes the server copy newer than
			// both downloads, so both rows offer a download again.
			assertTrue(data.setLastModified(System.currentTimeMillis() + 60000));
			openLanguages();
			assertEquals(R.drawable.lang_download, rowIcon("English"));
			assertEquals(R.drawable.lang_download, rowIcon("Deutsch"));
		} finally {
			// The original time is restored so the rows below show the open icon again.
			data.setLastModified(modified);
		}
		// a downloaded row selects its language
		openLanguages();
		assertEquals(R.drawable.lang_open, rowIcon("English"));
		click(findText(top(), "English"));
		assertTrue(top() instanceof MenuPage);
		assertNotNull(findText(top(), "Museum guide"));
		assertEquals(1, app.getContent().getChildCount());
	}

	@Test
	public void failedDownloadShowsErrorAndOffersItAgain() {
		start();
		waitForText("Deutsch");
		// The port is saved so the finally block can restore it even if the wait fails.
		String port = System.getProperty("http.proxyPort");
		try {
			// the stand-in can't be reached
			System.setProperty("http.proxyPort", "1");
			download("English");
			// The toast shows the failure was handled before the port is put back.
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Connect"));
		assertTrue(top() instanceof LanguagePage);
		assertEquals(R.drawable.lang_download, rowIcon("English"));
		// the rows hidden while it ran come back too
		assertEquals(R.drawable.lang_download, rowIcon("Deutsch"));
		assertNotNull(findText(top(), "Download"));
		// A failed download leaves no database opened.
		assertNull(app.getDatabase());
	}

	@Test
	public void downloadsWhenTheSavedLanguagesAreGone() {
		start();
		waitForText("English");
		// the list saved when the page loaded is gone, as after a failed write
		Language.removeLanguages(app);
		download("English");
		waitFor(() -> top() instanceof MenuPage);
		assertNotNull(findText(top(), "Museum guide"));
	}

	private void openLanguages() {
		RoboMenu menu = new RoboMenu(app);
		app.onPrepareOptionsMenu(menu);
		// Item 1 of the prepared options menu opens the language page, and waiting for "Deutsch"
		// confirms its rows have loaded.
		app.onOptionsItemSelected(menu.getItem(1));
		waitForText("Deutsch");
	}

	/** The one icon a language row shows: download or select. */
	private int rowIcon(String language) {
		List<ImageView> icons = views((View) findText(top(), language).getParent(), ImageView.class);
		// A row showing both icons, or none, fails here instead of returning the wrong icon.
		assertEquals(1, icons.size());
		return icon(icons.get(0));
	}
}
