// Stand-in for the host platform, written from the callers: the rows of an entry, or the rows a
// query answers.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;
	private DynamicObjectType itemType;
	private DynamicObject parent;

	public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
		this.itemType = itemType;
		this.parent = parent;
	}

	/** Adds a new empty row of the entry and returns it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType);
		add(row);
		return row;
	}

	public boolean add(DynamicObject row) {
		if (parent != null) {
			row.setParent(parent);
		}
		return super.add(row);
	}
}
