// Stand-in for the host platform, written from the callers: the entry to in-memory data sets.
package kd.bos.algo;

public class Algo {

	public static Algo create(String algoKey) {
		return new Algo();
	}

	public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
		return new DataSetBuilder(rowMeta);
	}
}
