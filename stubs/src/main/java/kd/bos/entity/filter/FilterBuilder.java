// Stand-in for the host platform, written from the callers.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Makes the QFilter of a FilterCondition for an entity: one QFilter per row, joined left to
 * right by the rows' logic (the stand-in's QFilter compares texts with the field's values as
 * numbers or dates where it can). No rows give no filter (null).
 */
public class FilterBuilder {

	private final FilterCondition condition;
	private QFilter qFilter;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.condition = condition;
	}

	public void buildFilter() {
		qFilter = null;
		if (condition == null || condition.getFilterRow() == null) {
			return;
		}
		for (SimpleFilterRow row : condition.getFilterRow()) {
			String cp = row.getCompareType().trim().toLowerCase();
			List<Object> values = row.getValue();
			Object value = "in".equals(cp) ? values : values == null || values.isEmpty() ? null : values.get(0);
			QFilter filter = new QFilter(row.getFieldName(), cp, value);
			if (qFilter == null) {
				qFilter = filter;
			} else if ("or".equalsIgnoreCase(row.getLogic())) {
				qFilter.or(filter);
			} else {
				qFilter.and(filter);
			}
		}
	}

	public QFilter getQFilter() {
		return qFilter;
	}
}
