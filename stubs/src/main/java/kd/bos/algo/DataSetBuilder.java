// Stand-in for the host platform, written from the callers: collects rows into a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

	private final RowMeta meta;
	private final List<Object[]> rows = new ArrayList<>();

	DataSetBuilder(RowMeta meta) {
		this.meta = meta;
	}

	public DataSetBuilder append(Object[] row) {
		rows.add(row);
		return this;
	}

	public DataSet build() {
		return new DataSet(meta, rows);
	}
}
