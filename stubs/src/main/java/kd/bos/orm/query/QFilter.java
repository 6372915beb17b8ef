// Stand-in for the host platform, written from the callers: a filter "property compare value",
// with and/or filters chained after it (evaluated left to right). The stand-in evaluates it in
// memory (test) on the values a dotted path gives; a path with several values (entry rows)
// holds when one value holds.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.Engine;

public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new Object[] { "and", filter });
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new Object[] { "or", filter });
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** Stand-in: evaluates the filter; valuesOf gives the values of a dotted path. */
	public boolean test(Function<String, List<Object>> valuesOf) {
		boolean r = testOwn(valuesOf.apply(property));
		for (Object[] nest : nests) {
			boolean n = ((QFilter) nest[1]).test(valuesOf);
			r = "and".equals(nest[0]) ? r && n : r || n;
		}
		return r;
	}

	private boolean testOwn(List<Object> values) {
		for (Object v : values) {
			if (testOne(v)) {
				return true;
			}
		}
		return values.isEmpty() && "is null".equals(cp);
	}

	private boolean testOne(Object v) {
		switch (cp) {
		case "is null":
			return v == null;
		case "is not null":
			return v != null;
		case "in":
			return v != null && inValues(v);
		default:
			if (v == null || value == null) {
				return v != null && ("<>".equals(cp) || "!=".equals(cp));
			}
			int c = Engine.compare(v, value);
			switch (cp) {
			case "=":
				return c == 0;
			case "<>":
			case "!=":
				return c != 0;
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			case ">":
				return c > 0;
			case ">=":
				return c >= 0;
			default:
				// Other compares that the platform's QFilter accepts, such as like, throw here
				// instead of filtering.
				throw new IllegalArgumentException("compare not supported by the stand-in: " + cp);
			}
		}
	}

	private boolean inValues(Object v) {
		for (Object x : listOf(value)) {
			if (x != null && Engine.compare(v, x) == 0) {
				return true;
			}
		}
		return false;
	}

	private static List<Object> listOf(Object value) {
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else {
			list.add(value);
		}
		return list;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(property).append(' ').append(cp);
		if (!cp.endsWith("null")) {
			sb.append(' ').append(value instanceof String ? "'" + value + "'"
					: value != null && value.getClass().isArray() ? listOf(value).toString() : String.valueOf(value));
		}
		for (Object[] nest : nests) {
			sb.insert(0, '(').append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
		}
		return sb.toString();
	}
}
