// Stand-in for the host platform, written from the callers.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** Rows of field, compare, value, each joined to the rows before it by its logic (and/or). */
public class FilterCondition {

	private List<SimpleFilterRow> filterRow = new ArrayList<>();

	public List<SimpleFilterRow> getFilterRow() {
		return filterRow;
	}
}
