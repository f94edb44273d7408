package emp.hbu.daka;

public class Target {

	/**
	 * Lets a do-button refer to this position by id.
	 */
	public int id;           // enthält ID als in do-button angegeben
	public int firstWord;
	public int line;

}
