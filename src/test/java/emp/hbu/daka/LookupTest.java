/*
 * Checks the look-up screen on the five-entry sample database. It covers the direction shown in
 * the title and the list position that follows the inbox text. It also covers the articles opened
 * by done, by a tapped line, and by the up and down buttons.
 */
package emp.hbu.daka;

import static emp.hbu.daka.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LookupTest {

	@Test
	public void startsOnTheLookUpScreenOfDirectionOneAfterTheSplash() throws Exception {
		Main main = startOnSample(new Intent());
		assertEquals("{jen-da}", field(direction(main).titleView, "direction"));
		assertEquals(1, state(main).type);
		assertEquals(5, field(direction(main).listDisplay1, "totalLines"));
		assertTrue(ShadowLog.getLogsForTag("TEST>>").isEmpty());
	}

	@Test
	public void typingMovesTheListMarksAPrefixAndEnterOpensIt() throws Exception {
		Main main = startOnSample(new Intent());
		BaseDirection d = direction(main);
		d.inbox.setText("hz");
		// No entry starts with hz: the position still moves to 2, but no line is current, as -1
		// shows.
		waitUntil(() -> state(main).pos2 == 2);
		assertEquals(-1, d.listDisplay1.getCurrentLine());

		d.inbox.setText("ho");
		waitUntil(() -> d.listDisplay1.getCurrentLine() == 2);
		// Done opens the current line's article as history type 4, with house as its title and as
		// the start of its content.
		d.inbox.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitUntil(() -> state(main).type == 4);
		assertEquals("{bhouse}", title(main));
		assertTrue(content(d.textDisplay1).startsWith("{bhouse}{m1}{a3,house_[lyd]}"));
		settle(main);
		// After settling, the text display is laid out to exactly the scroll view's width.
		assertTrue(d.textScroll1.getWidth() > 0);
		assertEquals(d.textScroll1.getWidth(), d.textDisplay1.getMeasuredWidth());
		assertEquals(d.textScroll1.getWidth(), d.textDisplay1.getWidth());
	}

	@Test
	public void aTappedLineOpensItsArticleAndUpDownStepToTheNeighbours() throws Exception {
		Main main = startOnSample(new Intent());
		BaseDirection d = direction(main);
		tapLine(d.listDisplay1, 1);
		waitUntil(() -> "{bboat}".equals(title(main)));
		assertTrue(d.upButton.isEnabled() && d.downButton.isEnabled());

		d.downButton.performClick();
		waitUntil(() -> "{bhouse}".equals(title(main)));
		d.upButton.performClick();
		waitUntil(() -> "{bboat}".equals(title(main)));
		d.upButton.performClick();
		waitUntil(() -> "{bapple}".equals(title(main)));
		// apple is the first line, so up is disabled there.
		assertTrue(!d.upButton.isEnabled());
	}

	@Test
	public void aLaunchWithLangDaLooksTheWordUpInDirectionTwo() throws Exception {
		Main main = startOnSample(new Intent().putExtra("lang", "da").putExtra("word", "hus"));
		waitUntil(() -> direction(main).listDisplay1.getCurrentLine() == 1);
		assertEquals("{jda-en}", field(direction(main).titleView, "direction"));
		assertEquals("hus", direction(main).inbox.getText().toString());
	}
}
