// Stand-in for the host platform, written from the callers.
package kd.bos.entity.botp;

/**
 * A formula as stored in JSON: {"expression": "qty*price"}, an expression over field keys,
 * numbers, + - * / and parentheses. The stand-in only holds the text.
 */
public class CRFormula {

	private String expression;

	public String getExpression() {
		return expression;
	}
}
