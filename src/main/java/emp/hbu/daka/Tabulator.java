/*
 * Pairs an indent with a first-word index.
 */
package emp.hbu.daka;

public class Tabulator {
	
	public int indent;
	public int firstWord;

}
