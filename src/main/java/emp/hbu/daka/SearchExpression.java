/*
 * Wraps one untyped Vector named expr.
 */
package emp.hbu.daka;

import java.util.Vector;

public class SearchExpression {

	public Vector<Object> expr;
	
}
