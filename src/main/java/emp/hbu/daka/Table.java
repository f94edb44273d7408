/*
 * A table's rows, column widths, word range, position, size and line count.
 */
package emp.hbu.daka;

import java.util.Vector;

public class Table {

	public Vector<TableRow> rows = new Vector<TableRow>();
	public Vector<TableCol> cols = new Vector<TableCol>();
	public int firstWord;
	public int y;
	public int x;
	public int width;
	public int height;
	public int lastWord;
	public int lines;

}
