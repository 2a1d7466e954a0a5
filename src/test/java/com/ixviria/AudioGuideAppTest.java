/*
 * Drives MajkApp through its splash, its page stack and its options menu. Each test checks which
 * page class lies on top of the content frame, using the GuideTestCase helpers.
 */
package com.ixviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.ixviria.majk.MajkApp;
import com.ixviria.view.LanguagePage;
import com.ixviria.view.MenuPage;
import com.ixviria.view.SearchPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class AudioGuideAppTest extends GuideTestCase {

	@Test
	public void firstStartShowsSplashThenLanguages() {
		// setup creates and resumes the activity, but the delayed run has not fired yet, so
		// content is still null.
		app = Robolectric.buildActivity(MajkApp.class).setup().get();
		assertNull(app.getContent());
		View splash = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.splashmajk, shadowOf(splash.getBackground()).getCreatedFromResId());
		// waitFor advances the main looper past the 1500 ms splash delay.
		waitFor(() -> app.getContent() != null);
		assertTrue(top() instanceof LanguagePage);
		waitForText("English");
		waitForText("Deutsch");
		// nothing is installed yet, so neither search nor the languages are offered
		assertEquals(0, optionsMenu().size());
	}

	@Test
	public void installedGuideStartsOnMenuInSelectedLanguage() {
		startInstalled("Deutsch");
		// The new activity reads the language saved in preferences and opens the menu directly.
		app.finish();
		start();
		assertTrue(top() instanceof MenuPage);
		assertNotNull(findText(top(), "Museumsführer"));
	}

	@Test
	public void backPopsOnePageAndClosesOnLast() {
		startInstalled("English");
		MenuPage menu = (MenuPage) top();
		// The menu, the audio guide, and then the exhibition reached through code 2's header make
		// three pages on the stack.
		click(findText(menu, "Audio guide"));
		click(findText(top(), "2"));
		click(findText(top(), "OK"));
		click(findText(top(), "Modern Sculpture \u203a"));
		assertEquals("ExhibitionList", top().getClass().getSimpleName());
		app.onBackPressed();
		assertEquals("AudioGuidePage", top().getClass().getSimpleName());
		assertEquals(View.VISIBLE, top().getVisibility());
		app.onBackPressed();
		assertTrue(top() == menu && menu.getVisibility() == View.VISIBLE);
		assertTrue(!app.isFinishing());
		// With only the menu left, back removes it and calls finish.
		app.onBackPressed();
		assertTrue(app.isFinishing());
	}

	@Test
	public void optionsMenuOpensSearchAndLanguages() {
		startInstalled("English");
		Menu menu = optionsMenu();
		// This title comes from the installed texts, not from a resource.
		assertEquals("Languages", menu.getItem(1).getTitle().toString());
		app.onOptionsItemSelected(menu.getItem(0));
		assertTrue(top() instanceof SearchPage);
		app.onOptionsItemSelected(menu.getItem(1));
		assertTrue(top() instanceof LanguagePage);
		waitForText("Deutsch");
	}

	private Menu optionsMenu() {
		// The menu is filled the way the framework asks before showing it.
		Menu menu = new RoboMenu(app);
		app.onPrepareOptionsMenu(menu);
		return menu;
	}
}
