// Stand-in for the host platform, written from the callers: the field names of a DataSet.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

	private final String[] fieldNames;

	public RowMeta(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}

	public int getFieldCount() {
		return fieldNames.length;
	}

	public String[] getFieldNames() {
		return fieldNames.clone();
	}

	/** The index of the field; an unknown field is an error. */
	public int getFieldIndex(String name) {
		int i = Arrays.asList(fieldNames).indexOf(name);
		if (i < 0) {
			throw new IllegalArgumentException("field not in data set: " + name + " " + Arrays.toString(fieldNames));
		}
		return i;
	}
}
