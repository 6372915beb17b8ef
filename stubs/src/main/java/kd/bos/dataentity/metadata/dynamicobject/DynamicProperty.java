// Stand-in for the host platform, written from the callers: a field of a DynamicObjectType. The
// stand-in keeps the schema type of the field (text, mtext, long, int, decimal, date, boolean,
// ref, entry) and its column name (F + name in capitals).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

	private final String name;
	private final String fieldType;

	public DynamicProperty(String name, String fieldType) {
		this.name = name;
		this.fieldType = fieldType;
	}

	public String getName() {
		return name;
	}

	/** Stand-in: the schema type of the field. */
	public String getFieldType() {
		return fieldType;
	}

	/** Stand-in: the column that holds the field. */
	public String getColumn() {
		return "F" + name.toUpperCase();
	}
}
