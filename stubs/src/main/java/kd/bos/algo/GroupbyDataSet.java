// Stand-in for the host platform, written from the callers: a DataSet grouped by fields; sum and
// min add aggregated fields, finish() gives one row per group (group fields, then aggregates).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Engine;

public class GroupbyDataSet {

	private final RowMeta meta;
	private final List<Object[]> rows;
	private final String[] fields;
	private final List<String[]> aggs = new ArrayList<>();

	GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] fields) {
		this.meta = meta;
		this.rows = rows;
		this.fields = fields;
	}

	public GroupbyDataSet sum(String field) {
		aggs.add(new String[] { "sum", field });
		return this;
	}

	public GroupbyDataSet min(String field) {
		aggs.add(new String[] { "min", field });
		return this;
	}

	public DataSet finish() {
		Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
		for (Object[] r : rows) {
			List<Object> key = new ArrayList<>();
			for (String f : fields) {
				key.add(r[meta.getFieldIndex(f)]);
			}
			Object[] g = groups.get(key);
			boolean first = g == null;
			if (first) {
				g = Arrays.copyOf(key.toArray(), fields.length + aggs.size());
				groups.put(key, g);
			}
			for (int i = 0; i < aggs.size(); i++) {
				Object v = r[meta.getFieldIndex(aggs.get(i)[1])];
				Object cur = g[fields.length + i];
				if ("sum".equals(aggs.get(i)[0])) {
					BigDecimal d = Engine.toDecimal(v);
					g[fields.length + i] = d == null ? cur : cur == null ? d : ((BigDecimal) cur).add(d);
				} else if (v != null && (cur == null || Engine.compare(v, cur) < 0)) {
					g[fields.length + i] = v;
				}
			}
		}
		String[] names = Arrays.copyOf(fields, fields.length + aggs.size());
		for (int i = 0; i < aggs.size(); i++) {
			names[fields.length + i] = aggs.get(i)[1];
		}
		return new DataSet(new RowMeta(names), new ArrayList<>(groups.values()));
	}
}
