/*
 * Pairs a first-word index with an indent value.
 */
package emp.hbu.daka;

public class Newline {

	public int firstWord;
	public int indent;

}
