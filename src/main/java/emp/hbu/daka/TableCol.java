/*
 * Holds the width of one table column.
 */
package emp.hbu.daka;

public class TableCol {

	public int width;

}
