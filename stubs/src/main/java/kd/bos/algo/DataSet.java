// Stand-in for the host platform, written from the callers: rows in memory, read once through
// hasNext/next or a for loop; copy() gives a fresh copy to read again.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

	private final RowMeta meta;
	private final List<Object[]> rows;
	private int pos;

	public DataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	public boolean hasNext() {
		return pos < rows.size();
	}

	public Row next() {
		return new Row(meta, rows.get(pos++));
	}

	public Iterator<Row> iterator() {
		return this;
	}

	public DataSet copy() {
		return new DataSet(meta, rows.subList(pos, rows.size()));
	}

	public DataSet distinct() {
		Set<List<Object>> seen = new LinkedHashSet<>();
		for (Object[] r : rows.subList(pos, rows.size())) {
			seen.add(java.util.Arrays.asList(r));
		}
		return new DataSet(meta, seen.stream().map(List::toArray).collect(Collectors.toList()));
	}

	public GroupbyDataSet groupBy(String[] fields) {
		return new GroupbyDataSet(meta, new ArrayList<>(rows.subList(pos, rows.size())), fields);
	}

	public void close() {
		pos = rows.size();
	}
}
