/*
 * One cell's word range, placement, width limits and column span.
 */
package emp.hbu.daka;

public class TableCell {

	public int firstWord;
	public int lastWord;
	public int x;
	public int y;
	public int height;
	public int width;
	public int minWidth;
	public int maxWidth;
	public int colspan;

}
