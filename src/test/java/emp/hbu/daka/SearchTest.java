/*
 * Robolectric tests of searching and reading the sample file that SampleExpansionFile writes. They
 * mostly use the Danish-English direction, whose search documents are numbered 0 to 8 in
 * DA_EN_SEARCH order. The tests drive Main through the Host helpers (type, click, settle) and
 * compare the document numbers a MatchObject holds. Further tests check the index pattern syntax,
 * MatchObject set operations, the character table, entry decoding, and that a failed read is
 * neither hidden nor cached.
 */
package emp.hbu.daka;

import static emp.hbu.daka.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Walks the set with next(j), treated as the first member at or after j or -1. The array is
	 * sized by size().
	 */
	private static int[] docs(MatchObject mo) {
		int[] d = new int[mo.size()];
		for (int i = 0, j = mo.next(0); j != -1; j = mo.next(j + 1)) d[i++] = j;
		return d;
	}

	private Main startInDanish() throws Exception {
		Main main = startOnSample(new Intent());
		flip(main);
		assertEquals("{jda-en}", field(direction(main).titleView, "direction"));
		return main;
	}

	@Test
	public void searchListsTheHitsAndTwoWordsNarrowThem() throws Exception {
		Main main = startInDanish();
		BaseDirection d = direction(main);
		type(main, "house");
		// Typing alone selects no list line; the Done action below runs the search.
		assertEquals(-1, d.listDisplay1.getCurrentLine());
		d.inbox.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle(main);
		assertEquals(2, state(main).type);
		assertEquals("{bMatch: 2}", title(main));
		// house is a key of rows 1, 3 and 4. Row 3 links inside entry 1, which is why only 1 and 4
		// remain.
		assertArrayEquals("hus and husbåd; the sub-hit in hus is left out", new int[] {1, 4}, docs(d.listDisplay2.getContent()[0]));

		type(main, "house boat");
		click(main, d.goButton);
		assertEquals("{bMatch: 1}", title(main));
		// Only row 4 also holds boat.
		assertArrayEquals(new int[] {4}, docs(d.listDisplay2.getContent()[0]));
	}

	@Test
	public void aSubHitOpensItsEntryAtItsTargetLine() throws Exception {
		Main main = startInDanish();
		// Only row 3 holds big.
		type(main, "big house");
		click(main, direction(main).goButton);
		assertEquals("{bMatch: 1}", title(main));
		tapLine(direction(main).listDisplay2, 0);
		settle(main);
		assertEquals("{bhus}", title(main));
		assertEquals(4, state(main).type);
		// pos1 and pos2 are the 1 and 3 from the hit's link {a1,1,3_et stort hus}.
		assertEquals(1, state(main).pos1);
		assertEquals(3, state(main).pos2);
	}

	@Test
	public void noHitGivesTheClosestWordsAndAnEmptyInboxDoesNothing() throws Exception {
		Main main = startInDanish();
		BaseDirection d = direction(main);
		click(main, d.goButton);
		assertEquals(1, state(main).type);
		// The history still holds only its one item.
		assertEquals(1, d.history.size());

		type(main, "hous");
		click(main, d.goButton);
		assertEquals(3, state(main).type);
		MatchObject[] closest = d.listDisplay3.getContent();
		assertArrayEquals("house and hus, one edit away; no sub-hits", new int[] {1, 4}, docs(closest[0]));
	}

	// The index's patterns, as the search index evaluates them
	@Test
	public void patternSearchInTheIndex() throws Exception {
		Main main = startInDanish();
		java.lang.reflect.Field state = Main.class.getDeclaredField("dbState");
		state.setAccessible(true);
		state.set(main, 2); // as a search thread runs
		// Word keys: hus in rows 1 and 3; house in 1, 3 and 4; home in 1 and 2; hjem in 2; stort
		// and big in 3; husbåd, houseboat and boat in 4.
		GetIndexZ index = direction(main).database.searchIndex;
		assertArrayEquals(new int[] {1, 3, 4}, docs(index.search("hous?")));
		assertArrayEquals(new int[] {1, 2, 3, 4}, docs(index.search("h*")));
		assertArrayEquals(new int[] {1, 3, 4}, docs(index.search("hou+")));
		assertArrayEquals(new int[] {1, 2, 3}, docs(index.search("hus|home")));
		// {1, 2} minus row 3.
		assertArrayEquals(new int[] {1, 2}, docs(index.search("home&!stort")));
		assertArrayEquals(new int[] {1, 2, 3}, docs(index.search("(hus|home)&!boat")));
		// {1, 3, 4} intersected with {3}.
		assertArrayEquals(new int[] {3}, docs(index.search("house&(big|stort)")));
		// Unbalanced parentheses and a dangling operator give empty sets rather than exceptions.
		assertEquals(0, index.search("(house").size());
		assertEquals(0, index.search("house&").size());
		assertEquals(0, index.searchWithPrio("(house", 1).size());
		assertArrayEquals("a word no key begins with, negated: every document", new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, docs(index.search("!zebra")));

		MatchObject[] closest = index.getClosestMatch("hime");
		assertArrayEquals("home, one edit", new int[] {1, 2}, docs(closest[0]));
		assertArrayEquals("hjem, two edits with a transposition", new int[] {2}, docs(closest[1]));

		GetIndex sounds = main.soundbase.soundIndex;
		assertEquals(0, sounds.searchSet("(hus", 5).length);
		MatchObject[][] approx = new MatchObject[1][];
		// Runs on a daemon thread joined for at most 10 s. A hang then fails the assertion,
		// because approx[0] is still null, instead of blocking the run.
		Thread thread = new Thread(() -> approx[0] = sounds.searchApprox(new String[] {"zzzzzzzzzz", "yyyyyyyyyy"}));
		thread.setDaemon(true);
		thread.start();
		thread.join(10000);
		assertEquals("two words far from every key, in time", 0, approx[0].length);
	}

	@Test
	public void matchObjectSetOperationsAcrossWords() {
		MatchObject a = new MatchObject(70), b = new MatchObject(70);
		// 69 is set twice but counted once; a capacity of 70 allows members 0 to 69.
		a.set(1); a.set(33); a.set(69); a.set(69);
		b.set(33); b.set(40);
		assertEquals(3, a.size());
		MatchObject and = copy(a); and.andWith(b);
		assertArrayEquals(new int[] {33}, docs(and));
		MatchObject or = copy(a); or.orWith(b);
		assertArrayEquals(new int[] {1, 33, 40, 69}, docs(or));
		MatchObject not = copy(a); not.andWithNot(b);
		assertArrayEquals(new int[] {1, 69}, docs(not));
		b.negate();
		// Negation over 70 slots leaves 70 − 2 = 68 members. elementAt counts from 0, so index 67
		// is the last member, 69, and index 68 is past the end.
		assertEquals(68, b.size());
		assertEquals(69, b.elementAt(67));
		assertEquals(-1, b.elementAt(68));
		// Toggling 1 removes it, and setting 70, beyond the capacity, adds nothing.
		a.toggle(1); a.clear(33); a.set(70);
		assertArrayEquals(new int[] {69}, docs(a));
	}

	/**
	 * Copies member by member so that each operation works on its own set.
	 */
	private static MatchObject copy(MatchObject m) {
		MatchObject c = new MatchObject(m.maxSize());
		for (int j = m.next(0); j != -1; j = m.next(j + 1)) c.set(j);
		return c;
	}

	@Test
	public void charTableNormalisesAndOrdersAboveTheLatinRange() throws Exception {
		CharTable table = new CharTable(SampleExpansionFile.charTableText().getBytes("ISO-8859-1"));
		assertEquals("oeuvre", table.normalise("\u0153UVRE"));
		assertEquals("oeuvre", table.normalise("\u0153uvre"));
		assertEquals("oe", table.normalise('\u0153'));
		// A char with no table line normalises to nothing and is no word char.
		assertEquals("", table.normalise('\u2019'));
		// Æ orders as '{'. å ('}') sorts after ø ('|').
		assertEquals("{ble", table.order("Æble"));
		assertTrue(table.order("år").compareTo(table.order("øl")) > 0);
		assertTrue(table.isWord('\u0153'));
		assertFalse(table.isWord('\u2019'));
		assertTrue(table.isWordOrWild('*'));
		assertFalse(table.isWordOrWild(' '));

		String text = SampleExpansionFile.charTableText();
		CharTable unended = new CharTable(text.substring(0, text.length() - 1).getBytes("ISO-8859-1"));
		assertEquals("the last line without its newline", "oe", unended.normalise('\u0153'));
	}

	@Test
	public void anEntryIsDecompressedAndItsEntitiesDecoded() throws Exception {
		Main main = startOnSample(new Intent());
		// Entry 3 is stored with &#x153; yet comes back as the original string. Entry 4's &amp;
		// comes back as &.
		assertEquals(SampleExpansionFile.EN_DA[3], main.getEntry(3).toString());
		assertEquals("{bship}{m1}{inoun}{m1}skib & fartøj", main.getEntry(4).toString());
		assertEquals("{bhouse}", main.getTitleEntry(main.getEntry(2)));
	}

	// A read that fails is reported, and the sector is read again the next time, not taken from another's cache
	@Test
	public void aFailedReadIsReportedAndNotCached() throws Exception {
		Main main = startOnSample(new Intent());
		RandomAccessFile raf = new RandomAccessFile(SampleExpansionFile.write(main), "r");
		Database database = new Database(main, raf, 0, 16384, false);
		raf.close();
		for (int i = 0; i < 2; i++) {
			try {
				// An offset inside the fourth 5120-byte sector.
				database.getStore(3 * 5120);
				fail("read from a closed file");
			} catch (RuntimeException e) {
				assertTrue(e.getCause() instanceof IOException);
			}
		}
		try {
			// This must throw IOException; the empty catch is the expected path.
			new Database(main, raf, 0, 16384, false);
			fail("opened on a closed file");
		} catch (IOException e) {
		}
	}
}
