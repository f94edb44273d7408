/*
 * Drives the article screen through Robolectric. Each test opens the Danish entry hus from a
 * launch intent. It then taps, long-presses or scrolls words of the first text display, and checks
 * the title, the history state and private fields read by reflection. The Host helpers wait for
 * Main's worker threads after each step, so assertions run only after what a tap started has
 * finished and posted back. Long presses go through select, which sends raw touch events and waits
 * for the hold state before letting go. menu then taps one of the three selection menu items at a
 * computed y.
 */
package emp.hbu.daka;

import static emp.hbu.daka.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	// Launched with the word hus in Danish-English, and its article opened with enter
	private Main openHus() throws Exception {
		// With lang and word extras, startOnSample does not tap the splash away but waits for it
		// to close; the done action on the inbox then opens the article of the current list line.
		Main main = startOnSample(new Intent().putExtra("lang", "da").putExtra("word", "hus"));
		settle(main);
		direction(main).inbox.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle(main);
		assertEquals("{bhus}", title(main));
		// The title alone does not show that the words are laid out; waiting for hus keeps the
		// later word lookups from returning null.
		waitUntil(() -> word(main, "hus") != null);
		return main;
	}

	private static Word word(Main main, String str) {
		return Host.word(direction(main).textDisplay1, str);
	}

	private static void tapWord(Main main, String str) {
		Host.tapWord(main, direction(main).textDisplay1, str);
	}

	@Test
	public void aReferenceOpensItsEntry() throws Exception {
		Main main = openHus();
		tapWord(main, "husbåd");
		assertEquals("{bhusbåd}", title(main));
		assertEquals(5, state(main).type);
	}

	@Test
	public void aRulerAfterTheLastWordLiesBelowTheLastLine() throws Exception {
		TextDisplay display = direction(openHus()).textDisplay1;
		Paragraph par = (Paragraph) field(display, "par");
		// The first ruler's y is the line count times the line height, the top of the row under
		// the last line: 4 lines of 30 pixels give 120.
		assertEquals(par.lines.size() * (Integer) field(display, "lineHeight"), par.rulers.get(0).y);
	}

	@Test
	public void aFoldOpensAndCloses() throws Exception {
		Main main = openHus();
		// stort is not laid out until the fold opens; tapping mere swaps mere for the folded text,
		// and mindre swaps it back.
		assertNull(word(main, "stort"));
		tapWord(main, "mere");
		waitUntil(() -> word(main, "stort") != null);
		assertNull(word(main, "mere"));
		tapWord(main, "mindre");
		waitUntil(() -> word(main, "mere") != null);
		assertNull(word(main, "stort"));
	}

	@Test
	public void aSoundPlaysItsWavFromTheSoundDatabase() throws Exception {
		List<DataSource> played = new ArrayList<DataSource>();
		// Each prepared data source is recorded and given a 100 ms duration with no preparation
		// delay, so one tap must yield exactly one source and a started player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		Main main = openHus();
		tapWord(main, "[lyd]");
		assertEquals(1, played.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(main.mediaPlayer).getState());
		// The sound is written into the cache directory under a name starting with pron, and its
		// bytes must match the sample wav.
		File[] written = main.getCacheDir().listFiles((dir, name) -> name.startsWith("pron"));
		assertArrayEquals(SampleExpansionFile.wav(660), Files.readAllBytes(written[0].toPath()));
	}

	@Test
	public void aPopupShowsAndBackDismissesIt() throws Exception {
		Main main = openHus();
		tapWord(main, "itk.");
		// popupShown and popupDisplay together mark the open popup; after back both are cleared
		// and the title is still hus, so back closed only the popup.
		assertTrue((Boolean) field(direction(main).textDisplay1, "popupShown"));
		assertSame(direction(main).textDisplay1, direction(main).popupDisplay);
		main.onBackPressed();
		settle(main);
		assertNull(direction(main).popupDisplay);
		assertFalse((Boolean) field(direction(main).textDisplay1, "popupShown"));
		assertEquals("{bhus}", title(main));
	}

	// A long press on the word: the loupe shows while held, the menu when let go
	private static void select(Main main, String str) throws Exception {
		TextDisplay display = direction(main).textDisplay1;
		Word w = word(main, str);
		long t = SystemClock.uptimeMillis();
		// The touch lands 2 pixels inside the word's origin; the up event, 1200 ms after the down,
		// is sent only once the hold state is reached, and the menu must then show.
		display.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w.x + 2, w.y + 2, 0));
		waitUntil(() -> field(display, "holdState") == HoldState.HOLD1);
		assertTrue(((PopupWindow) field(display, "loupeWindow")).isShowing());
		display.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, w.x + 2, w.y + 2, 0));
		assertTrue(((PopupWindow) field(display, "menuWindow")).isShowing());
	}

	// A press right after a quick tap: the tap's waiting thread, woken late, leaves the press's thread be
	@Test
	public void aPressRightAfterATapSelects() throws Exception {
		Main main = openHus();
		TextDisplay display = direction(main).textDisplay1;
		Word w = word(main, "house");
		long t = SystemClock.uptimeMillis();
		// Holding the display's monitor keeps any code synchronized on the display from running
		// between the three events: the down, the up 50 ms later, and a second down 100 ms after
		// the first. The second press must still reach the hold state.
		synchronized (display) {
			display.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w.x + 2, w.y + 2, 0));
			display.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w.x + 2, w.y + 2, 0));
			display.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, w.x + 2, w.y + 2, 0));
		}
		waitUntil(() -> field(display, "holdState") == HoldState.HOLD1);
	}

	// The word right after a table is text again: its handle sits on its line, as a text word's does
	@Test
	public void aWordRightAfterATableIsSelectedAsText() throws Exception {
		Main main = openHus();
		TextDisplay display = direction(main).textDisplay1;
		// The content is replaced directly, so the test waits for efter to be laid out before
		// selecting it.
		display.setContent(new StringBuffer("{s{m0}{m1}et{m1}hus}efter"), 0, -1);
		waitUntil(() -> word(main, "efter") != null);
		select(main, "efter");
		SelectHandle handle = (SelectHandle) field(display, "beginHandle");
		int lineHeight = (Integer) field(display, "lineHeight");
		assertEquals(lineHeight * handle.ln + lineHeight / 2, handle.y);
	}

	private static void menu(Main main, int item) {
		MenuView menu = (MenuView) field(direction(main).textDisplay1, "menuView");
		int fontSize = (Integer) field(menu, "fontSize");
		assertEquals(new String[] {"Kopiér", "Opslag", "Omv. opslag"}[item], ((String[]) field(menu, "selectStrings"))[item]);
		// For item 1 and a font size of 20, the y is 3 + 10 + 40 + 20 = 73. The label check above
		// makes sure the index still names the expected item.
		tap(menu, 10, 3 + fontSize / 2 + 2 * fontSize * item + fontSize);
		settle(main);
	}

	@Test
	public void aSelectedWordIsCopiedLookedUpAndLookedUpTheOtherWay() throws Exception {
		Main main = openHus();
		select(main, "house");
		menu(main, 0);
		assertEquals("house", main.clipboardManager.getText().toString());

		select(main, "house");
		// Look-up leaves the article for the list screen, type 1, in the da-en direction with
		// house in the inbox.
		menu(main, 1);
		assertEquals("{jda-en}", field(direction(main).titleView, "direction"));
		assertEquals("house", direction(main).inbox.getText().toString());
		assertEquals(1, state(main).type);

		click(main, direction(main).forwardButton);
		waitUntil(() -> word(main, "house") != null);
		select(main, "house");
		menu(main, 2);
		assertEquals("{jen-da}", field(direction(main).titleView, "direction"));
		assertEquals("house", direction(main).inbox.getText().toString());
		assertEquals(2, direction(main).listDisplay1.getCurrentLine());
	}

	// On a screen this low the article scrolls
	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void aScrolledArticleKeepsItsPositionInTheHistoryAndTheMenuInView() throws Exception {
		Main main = openHus();
		BaseDirection d = direction(main);
		d.textScroll1.scrollTo(0, 1000);
		// The scroll actually reached is read back, not assumed to be 1000; a positive value shows
		// the article is taller than the view.
		int scrollY = d.textScroll1.getScrollY();
		assertTrue(scrollY > 0);
		tapWord(main, "husbåd");
		// The entry before the current one is the article the tap left, and it keeps that scroll
		// in cur2.
		assertEquals(scrollY, d.history.elementAt(d.historyIndex - 1).cur2);

		click(main, d.backButton);
		// Back brings the article back, and the scroll is set again so the long press happens at
		// the same position.
		d.textScroll1.scrollTo(0, scrollY);
		select(main, "house");
		// no room below the word: the menu goes a line above the view's bottom
		int[] top = new int[2];
		d.textScroll1.getLocationOnScreen(top);
		View menu = (View) field(d.textDisplay1, "menuView");
		int bottom = top[1] + d.textScroll1.getHeight() - (Integer) field(d.textDisplay1, "lineHeight");
		assertEquals(bottom - (Integer) field(d.textDisplay1, "menuHeight"), ((WindowManager.LayoutParams) menu.getRootView().getLayoutParams()).y);
	}
}
