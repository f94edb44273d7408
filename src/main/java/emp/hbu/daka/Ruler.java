/*
 * Holds a vertical position and a first-word index.
 */
package emp.hbu.daka;

public class Ruler {

	public int y;
	public int firstWord;

}
