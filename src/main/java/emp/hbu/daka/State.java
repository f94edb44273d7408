package emp.hbu.daka;

import java.io.Serializable;

// Klasse, mit der aktuelle Wortauswahl und Such-Highlights rotiert werden können

public class State implements Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * Flags are combined, e.g. SHOW_UP_DOWN | ENABLE_UP is 3.
	 */
	public static final int SHOW_UP_DOWN = 1;  // Bits in buttons
	public static final int ENABLE_UP = 2;
	public static final int ENABLE_DOWN = 4;

	public int type;         // type of state
	public int buttons;      // enabled/disabled state of buttons
	/**
	 * MatchObject is Serializable, so the whole State can be serialized.
	 */
	public MatchObject[] match;   // hits of individual search words in Vector<Word>
	public int pos1;         // first selection point
	public int pos2;         // second selection point
	public int cur1;         // 1 if first selection point is at line start, else 0
	public int cur2;         // 1 if second selection point is at line start, else 0

	/**
	 * The array is stored without copying, so later changes to the MatchObjects show up here.
	 */
	public State(int type, int buttons, MatchObject[] match, int pos1, int pos2, int cur1, int cur2) {
		this.type = type;
		this.buttons = buttons;
		this.match = match;
		this.pos1 = pos1;
		this.pos2 = pos2;
		this.cur1 = cur1;
		this.cur2 = cur2;
	}

}
