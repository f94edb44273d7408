/*
 * Plain holder for a line number, a word range and a target string.
 */
package emp.hbu.daka;

public class Action {
	public int line;
	public int firstWord;
	public int lastWord;
	public String target;
}
