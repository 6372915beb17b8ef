// Stand-in for the host platform, written from the callers.
package kd.bos.entity.filter;

import java.util.List;

/**
 * One row of a FilterCondition. fieldName is a field key, dotted through references and entries
 * ("entry.qty", "customer.number"); compareType one of = <> != > >= < <= in "is null"
 * "is not null"; value the compared values (one for simple compares, none for the null tests);
 * logic "and" (default) or "or", joining this row to the rows before it.
 */
public class SimpleFilterRow {

	private String fieldName;
	private String compareType;
	private List<Object> value;
	private String logic;

	public String getFieldName() {
		return fieldName;
	}

	public String getCompareType() {
		return compareType;
	}

	public List<Object> getValue() {
		return value;
	}

	public String getLogic() {
		return logic;
	}
}
