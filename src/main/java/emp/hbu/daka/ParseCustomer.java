/*
 * Callback that receives a finished Paragraph from a parse.
 */
package emp.hbu.daka;

public interface ParseCustomer {

	void setParseResult(Paragraph parseResult);

}
