/*
 * Runs each guide feature end to end after installing English: the main menu, the audio guide's
 * keypad and scanner lookup, exhibitions, pieces, the calendar, news, maps, music, video and
 * search. Views are found by their exact shown text or by their place among shown views of one
 * type, and pages are checked by the top page's class name. Time is advanced with idle, so the 5 s
 * track length given in GuideTestCase sets every playback reading. The helpers at the end depend
 * on the page layouts: the order of the ImageButtons, the label beside the ProgressView, and the
 * drawable resources.
 */
package com.ixviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixviria.view.MenuPage;
import com.ixviria.widget.CarouselWidget;
import com.ixviria.widget.PictureView;
import com.ixviria.widget.ScrollPane;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Each guide job as a user runs it, from MajkApp with a language installed from the stand-in. */
public class GuideJobsTest extends GuideTestCase {

	/** The audio guide's control buttons, in the order the page adds them. */
	private static final int QR = 0, EXHIBITION = 1, REWIND = 2, PAUSE = 3;

	@Test
	public void mainMenuOpensEveryPage() {
		startInstalled("English");
		MenuPage menu = (MenuPage) top();
		// These pairs give each label and the page class it opens; index 4 is the first button of
		// the second grid and index 7 is the Visit page.
		String[][] buttons = {{"Audio guide", "AudioGuidePage"}, {"Exhibitions", "ExhibitionList"}, {"Events", "CalendarPage"},
				{"News", "NewsList"}, {"Maps", "MapList"}, {"Music", "MusicList"}, {"Videos", "VideoList"}, {"Visit", "InformationPage"}};
		for (int i = 0; i < buttons.length; i++) {
			if (i == 4) {
				// the second grid of four is one swipe away; the information page type has no button
				assertNull(findText(menu, "Maps"));
				// views skips hidden views, so a 200 px leftward drag on the carousel is what
				// brings the Maps grid into the search.
				swipe(views(menu, CarouselWidget.class).get(0), -200, 0);
			}
			click(findText(menu, buttons[i][0]));
			assertEquals(buttons[i][1], top().getClass().getSimpleName());
			if (i == 7)
				assertNotNull(findText(top(), "Open daily from 10 to 18. Tickets at the entrance."));
			// Back pops each page, so every button is tapped from the menu.
			app.onBackPressed();
		}
		assertNull(findText(menu, "Information"));
		// the featured pieces take turns, fading; a tap opens the one shown (the host keeps the
		// window hidden, so the flipper's turn is taken here)
		ViewFlipper flipper = views(menu, ViewFlipper.class).get(0);
		assertTrue(flipper.isFlipping());
		// The in-animation lasts 500 ms.
		assertEquals(500, flipper.getInAnimation().getDuration());
		flipper.showNext();
		click(flipper);
		assertEquals("PiecePage", top().getClass().getSimpleName());
		assertNotNull(findText(top(), "Torso"));
	}

	@Test
	public void audioGuidePlaysTypedCode() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Each MediaPlayer shadow is recorded as it is made, so the test can later check that the
		// first one was released.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		openAudioGuide();
		assertNotNull(findText(top(), "Type the number shown beside the piece"));
		type("201");
		assertNotNull(findText(top(), "201"));
		click(findText(top(), "OK"));
		assertNotNull(findText(top(), "Torso \u203a"));
		// The 5 s comes from the media info provider, which gives every installed file 5000 ms.
		assertEquals("0:00 / 0:05", progressText());
		idle(2000);
		// Two seconds of looper time show as 0:02.
		assertEquals("0:02 / 0:05", progressText());
		assertEquals(R.drawable.audio_pause, controlIcon(PAUSE));
		// pause, resume, rewind
		click(control(PAUSE));
		assertEquals(R.drawable.audio_play, controlIcon(PAUSE));
		idle(2000);
		// While paused, the clock moves on but the position stays at 0:02.
		assertEquals("0:02 / 0:05", progressText());
		click(control(PAUSE));
		idle(1000);
		// Once resumed, one more second reads 0:03.
		assertEquals("0:03 / 0:05", progressText());
		click(control(REWIND));
		idle(1000);
		// Both strings have the m:ss form, so a string comparison accepts 0:00 or 0:01 after the
		// rewind.
		assertTrue(progressText().compareTo("0:02") < 0);
		// an exhibition's code plays the exhibition
		type("1");
		click(findText(top(), "OK"));
		assertNotNull(findText(top(), "Old Masters \u203a"));
		assertEquals("0:00 / 0:05", progressText());
		// the piece's player is let go for the exhibition's
		assertEquals(2, players.size());
		// END is the state a MediaPlayer enters after release.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// Del clears the typed code
		type("12");
		click(findText(top(), "Del"));
		assertNull(findText(top(), "12"));
		// played to the end, the player is let go
		idle(6000);
		// 6000 ms runs past the 5 s track; an empty label together with the play icon means no
		// track is loaded.
		assertEquals("", progressText());
		assertEquals(R.drawable.audio_play, controlIcon(PAUSE));
	}

	@Test
	public void audioGuideLooksUpCodesScansAndHeaders() {
		openAudioGuide();
		// Pressing OK with nothing typed gives the same message as an unknown code.
		click(findText(top(), "OK"));
		assertNotNull(findText(top(), "There is no audio for this number"));
		type("999");
		click(findText(top(), "OK"));
		assertNotNull(findText(top(), "There is no audio for this number"));
		// a piece without audio shows its header only
		type("103");
		click(findText(top(), "OK"));
		assertNotNull(findText(top(), "Still Life with Lemons \u203a"));
		// An empty label means no player was made for a piece without audio.
		assertEquals("", progressText());
		// a scanned QR code goes through the same lookup
		click(control(QR));
		// The QR control starts a scanner activity for its result; the reply given here comes back
		// through the activity's onActivityResult to the top page.
		Intent scan = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "102"));
		assertNotNull(findText(top(), "Portrait of a Lady \u203a"));
		assertEquals("0:00 / 0:05", progressText());
		// the header opens the piece, or the exhibition
		click(findText(top(), "Portrait of a Lady \u203a"));
		assertEquals("PiecePage", top().getClass().getSimpleName());
		app.onBackPressed();
		// Code 2 is an exhibition, and the EXHIBITION control then opens its list.
		type("2");
		click(findText(top(), "OK"));
		click(control(EXHIBITION));
		assertEquals("ExhibitionList", top().getClass().getSimpleName());
		assertNotNull(findText(top(), "Modern Sculpture"));
	}

	@Test
	public void exhibitionCardOpensTextAudioGalleryAndPieces() {
		startInstalled("English");
		click(findText(top(), "Exhibitions"));
		assertNotNull(findText(top(), "Old Masters"));
		// The card is the title's parent, so the buttons found under it belong to Old Masters.
		View card = (View) findText(top(), "Old Masters").getParent();
		// The first Button on the card opens the exhibition's text.
		click(views(card, Button.class).get(0));
		assertEquals("ExhibitionText", top().getClass().getSimpleName());
		assertNotNull(findText(top(), "Paintings of the old masters, from altarpieces to portraits."));
		app.onBackPressed();
		click(findText(card, "Audio"));
		assertNotNull(findText(top(), "Old Masters \u203a"));
		assertEquals("0:00 / 0:05", progressText());
		app.onBackPressed();
		click(findText(card, "Gallery"));
		assertEquals(4, views(top(), Gallery.class).get(0).getCount());
		app.onBackPressed();
		click(findText(card, "Pieces"));
		assertEquals("PieceList", top().getClass().getSimpleName());
		assertNotNull(findText(top(), "Unknown master"));
		assertNotNull(findText(top(), "Still Life with Lemons"));
		// The first row's thumbnail has to be loaded from the installed media.
		assertNotNull(views(top(), ImageView.class).get(0).getDrawable());
		// Row 1 is the second piece, Portrait of a Lady.
		clickRow(1);
		assertEquals("PiecePage", top().getClass().getSimpleName());
		assertNotNull(findText(top(), "Portrait of a Lady"));
	}

	@Test
	public void piecePageShowsFactsButtonsAndStepsThroughItsExhibition() {
		startInstalled("English");
		click(findText(top(), "Exhibitions"));
		click(findText(top(), "Pieces"));
		// Row 0 is The Harvest, whose facts are checked next.
		clickRow(0);
		// Each fact is matched by its whole trimmed label, including the x in front of it.
		for (String fact : new String[] {"x 1605", "x Jan Brueghel", "x Old Masters", "x Ground floor"})
			assertNotNull(fact, findText(top(), fact));
		// The buttons are found by the drawable resource they were created from.
		click(button(R.drawable.piece_exhibitionicon));
		assertEquals("ExhibitionList", top().getClass().getSimpleName());
		app.onBackPressed();
		click(button(R.drawable.piece_audioicon));
		assertNotNull(findText(top(), "The Harvest \u203a"));
		assertEquals("0:00 / 0:05", progressText());
		app.onBackPressed();
		click(button(R.drawable.piece_mapicon));
		assertEquals("MapPage", top().getClass().getSimpleName());
		// The map popup names the piece.
		assertEquals("The Harvest", ((TextView) popup().getContentView()).getText().toString());
		// sized to its text once the page is laid out
		assertTrue(popup().isShowing() && popup().getWidth() > 0);
		app.onBackPressed();
		// the picture opens the piece's gallery
		click(views(top(), PictureView.class).get(0));
		// This piece has two pictures.
		assertEquals(2, views(top(), Gallery.class).get(0).getCount());
		app.onBackPressed();
		click(findText(top(), "Share"));
		// The started intent carries the send intent in EXTRA_INTENT, as a chooser does.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// trim allows trailing whitespace after the description.
		assertTrue(text, text.startsWith("The Harvest") && text.trim().endsWith("Peasants bring in the wheat under a summer sky."));
		// prev and next wrap around the exhibition
		click(button(R.drawable.piece_prev));
		assertNotNull(findText(top(), "Still Life with Lemons"));
		// Still Life with Lemons has neither audio nor a map point, so both buttons are gone and
		// button returns null.
		assertNull(button(R.drawable.piece_audioicon));
		assertNull(button(R.drawable.piece_mapicon));
		// The first next wraps from the last piece to The Harvest, and the second reaches Portrait
		// of a Lady.
		click(button(R.drawable.piece_next));
		click(button(R.drawable.piece_next));
		assertNotNull(findText(top(), "Portrait of a Lady"));
		// Stepping replaces the piece without pushing pages, so one back reaches the list.
		app.onBackPressed();
		assertEquals("PieceList", top().getClass().getSimpleName());
	}

	@Test
	public void calendarColoursEventDaysAndListsADaysEvents() {
		startInstalled("English");
		click(findText(top(), "Events"));
		waitForText("Guided tour");
		assertNotNull(findText(top(), "Family workshop"));
		// Sculpture week lies in a later month, so it is not listed at first.
		assertNull(findText(top(), "Sculpture week"));
		Calendar today = Calendar.getInstance();
		int day = today.get(Calendar.DAY_OF_MONTH);
		// This picks a day three away from today within the same month: day 10 gives 13 and day 28
		// gives 25.
		int quiet = day <= 25 ? day + 3 : day - 3;
		// The day labels are the first child of the horizontal scroller, so day d is child d - 1.
		LinearLayout days = (LinearLayout) ((ViewGroup) views(top(), HorizontalScrollView.class).get(0)).getChildAt(0);
		int hiday = app.getResources().getColor(R.color.calendarhiday);
		// Today has an event, so its label carries the highlight colour.
		assertEquals(hiday, ((TextView) days.getChildAt(day - 1)).getCurrentTextColor());
		assertTrue(hiday != ((TextView) days.getChildAt(quiet - 1)).getCurrentTextColor());
		click(days.getChildAt(quiet - 1));
		waitForText("No events on this day");
		// the week of sculpture lies 35 to 40 days ahead, in a month the arrows lead to
		Calendar week = Calendar.getInstance();
		week.add(Calendar.DAY_OF_MONTH, 35);
		// This counts the months between today and 35 days ahead: 10 December gives 14 January,
		// which is (1 * 12) + 0 - 11 = 1.
		int months = (week.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * 12 + week.get(Calendar.MONTH) - today.get(Calendar.MONTH);
		// Button 1 moves one month forward.
		for (int i = 0; i < months; i++)
			click(arrow(1));
		assertNotNull(findText(top(), new SimpleDateFormat("yyyy MMMM").format(week.getTime())));
		// The same row is read again after the month changes, so the page has to refill it rather
		// than replace it.
		TextView weekDay = (TextView) days.getChildAt(week.get(Calendar.DAY_OF_MONTH) - 1);
		assertEquals(hiday, weekDay.getCurrentTextColor());
		click(weekDay);
		waitForText("Sculpture week");
		clickRow(0);
		assertEquals("EventPage", top().getClass().getSimpleName());
		assertNotNull(findText(top(), "Every evening at 18:00."));
		app.onBackPressed();
		for (int i = 0; i < months + 1; i++)
			click(arrow(0));
		assertNotNull(findText(top(), new SimpleDateFormat("yyyy MMMM").format(today.getTime())));
	}

	@Test
	public void newsAndArticlesTabsOpenTheirItems() {
		startInstalled("English");
		click(findText(top(), "News"));
		waitForText("New acquisition");
		assertNotNull(findText(top(), "From next month we stay open late on Thursdays."));
		// The first Button is the News tab, which is disabled while its list is shown.
		Button newsTab = views(top(), Button.class).get(0);
		assertTrue(!newsTab.isEnabled());
		click(findText(top(), "Articles"));
		waitForText("Restoring The Harvest");
		assertTrue(newsTab.isEnabled());
		assertNull(findText(top(), "New acquisition"));
		ImageView thumbnail = views(top(), ImageView.class).get(0);
		assertEquals(48, thumbnail.getDrawable().getIntrinsicWidth());
		clickRow(0);
		assertEquals("NewsPage", top().getClass().getSimpleName());
		assertNotNull(findText(top(), "How the varnish was removed layer by layer."));
		app.onBackPressed();
		click(newsTab);
		assertNotNull(findText(top(), "New acquisition"));
	}

	@Test
	public void mapScrollsAndOpensTheNearestPoint() {
		startInstalled("English");
		// openMenu swipes the carousel when the title is on the second grid.
		openMenu("Maps");
		assertNotNull(findText(top(), "First floor"));
		click(findText(top(), "Ground floor"));
		ScrollPane pane = views(top(), ScrollPane.class).get(0);
		// The finger moves left and up, so the pane scrolls right and down; the intercepting move
		// is not replayed, so the whole (100, 150) lands on the final move, measured from the down
		// point.
		swipe(pane, -100, -150);
		assertEquals(100, pane.getScrollX());
		assertEquals(150, pane.getScrollY());
		// the map can't be dragged past its edges
		swipe(pane, -400, 0);
		// Another 400 would reach 500, but the scroll is clamped to the child width minus the pane
		// width, which here comes to 160.
		assertEquals(160, pane.getScrollX());
		// Moving 60 back to the right leaves scrollX at 100.
		swipe(pane, 60, 0);
		// With the scroll at (100, 150), picture point (215, 340) is touched at (115, 190) from
		// the pane's corner.
		tapMap(pane, 215, 340);
		assertEquals("Torso", ((TextView) popup().getContentView()).getText().toString());
		popup().getContentView().performClick();
		assertEquals("PiecePage", top().getClass().getSimpleName());
		assertNotNull(findText(top(), "Torso"));
		app.onBackPressed();
		swipe(pane, 0, -100);
		tapMap(pane, 310, 540);
		assertEquals("Café", ((TextView) popup().getContentView()).getText().toString());
		popup().getContentView().performClick();
		// The Café point's popup opens an exhibition list rather than a piece.
		assertEquals("ExhibitionList", top().getClass().getSimpleName());
	}

	@Test
	public void musicPlaysPausesResumesAndSwitches() {
		startInstalled("English");
		openMenu("Music");
		assertNotNull(findText(top(), "Evening Waltz"));
		clickRow(0);
		// Taps on one row alternate its icon between music_play and music_pause, starting with
		// music_play.
		assertEquals(R.drawable.music_play, musicIcon(0));
		clickRow(0);
		assertEquals(R.drawable.music_pause, musicIcon(0));
		clickRow(0);
		assertEquals(R.drawable.music_play, musicIcon(0));
		clickRow(1);
		// Tapping another row clears the first row's icon and gives the new row music_play.
		assertEquals(0, musicIcon(0));
		assertEquals(R.drawable.music_play, musicIcon(1));
	}

	@Test
	public void videoOpensTheVideoAppElseTheWeb() {
		startInstalled("English");
		openMenu("Videos");
		waitForText("A walk in the sculpture garden");
		clickRow(0);
		assertEquals("vnd.youtube://vid-harvest", shadowOf(app).getNextStartedActivity().getDataString());
		// without a video app the web page opens
		shadowOf(app.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=vid-garden"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		clickRow(1);
		assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void searchFindsExhibitionsAndPieces() {
		startInstalled("English");
		RoboMenu menu = new RoboMenu(app);
		app.onPrepareOptionsMenu(menu);
		// Item 0 of the options menu is search.
		app.onOptionsItemSelected(menu.getItem(0));
		EditText field = views(top(), EditText.class).get(0);
		field.setText("BRONZE");
		// The first ImageButton on the page runs the query.
		click(views(top(), ImageButton.class).get(0));
		waitForText("Torso");
		assertNotNull(findText(top(), "Modern Sculpture"));
		// There are two rows: the exhibition first, then the piece.
		assertEquals(2, views(top(), ListView.class).get(0).getCount());
		clickRow(1);
		assertEquals("PiecePage", top().getClass().getSimpleName());
		app.onBackPressed();
		clickRow(0);
		// The exhibition row opens a gallery set to its second picture.
		assertEquals(1, views(top(), Gallery.class).get(0).getSelectedItemPosition());
		app.onBackPressed();
		field.setText("  ");
		click(views(top(), ImageButton.class).get(0));
		// A blank query leaves no list and no results.
		waitFor(() -> views(top(), ListView.class).isEmpty() && findText(top(), "Torso") == null);
	}

	private View button(int drawable) {
		// The first shown ImageView, ImageButtons included, that was built from the resource is
		// returned, or null when there is none.
		for (ImageView view : views(top(), ImageView.class))
			if (view.getDrawable() != null && icon(view) == drawable)
				return view;
		return null;
	}

	private View arrow(int index) {
		// On the calendar, Button 0 goes back a month and Button 1 goes forward.
		return views(top(), Button.class).get(index);
	}

	private PopupWindow popup() {
		// The most recently made popup belongs to the map or piece page being checked.
		return shadowOf(app.getApplication()).getLatestPopupWindow();
	}

	/** Taps the map at a point of the map's picture. */
	private void tapMap(ScrollPane pane, int x, int y) {
		int[] xy = new int[2];
		pane.getLocationInWindow(xy);
		// A down and an up with no move send a tap, so ScrollPane lets it through to the map.
		touch(xy[0] + x - pane.getScrollX(), xy[1] + y - pane.getScrollY(), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
	}

	/** The icon a music row shows: playing, paused, or none (0). */
	private int musicIcon(int position) {
		// position indexes the ListView's child views, so only rows on screen can be read.
		List<ImageView> icons = views(views(top(), ListView.class).get(0).getChildAt(position), ImageView.class);
		return icons.isEmpty() ? 0 : icon(icons.get(0));
	}

	private void openAudioGuide() {
		startInstalled("English");
		click(findText(top(), "Audio guide"));
	}

	private void type(String code) {
		// Each character has to be a keypad button labelled with exactly that digit.
		for (char key : code.toCharArray())
			click(findText(top(), String.valueOf(key)));
	}

	private View control(int index) {
		// The index follows the QR, EXHIBITION, REWIND and PAUSE constants.
		return views(top(), ImageButton.class).get(index);
	}

	private int controlIcon(int index) {
		return icon((ImageButton) control(index));
	}

	private String progressText() {
		View progress = views(top(), com.ixviria.widget.ProgressView.class).get(0);
		// The time label is the second child of the ProgressView's parent, and it is empty when no
		// track is loaded.
		TextView text = (TextView) ((android.view.ViewGroup) progress.getParent()).getChildAt(1);
		return text.getText().toString();
	}
}
