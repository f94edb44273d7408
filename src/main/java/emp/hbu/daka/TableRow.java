/*
 * A row's first word, line count and cells.
 */
package emp.hbu.daka;

import java.util.Vector;

public class TableRow {

	public int firstWord;
	public int lines;
	public Vector<TableCell> cells = new Vector<TableCell>();

}
