/*
 * Runs Main on the sample file and prints the screen as text: the direction, the inbox and the
 * list lines near the top position. A word and language passed as system properties are put in the
 * start intent. When a line is marked, the entry it opens is printed too.
 */
package emp.hbu.daka;

import static emp.hbu.daka.Host.*;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start command: mvn -q test -Dtest=StartMain [-Dword=hus -Dlang=da]
// Writes the sample file, launches Main as a user does and prints what the screen shows
@RunWith(RobolectricTestRunner.class)
public class StartMain {

	@Test
	public void start() throws Exception {
		String word = System.getProperty("word");
		Intent intent = new Intent();
		if (word != null) {
			intent.putExtra("lang", System.getProperty("lang", "en")).putExtra("word", word);
		}
		Main main = startOnSample(intent);
		BaseDirection d = direction(main);
		settle(main);
		System.out.println("Direction: " + shown(d, new StringBuffer((String) field(d.titleView, "direction"))));
		System.out.println("Inbox: " + d.inbox.getText());
		int marked = d.listDisplay1.getCurrentLine();
		int top = state(main).pos2;
		int lines = (Integer) field(d.listDisplay1, "totalLines");
		// Prints from two lines above pos2 to four below, clipped to the list, with > on the
		// marked line.
		for (int i = Math.max(0, top - 2); i < Math.min(lines, top + 5); i++) {
			System.out.println((i == marked ? " > " : "   ") + shown(d, main.getWheelEntry(i)));
		}
		if (marked != -1) {
			d.inbox.onEditorAction(EditorInfo.IME_ACTION_DONE);
			// Done opens the marked entry; this waits for type 4, which SearchTest also sees when
			// an entry is open.
			waitUntil(() -> state(main).type == 4);
			System.out.println("Title: " + shown(d, new StringBuffer(title(main))));
			System.out.println("Text: " + shown(d, new StringBuffer(content(d.textDisplay1))));
		}
	}

	// The words the markup shows
	private static String shown(BaseDirection d, StringBuffer markup) {
		Paragraph par = d.titleView.parseText.parseSync(markup, null);
		StringBuilder sb = new StringBuilder();
		for (int i = 0, n = 0; i < par.words.size(); i++) {
			// Adds " |" before a word once for each newline that starts at that word.
			for (; n < par.newlines.size() && par.newlines.get(n).firstWord == i; n++) {
				sb.append(" |");
			}
			sb.append(' ').append(par.words.get(i).str);
		}
		return sb.toString().replaceAll(" +", " ").trim();
	}
}
