package com.ixviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioGuideAppTest extends GuideTestCase {

	@Test
	public void firstStartShowsLanguages() {
		start();
		assertEquals("LanguagePage", top().getClass().getSimpleName());
		waitForText("English");
		waitForText("Deutsch");
	}

	@Test
	public void installedGuideShowsMenu() {
		startInstalled("Deutsch");
		assertTrue(findText(top(), "Museumsführer") != null);
	}
}
