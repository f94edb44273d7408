/*
 * Walks Main's screens. It covers back with its close question, the back and forward buttons, the
 * back key and swipes over the history, and the flip between the two look-up directions. It also
 * covers the options menu's sizes, about pages and close item, and a recreation that must bring
 * back direction, inbox, history and text size. Each step goes through the Host helpers, which
 * wait for Main's threads, so state is read only after a step's work has posted back.
 */
package emp.hbu.daka;

import static emp.hbu.daka.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private static void pressBack(Main main) {
		// The back key goes through onKeyDown, then the test waits for any work it started.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(main);
	}

	@Test
	public void backAtTheFirstScreenAsksBeforeClosing() throws Exception {
		Main main = startOnSample(new Intent());
		pressBack(main);
		// No keeps Main open; the second back asks again, and yes finishes it.
		answerClose(main, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		pressBack(main);
		answerClose(main, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void historyButtonsBackKeyAndSwipesWalkTheVisitedScreens() throws Exception {
		Main main = startOnSample(new Intent());
		BaseDirection d = direction(main);
		// At the first screen there is no history in either direction.
		assertFalse(d.backButton.isEnabled() || d.forwardButton.isEnabled());
		tapLine(d.listDisplay1, 1);
		waitUntil(() -> word(d.textDisplay1, "Se") != null);
		tapWord(main, d.textDisplay1, "ship");
		assertEquals("{bship}", title(main));
		assertTrue(d.backButton.isEnabled());
		assertFalse(d.forwardButton.isEnabled());

		click(main, d.backButton);
		assertEquals("{bboat}", title(main));
		assertTrue(d.forwardButton.isEnabled());
		// The back key walks history as the back button does: from boat it goes to the list, type
		// 1, with nothing behind it.
		pressBack(main);
		assertEquals(1, state(main).type);
		assertFalse(d.backButton.isEnabled());
		click(main, d.forwardButton);
		assertEquals("{bboat}", title(main));

		// A left swipe over the showing text display goes forward to ship. Ship then shows on
		// textDisplay2, so the right swipe back is made there. A right swipe over textDisplay1
		// returns to the list, and a left swipe over the list goes forward to boat.
		swipe(main, d.textDisplay1, false);
		assertEquals("{bship}", title(main));
		swipe(main, d.textDisplay2, true);
		assertEquals("{bboat}", title(main));
		swipe(main, d.textDisplay1, true);
		assertEquals(1, state(main).type);
		swipe(main, d.listDisplay1, false);
		assertEquals("{bboat}", title(main));
	}

	@Test
	public void theFlipIconSwitchesToTheOtherDirectionAndBack() throws Exception {
		Main main = startOnSample(new Intent());
		BaseDirection first = direction(main);
		type(main, "ho");
		flip(main);
		BaseDirection second = direction(main);
		assertNotSame(first, second);
		assertEquals("{jda-en}", field(second.titleView, "direction"));
		assertEquals("", second.inbox.getText().toString());
		assertEquals(1, main.baseFlipper.getDisplayedChild());
		assertTrue(main.baseFlipper.getInAnimation() instanceof FlipAnimation);
		assertTrue(main.baseFlipper.getOutAnimation() instanceof FlipAnimation);

		type(main, "hus");
		assertEquals(1, second.listDisplay1.getCurrentLine());
		flip(main);
		assertEquals(first, direction(main));
		assertEquals(0, main.baseFlipper.getDisplayedChild());
		assertEquals("ho", first.inbox.getText().toString());
		assertEquals(2, first.listDisplay1.getCurrentLine());
	}

	private static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) return item;
			// Searches submenus too, and returns the matching inner item rather than the submenu
			// entry.
			if (item.hasSubMenu() && item(item.getSubMenu(), title) != null) return item(item.getSubMenu(), title);
		}
		return null;
	}

	private static float textSize(Object display) {
		// Each display here keeps a ParseText, and its normal font gives the text size.
		return ((ParseText) field(display, "parseText")).fontNormal.getTextSize();
	}

	@Test
	public void theOptionsMenuSetsTheTextSizeShowsTheAboutPagesAndAsksBeforeClosing() throws Exception {
		SampleExpansionFile.write(RuntimeEnvironment.getApplication());
		Main main = start(new Intent());
		// Before the splash is tapped away, onCreateOptionsMenu builds no menu and returns false.
		assertFalse("no menu before the interface is ready", main.onCreateOptionsMenu(new RoboMenu()));
		splash(main).getChildAt(0).performClick();
		waitUntil(() -> splash(main) == null);
		Menu menu = new RoboMenu();
		assertTrue(main.onCreateOptionsMenu(menu));

		main.onOptionsItemSelected(item(menu, "størst"));
		float largest = textSize(direction(main).listDisplay1);
		main.onOptionsItemSelected(item(menu, "større"));
		float larger = textSize(direction(main).listDisplay1);
		// større gives a smaller size than størst, and the new size must reach all seven displays
		// in both directions, including the one not showing.
		assertTrue(larger < largest);
		for (BaseDirection d : new BaseDirection[] {direction(main), (BaseDirection) field(main, "baseDirection2")}) {
			for (Object display : new Object[] {d.listDisplay1, d.listDisplay2, d.listDisplay3, d.textDisplay1, d.textDisplay2, d.aboutDisplay1, d.aboutDisplay2}) {
				assertEquals(larger, textSize(display), 0);
			}
		}

		main.onOptionsItemSelected(item(menu, "om os"));
		// om os opens the about page as type 6. Brug opens the usage page, type 7, whose content
		// starts with its title. Back returns to the about page, where Hjemmeside loads the web
		// view as type 8.
		assertEquals(6, state(main).type);
		waitUntil(() -> word(direction(main).aboutDisplay1, "Brug") != null);
		tapWord(main, direction(main).aboutDisplay1, "Brug");
		assertEquals(7, state(main).type);
		assertTrue(content(direction(main).aboutDisplay2).startsWith("{bBrug af ordbogen}"));
		click(main, direction(main).backButton);
		tapWord(main, direction(main).aboutDisplay1, "Hjemmeside");
		assertEquals(8, state(main).type);
		assertEquals("http://localhost/", shadowOf(direction(main).webView).getLastLoadedUrl());

		main.onOptionsItemSelected(item(menu, "luk"));
		// luk asks the same close question that back does.
		answerClose(main, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void rotationBringsBackDirectionInboxHistoryAndSize() throws Exception {
		SampleExpansionFile.write(RuntimeEnvironment.getApplication());
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, new Intent()).setup();
		Main main = controller.get();
		splash(main).getChildAt(0).performClick();
		// The test waits for ready before flipping, so the flip acts on a ready interface.
		waitUntil(() -> (Boolean) field(main, "ready"));
		flip(main);
		type(main, "hus");
		direction(main).inbox.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle(main);
		Menu menu = new RoboMenu();
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(item(menu, "større"));
		// The size is read after one change so it can be compared after recreation.
		float size = textSize(direction(main).textDisplay1);

		// recreate destroys this Main and makes a new one, and the old one's data file and media
		// player must be released.
		Main rotated = controller.recreate().get();
		assertNotSame(main, rotated);
		assertFalse("the old screen's data file is closed", ((RandomAccessFile) field(main, "dataRaf")).getFD().valid());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(main.mediaPlayer).getState());
		settle(rotated);
		BaseDirection d = direction(rotated);
		assertEquals("{jda-en}", field(d.titleView, "direction"));
		assertEquals("hus", d.inbox.getText().toString());
		// Two history entries, the list and the hus article, with the article current as type 4 at
		// position 1 and back enabled.
		assertEquals(2, d.history.size());
		assertEquals(4, state(rotated).type);
		assertEquals(1, state(rotated).pos1);
		assertEquals("{bhus}", title(rotated));
		assertTrue(d.backButton.isEnabled());
		assertEquals(size, textSize(d.textDisplay1), 0);
		assertEquals(1, field(rotated, "currentSize"));
	}
}
