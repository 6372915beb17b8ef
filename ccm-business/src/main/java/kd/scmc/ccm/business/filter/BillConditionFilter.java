/*
 * Evaluates a strategy condition against a bill or an entry row. The filter rows are grouped by
 * OR, and each group's rows are ANDed. Each row reads its field from the object, or from the
 * bill's entry rows, and compares the value after normalising numbers, dates, booleans and
 * basedata to comparable forms.
 */
package kd.scmc.ccm.business.filter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.scmc.ccm.business.core.CreditCondition;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.common.util.MetadataUtils;

/**
 * 单据条件过滤：判断单据或分录行是否满足单据策略的过滤条件。没有条件时全部满足。
 * 条件各行按“且/或”连接，“且”优先于“或”。表头字段在单据上取值；分录字段在分录行上取值，
 * 按单据判断时任一分录行满足即满足。基础资料按主键比较。
 */
public class BillConditionFilter {

	private final CreditCondition condition;

	public BillConditionFilter(CreditCondition condition) {
		this.condition = condition;
	}

	/**
	 * @param bill 单据
	 * @return 单据是否满足条件
	 */
	public boolean isBillMatch(DynamicObject bill) {
		return isMatch(bill);
	}

	/**
	 * @param row 分录行，表头字段经其父对象（单据）取值
	 * @return 分录行是否满足条件
	 */
	public boolean isRowMatch(DynamicObject row) {
		return isMatch(row);
	}

	private boolean isMatch(DynamicObject obj) {
		// A missing condition, or one with no filter, matches everything, so a strategy without a
		// condition covers the whole bill.
		if (condition == null || condition.getCondition() == null
				|| condition.getCondition().getFilterCondition() == null) {
			return true;
		}
		List<SimpleFilterRow> rows = condition.getCondition().getFilterCondition().getFilterRow();
		List<Field> fields = condition.getFields();
		if (rows.isEmpty()) {
			return true;
		}
		// 按“或”分组，组内各行都满足时该组满足
		boolean anyGroup = false;
		boolean group = true;
		for (int i = 0; i < rows.size(); i++) {
			SimpleFilterRow row = rows.get(i);
			if (i > 0 && isOr(row.getLogic())) {
				anyGroup |= group;
				group = true;
			}
			// Short-circuit: once a group is false, its remaining rows are not read.
			group = group && isRowHold(obj, fields.get(i), row);
		}
		return anyGroup || group;
	}

	private boolean isOr(String logic) {
		return "or".equalsIgnoreCase(logic);
	}

	private boolean isRowHold(DynamicObject obj, Field field, SimpleFilterRow row) {
		// Header fields, and entry fields whose entry is the object's own entity, are read
		// straight from the object.
		if (field.getEntryKey() == null || field.getEntryKey().equals(obj.getDataEntityType().getName())) {
			return compare(MetadataUtils.readField(obj, field), row.getCompareType(), row.getValue());
		}
		// 按单据判断分录字段：任一分录行满足即满足
		for (DynamicObject entryRow : MetadataUtils.getBill(obj).getDynamicObjectCollection(field.getEntryKey())) {
			if (compare(entryRow.get(field.getKey()), row.getCompareType(), row.getValue())) {
				return true;
			}
		}
		return false;
	}

	private boolean compare(Object fieldValue, String compareType, List<Object> values) {
		// A missing compare type is treated as equality.
		String op = compareType == null ? "=" : compareType.trim().toLowerCase();
		Object left = normalize(fieldValue);
		List<Object> rights = new ArrayList<>();
		for (Object value : values == null ? Collections.emptyList() : values) {
			rights.add(normalize(value));
		}
		// Single-value operators use only the first condition value; the other values matter only
		// for in and not in.
		Object right = rights.isEmpty() ? null : rights.get(0);
		switch (op) {
		case "is null":
			// An empty string counts as null, so a blank text field matches "is null".
			return left == null || "".equals(left);
		case "is not null":
			return left != null && !"".equals(left);
		case "in":
			return containsValue(rights, left);
		case "not in":
			return !containsValue(rights, left);
		case "like":
			// The % wildcards are removed and the rest is tested as a substring; for example,
			// "%AB%" matches "XABY".
			return left != null && right != null && String.valueOf(left).contains(String.valueOf(right).replace("%", ""));
		case "=":
			// Null equals only null here, so "=" with a null field and a null value is true.
			return compareTo(left, right) == 0;
		case "<>":
		case "!=":
			return compareTo(left, right) != 0;
		case ">":
			// Ordering comparisons are false whenever either side is null.
			return left != null && right != null && compareTo(left, right) > 0;
		case ">=":
			return left != null && right != null && compareTo(left, right) >= 0;
		case "<":
			return left != null && right != null && compareTo(left, right) < 0;
		case "<=":
			return left != null && right != null && compareTo(left, right) <= 0;
		default:
			throw new IllegalArgumentException("Unknown compare type: " + compareType);
		}
	}

	private boolean containsValue(List<Object> values, Object value) {
		for (Object v : values) {
			if (compareTo(value, v) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 数值（含数字文本、日期、布尔）比较大小，其余按文本比较；null 只等于 null
	 */
	private int compareTo(Object left, Object right) {
		if (left == null || right == null) {
			// Null sorts below any value, so only the in, not in, = and <> operators can rely on
			// the null result.
			return left == right ? 0 : (left == null ? -1 : 1);
		}
		if (left instanceof BigDecimal && right instanceof BigDecimal) {
			return ((BigDecimal) left).compareTo((BigDecimal) right);
		}
		// Mixed types fall back to string order, so BigDecimal 10 against the text "9a" compares
		// "10" with "9a" and sorts lower.
		return String.valueOf(left).compareTo(String.valueOf(right));
	}

	private Object normalize(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof BigDecimal) {
			return value;
		}
		if (value instanceof Number) {
			// Integer and other Number types go through toString, so 5 and 5.0 compare equal as
			// BigDecimals.
			return new BigDecimal(value.toString());
		}
		if (value instanceof Date) {
			// Dates become epoch milliseconds so they compare numerically with parsed date texts.
			return BigDecimal.valueOf(((Date) value).getTime());
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (value instanceof String) {
			String text = ((String) value).trim();
			if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
				return "true".equalsIgnoreCase(text) ? BigDecimal.ONE : BigDecimal.ZERO;
			}
			// Numeric text matches the field types above, so "10" in a condition equals the field
			// value 10.
			if (text.matches("-?\\d+(\\.\\d+)?")) {
				return new BigDecimal(text);
			}
			// 条件值中的日期是文本，与日期字段一样按时间比较
			if (text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
				try {
					String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
					// Parsed in the JVM's default time zone, and a new formatter is created on
					// each call; a parse failure leaves the original text.
					return BigDecimal.valueOf(new SimpleDateFormat(pattern).parse(text).getTime());
				} catch (ParseException e) {
					return text;
				}
			}
			return text;
		}
		return value;
	}
}
