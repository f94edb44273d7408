/*
 * Collects one parse result: a word vector, vectors of line, link and layout records, a width, and
 * a fold-state bit set that starts null.
 */
package emp.hbu.daka;

import java.util.Vector;

public class Paragraph {

	int width;
	Vector<Word> words = new Vector<Word>();
	Vector<Line> lines = new Vector<Line>();
	Vector<Action> actions = new Vector<Action>();
	Vector<Newline> newlines = new Vector<Newline>();
	Vector<Tabulator> tabs = new Vector<Tabulator>();
	Vector<Popup> popups = new Vector<Popup>();
	Vector<Target> targets = new Vector<Target>();
	Vector<Table> tables = new Vector<Table>();
	Vector<Ruler> rulers = new Vector<Ruler>();
	MatchObject foldstate = null;
	
}
