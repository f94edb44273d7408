/*
 * Ties a nested Paragraph to a word range and line.
 */
package emp.hbu.daka;

public class Popup {
	
	public Paragraph par;
	public int firstWord;
	public int lastWord;
	public int line;

}
