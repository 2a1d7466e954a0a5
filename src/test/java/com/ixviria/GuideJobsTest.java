package com.ixviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixviria.view.MenuPage;
import com.ixviria.widget.CarouselWidget;

import org.junit.Test;

/** Each guide job as a user runs it, from MajkApp with a language installed from the stand-in. */
public class GuideJobsTest extends GuideTestCase {

	@Test
	public void mainMenuOpensEveryPage() {
		startInstalled("English");
		MenuPage menu = (MenuPage) top();
		String[][] buttons = {{"Audio guide", "AudioGuidePage"}, {"Exhibitions", "ExhibitionList"}, {"Events", "CalendarPage"},
				{"News", "NewsList"}, {"Maps", "MapList"}, {"Music", "MusicList"}, {"Videos", "VideoList"}, {"Visit", "InformationPage"}};
		for (int i = 0; i < buttons.length; i++) {
			if (i == 4) {
				// the second grid of four is one swipe away; the information page type has no button
				assertNull(findText(menu, "Maps"));
				swipe(views(menu, CarouselWidget.class).get(0), -200, 0);
			}
			click(findText(menu, buttons[i][0]));
			assertEquals(buttons[i][1], top().getClass().getSimpleName());
			if (i == 7)
				assertNotNull(findText(top(), "Open daily from 10 to 18. Tickets at the entrance."));
			app.onBackPressed();
		}
		assertNull(findText(menu, "Information"));
		// the featured pieces take turns, fading; a tap opens the one shown (the host keeps the
		// window hidden, so the flipper's turn is taken here)
		ViewFlipper flipper = views(menu, ViewFlipper.class).get(0);
		assertTrue(flipper.isFlipping());
		assertEquals(500, flipper.getInAnimation().getDuration());
		flipper.showNext();
		click(flipper);
		assertEquals("PiecePage", top().getClass().getSimpleName());
		assertNotNull(findText(top(), "Torso"));
	}

	@Test
	public void audioGuidePlaysTypedCode() {
		openAudioGuide();
		assertNotNull(findText(top(), "Type the number shown beside the piece"));
		type("201");
		assertNotNull(findText(top(), "201"));
		click(findText(top(), "OK"));
		assertNotNull(findText(top(), "Torso \u203a"));
		assertEquals("0:00 / 0:05", progressText());
		idle(2000);
		assertEquals("0:02 / 0:05", progressText());
		assertEquals(R.drawable.audio_pause, controlIcon(3));
		// pause, resume, rewind
		click(control(3));
		assertEquals(R.drawable.audio_play, controlIcon(3));
		idle(2000);
		assertEquals("0:02 / 0:05", progressText());
		click(control(3));
		idle(1000);
		assertEquals("0:03 / 0:05", progressText());
		click(control(4));
		idle(1000);
		assertTrue(progressText().compareTo("0:02") < 0);
		// an exhibition's code plays the exhibition
		type("1");
		click(findText(top(), "OK"));
		assertNotNull(findText(top(), "Old Masters \u203a"));
		assertEquals("0:00 / 0:05", progressText());
		// Del clears the typed code
		type("12");
		click(findText(top(), "Del"));
		assertNull(findText(top(), "12"));
		// played to the end, the player is let go
		idle(6000);
		assertEquals("", progressText());
		assertEquals(R.drawable.audio_play, controlIcon(3));
	}

	@Test
	public void audioGuideLooksUpCodesScansAndHeaders() {
		openAudioGuide();
		click(findText(top(), "OK"));
		assertNotNull(findText(top(), "There is no audio for this number"));
		type("999");
		click(findText(top(), "OK"));
		assertNotNull(findText(top(), "There is no audio for this number"));
		// a piece without audio shows its header only
		type("103");
		click(findText(top(), "OK"));
		assertNotNull(findText(top(), "Still Life with Lemons \u203a"));
		assertEquals("", progressText());
		// a scanned QR code goes through the same lookup
		click(control(0));
		Intent scan = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "102"));
		assertNotNull(findText(top(), "Portrait of a Lady \u203a"));
		assertEquals("0:00 / 0:05", progressText());
		// the header opens the piece, or the exhibition
		click(findText(top(), "Portrait of a Lady \u203a"));
		assertEquals("PiecePage", top().getClass().getSimpleName());
		app.onBackPressed();
		type("2");
		click(findText(top(), "OK"));
		click(control(1));
		assertEquals("ExhibitionList", top().getClass().getSimpleName());
		assertNotNull(findText(top(), "Modern Sculpture"));
	}

	private void openAudioGuide() {
		startInstalled("English");
		click(findText(top(), "Audio guide"));
	}

	private void type(String code) {
		for (char key : code.toCharArray())
			click(findText(top(), String.valueOf(key)));
	}

	/** The audio guide's control buttons, left to right: QR, exhibition, rewind, pause, in adding order. */
	private View control(int index) {
		return views(top(), ImageButton.class).get(index == 3 ? 3 : index == 4 ? 2 : index);
	}

	private int controlIcon(int index) {
		return shadowOf(((ImageButton) control(index)).getDrawable()).getCreatedFromResId();
	}

	private String progressText() {
		View progress = views(top(), com.ixviria.widget.ProgressView.class).get(0);
		TextView text = (TextView) ((android.view.ViewGroup) progress.getParent()).getChildAt(1);
		return text.getText().toString();
	}
}
