// Stand-in for the host platform, written from the callers: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.standin.Engine;

public class Row {

	private final RowMeta meta;
	private final Object[] values;

	public Row(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public Object get(String field) {
		return values[meta.getFieldIndex(field)];
	}

	public String getString(String field) {
		Object v = get(field);
		return v == null ? null : v.toString();
	}

	public Long getLong(String field) {
		return Engine.toLong(get(field));
	}

	public BigDecimal getBigDecimal(String field) {
		return Engine.toDecimal(get(field));
	}

	public Date getDate(String field) {
		return Engine.toDate(get(field));
	}
}
